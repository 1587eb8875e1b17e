/*
 * Runs MMSWriter against a fresh Device's message store. It checks which changes make the SMS and
 * MMS duplicate checks miss, saves an MMS and reads it back through MMSReader, and makes sure a
 * part that fails leaves no rows behind.
 */
package com.dalmenix.smssync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;
import android.net.Uri;

import com.galraria.io.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class MMSWriterTest {
	private Device device;
	private MMSWriter writer;

	@Before
	public void setUp() {
		device = new Device();
		writer = new MMSWriter(device.app);
	}

	private static Mms message(String number, String text, long date, boolean sent) {
		Mms msg = new Mms();
		msg.number = number;
		msg.content = text;
		msg.dateMsecs = date;
		msg.fSend = sent;
		return msg;
	}

	private static Mms.Attachment attachment(String mime, String name, String text, Uri file) {
		Mms.Attachment a = new Mms.Attachment();
		a.mimeType = mime;
		a.contentName = name;
		a.textData = text;
		a.fileUri = file;
		return a;
	}

	/**
	 * A received MMS with null content, a non-ASCII subject, an inline text part and an image part
	 * given by file. Its date, 1700000005678, loses its 678 ms when stored.
	 */
	private Mms mmsWithTextAndImage(byte[] image) throws IOException {
		File png = new File(device.app.getFilesDir(), "pic.png");
		FileHelper.WriteAllBytes(png.getPath(), image, false);
		Mms mms = message("+15551234", null, 1700000005678L, false);
		mms.subject = "Grüße";
		mms.attachments = new ArrayList<Mms.Attachment>();
		mms.attachments.add(attachment("text/plain", "text_0.txt", "see this", null));
		mms.attachments.add(attachment("image/png", "pic.png", null, Uri.fromFile(png)));
		return mms;
	}

	@Test
	public void smsExistsOnlyWithSameAddressBodyDirectionAndSecond() throws IOException {
		writer.save2db(message("+15550001", "hello", 1700000000750L, false));

		// Stored at ...750 and found at ...000 because both fall in the same second. Each
		// following line changes one of body, address, direction or second, and must miss;
		// 1700000001000 is the first millisecond of the next second.
		assertTrue(writer.exist(message("+15550001", "hello", 1700000000000L, false)));
		assertFalse(writer.exist(message("+15550001", "hello!", 1700000000000L, false)));
		assertFalse(writer.exist(message("+15550002", "hello", 1700000000000L, false)));
		assertFalse(writer.exist(message("+15550001", "hello", 1700000000000L, true)));
		assertFalse(writer.exist(message("+15550001", "hello", 1700000001000L, false)));
	}

	@Test
	public void mmsExistsOnlyWithSameBoxSubjectAddressAndSecond() throws IOException {
		writer.save2db(mmsWithTextAndImage(new byte[] { 9 }));

		// 1700000005000 becomes the pdu's 1700000005. Each change below alters the address, the
		// box or the subject alone.
		Mms same = message("+15551234", null, 1700000005000L, false);
		same.subject = "Grüße";
		assertTrue(writer.existMMS(same));
		same.number = "+15559999";
		assertFalse(writer.existMMS(same));
		same.number = "+15551234";
		same.fSend = true;
		assertFalse(writer.existMMS(same));
		same.fSend = false;
		same.subject = "other";
		assertFalse(writer.existMMS(same));
	}

	@Test
	public void savedMmsReadsBackWithTextAndParts() throws IOException {
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
		writer.save2db(mmsWithTextAndImage(image));

		MMSReader reader = new MMSReader(device.app, false);
		assertEquals(1, reader.total());
		assertTrue(reader.next());
		Mms back = reader.readSMS();
		reader.close();
		assertEquals("+15551234", back.number);
		// The milliseconds are lost because the pdu keeps seconds.
		assertEquals(1700000005000L, back.dateMsecs);
		assertFalse(back.fSend);
		// The subject survives being stored as its UTF-8 bytes read as ISO-8859-1.
		assertEquals("Grüße", back.subject);
		// The body comes from the text part, since saveMMS never stores content.
		assertEquals("see this", back.content);
		assertEquals(2, back.attachments.size());
		Mms.Attachment img = back.attachments.get(1);
		assertEquals("image/png", img.mimeType);
		assertEquals("pic.png", img.contentName);
		InputStream in = device.app.getContentResolver().openInputStream(img.fileUri);
		// The bytes, including 0x89 and 0, come back unchanged from the part's stream.
		assertArrayEquals(image, FileHelper.ReadAllBytes(in));
		in.close();
	}

	@Test
	public void partThatCannotBeWrittenThrowsAndLeavesNoPdu() {
		Mms mms = message("+15551234", null, 1700000005678L, true);
		mms.attachments = new ArrayList<Mms.Attachment>();
		// The file does not exist, so opening it throws after the pdu, address and part rows are
		// already in.
		mms.attachments.add(attachment("image/jpeg", "gone.jpg", null, Uri.fromFile(new File("/nonexistent/gone.jpg"))));
		try {
			writer.save2db(mms);
			fail();
		} catch (IOException expected) {
		}
		// Both tables are empty, which shows that saveMMS's cleanup ran before the exception
		// reached the test.
		assertEquals(0, DatabaseUtils.queryNumEntries(device.store.db(), "pdu"));
		assertEquals(0, DatabaseUtils.queryNumEntries(device.store.db(), "part"));
	}
}
