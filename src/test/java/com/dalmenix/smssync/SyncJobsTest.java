/*
 * Runs the sync protocol end to end inside one test process. A Device opens the sync screen, whose
 * SyncService answers while PcProgram runs on its own thread and prints what it sent and received.
 * Each test gives PcProgram a command URI, then checks its printed transcript and, for restores,
 * the rows that land in the phone's message store. Every test relies on setUp having reached
 * SyncActivity, and on tearDown stopping the service before the next test starts.
 */
package com.dalmenix.smssync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.galraria.io.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

import device.Device;
import pc.PcProgram;

/** Sync with the PC: SyncService started from SyncActivity, the PC program's stand-in as peer. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	/**
	 * Eight bytes of picture data that restore sends and every backup must bring back byte for
	 * byte.
	 */
	private static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4 };
	private Device device;
	private File dir;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		// Clicking Sync only requests SyncActivity; step lets the device open it, which the next
		// assertion needs.
		device.launch(SMSSync.class).findViewById(R.id.btnSync).performClick();
		device.step();
		assertTrue(device.top() instanceof SyncActivity);
		dir = new File(device.app.getCacheDir(), "pc");
		dir.mkdirs();
		FileHelper.WriteAllBytes(new File(dir, "pic.png").getPath(), PICTURE, false);
		// The second row holds a quoted newline and the third names pic.png as its file, so
		// restores cover multi-line text and an attachment.
		FileHelper.WriteAllText(new File(dir, "messages.csv").getPath(),
				"date,sent,number,text,subject,file\n"
				+ "1700000000000,0,+15550101,\"Hello, PC\",,\n"
				+ "1700000060000,1,+15550102,\"Line one\nline two\",,\n"
				+ "1700000120000,0,+15550103,Look at this,Photo,pic.png\n", "utf-8", false);
	}

	@After
	public void tearDown() {
		if (device.top() instanceof SyncActivity) {
			device.top().findViewById(R.id.btnStop).performClick();
			// Waits up to ten seconds for the device to destroy SyncService, so the service does
			// not carry into the next test.
			device.runUntil(() -> device.service(SyncService.class) == null, 10000);
		}
	}

	private String pc(String... args) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(buf, true, "utf-8");
		// Every call gets "--out <dir>/out" first, where the PC side saves received files and
		// where assertSavedPicture looks for them.
		String[] all = new String[args.length + 2];
		all[0] = "--out";
		all[1] = new File(dir, "out").getPath();
		System.arraycopy(args, 0, all, 2, args.length);
		// PcProgram blocks on the network, so it runs on its own thread while runUntil keeps
		// stepping the device that answers it, for up to 90 seconds.
		Thread t = new Thread(() -> new PcProgram(out).run(all));
		t.start();
		assertTrue(device.runUntil(() -> !t.isAlive(), 90000));
		// The PrintStream autoflushes in UTF-8, so once the thread has ended the buffer holds the
		// whole transcript.
		return buf.toString("utf-8");
	}

	private String restore(String command) throws Exception {
		String res = pc("--csv", new File(dir, "messages.csv").getPath(), command);
		assertTrue(res, res.endsWith("sent 3 messages\ndone\n"));
		// Plain texts and picture messages can sit in different tables, so the count adds both and
		// must reach the three CSV rows.
		assertEquals(3, DatabaseUtils.longForQuery(device.store.db(), "select (select count(*) from sms)+(select count(*) from pdu)", null));
		return res;
	}

	private void assertSavedPicture(String name) throws Exception {
		assertArrayEquals(PICTURE, FileHelper.ReadAllBytes(new File(new File(dir, "out"), name).getPath()));
	}

	/** The parts' files are gone: each such attachment comes empty, and the backup goes on to its end. */
	private void assertBackupWithoutPartFiles(String command) throws Exception {
		// Deletes the stored part files but keeps the message rows, so the backup meets parts
		// whose files are gone.
		for (File f : new File(device.app.getFilesDir(), "app_parts").listFiles()) f.delete();
		String res = pc(command);
		assertTrue(res, res.contains("attachment pic.png (image/png): 0 bytes"));
		assertTrue(res, res.endsWith("done\n"));
	}

	@Test
	public void helloAnswersWithTheDeviceId() throws Exception {
		String res = pc("hello://x");
		// The answer begins with the device id; UtilTest expects Util.PseudoID to start with 35 as
		// well.
		assertTrue(res, res.startsWith("answer: hello:35"));
		assertTrue(res, res.endsWith("answer: 0\n"));
	}

	@Test
	public void unknownCommandIsAnError() throws Exception {
		// The first answer carries a Base64 payload after "0:", the PC prints the error text, and
		// the session still ends with "answer: 0".
		assertEquals("answer: 0:VW5rbm93biBjb21tYW5kOmJvZ3VzOi8veA==\nerror: Unknown command:bogus://x\nanswer: 0\n", pc("bogus://x"));
	}

	@Test
	public void aConnectionClosedWithoutACommandIsClosedByThePhone() throws Exception {
		Socket s = null;
		// The service may not be listening yet, so each try first steps the device, then retries
		// every 100 ms for about 101 tries before rethrowing.
		for (int tries = 0; s == null; tries++) {
			device.step();
			try {
				s = new Socket("127.0.0.1", PcProgram.SYNC_PORT);
			} catch (IOException e) {
				if (tries > 100) throw e;
				Thread.sleep(100);
			}
		}
		// If the phone never closed, read would time out after ten seconds instead of hanging the
		// test.
		s.setSoTimeout(10000);
		s.shutdownOutput();
		// Sending end of stream without a command must make the phone close its side, which read
		// reports as -1.
		assertEquals(-1, s.getInputStream().read());
		s.close();
	}

	@Test
	public void v1RestoreThenBackupWithAttachments() throws Exception {
		String res = restore("restore://x:45611");
		// The device accepts the change-default request in open, so the restore goes on writing
		// messages.
		assertTrue(res, res.contains("the phone asks to become the default SMS app"));
		res = pc("backup://x:45612/mms");
		assertTrue(res, res.contains("sms date=1700000000000 sent=0 number=+15550101 person= text=Hello, PC subject= attachments=0\n"));
		// The v1 backup prints the stored newline as the two characters backslash and n.
		assertTrue(res, res.contains("sms date=1700000060000 sent=1 number=+15550102 person= text=Line one\\nline two subject= attachments=0\n"));
		// attachments=2 for a single picture: the row's text travels as a part of its own beside
		// pic.png.
		assertTrue(res, res.contains("sms date=1700000120000 sent=0 number=+15550103 person= text=Look at this subject=Photo attachments=2\n"));
		assertTrue(res, res.contains("attachment pic.png (image/png): 8 bytes"));
		assertSavedPicture("pic.png");
		assertBackupWithoutPartFiles("backup://x:45613/mms");
	}

	@Test
	public void v2RestoreThenBackupWithAttachments() throws Exception {
		restore("restore2://x:45621");
		String res = pc("backup2://x:45622/mms");
		assertTrue(res, res.contains("count:3\n"));
		assertTrue(res, res.contains("sms date=1700000120000 sent=0 number=+15550103 person= text=Look at this subject=Photo attachments=2\n"));
		// The text part text_0.txt holds "Look at this", 12 characters, hence 12 bytes.
		assertTrue(res, res.contains("attachment text_0.txt (text/plain): 12 bytes"));
		assertSavedPicture("pic.png");
		assertBackupWithoutPartFiles("backup2://x:45623/mms");
	}

	@Test
	public void v3RestoreThenBackupWithParts() throws Exception {
		String res = restore("restore3://x:45631");
		// Only the third row names a file, so the phone asks for one.
		assertTrue(res, res.contains("the phone asks for 1 files\n"));
		res = pc("backup3://x:45632");
		assertTrue(res, res.contains("addr=+15550101 date=1700000000000 type=1 body=Hello, PC\n"));
		assertTrue(res, res.contains("addr=+15550102 date=1700000060000 type=2 body=Line one\nline two\n"));
		// v3 prints this message's date in seconds: 1700000120000 ms divided by 1000 gives
		// 1700000120. Here sent=0 shows as box=1; for plain rows sent=0 gives type=1 and sent=1
		// gives type=2.
		assertTrue(res, res.contains("date=1700000120 box=1 subject=Photo addr=137:+15550103\n"));
		assertTrue(res, res.contains("type=text/plain name=text_0.txt text=Look at this\n"));
		// The backreference makes the saved name carry the same part number as the printed line,
		// for example part 5 saved as part5_pic.png.
		assertTrue(res, res.matches("(?s).*part (\\d+): 8 bytes, saved as .*part\\1_pic.png\n.*"));
		assertTrue(res, res.contains("address id=1 num=+15550101\n"));
	}

	@Test
	public void device2SendsTheDeviceInfo() throws Exception {
		String res = pc("device2://x:45641");
		assertTrue(res, res.contains("device version=3\n"));
		assertTrue(res, res.contains("device defSMS=1\n"));
		assertTrue(res, res.endsWith("done\n"));
	}

	@Test
	public void adbBroadcastStartsTheProtocolAndTheServiceStopsItself() throws Exception {
		ContentValues sms = new ContentValues();
		sms.put("address", "+15550199");
		sms.put("body", "over usb");
		sms.put("date", 1700000000000L);
		sms.put("type", 1);
		// The row goes straight into the content provider rather than through a restore, so the
		// backup must find a message the test wrote itself.
		device.app.getContentResolver().insert(Uri.parse("content://sms"), sms);
		Intent itn = new Intent();
		itn.setClassName(device.app, AdbSyncBroadcastReceiver.class.getName());
		itn.setData(Uri.parse("backup2://x:45651"));
		// broadcast steps the device, so the service the receiver started already exists when the
		// next line checks it.
		device.broadcast(itn);
		assertFalse(device.service(AdbSyncService.class) == null);

		String res = pc("--adb", "backup2://x:45651");

		assertTrue(res, res.contains("number=+15550199 person= text=over usb"));
		// After the session the service stops itself, and the device destroys it within five
		// seconds.
		assertTrue(device.runUntil(() -> device.service(AdbSyncService.class) == null, 5000));
		assertNull(device.service(AdbSyncService.class));
	}
}
