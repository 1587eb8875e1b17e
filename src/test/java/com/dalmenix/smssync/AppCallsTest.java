/*
 * Robolectric tests that call the app's helper classes directly, without going through the UI, and
 * check the exact values other code relies on. They cover cursor defaults, number shortening, the
 * backup file round trip, the command line format, switching the default SMS app and column
 * detection. Tests that touch static caches clear them with ReflectionHelpers, so state from an
 * earlier test cannot change the result.
 */
package com.dalmenix.smssync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;

import com.dalmenix.smssync.v3.CursorEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import device.Device;

/** The app's classes that other code calls: CursorEx, LocalDB, SyncUtil, DefaultSMSAppSet, Schema. */
@RunWith(RobolectricTestRunner.class)
public class AppCallsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void cursorExReadsMissingAndNullColumnsAsDefaults() {
		MatrixCursor mc = new MatrixCursor(new String[] { "n", "s", "b" });
		mc.addRow(new Object[] { 42L, "text", new byte[] { 1 } });
		// A second row of nulls lets the same columns be checked for their null defaults.
		mc.addRow(new Object[] { null, null, null });
		assertNull(CursorEx.FromCursor(null));
		CursorEx cs = CursorEx.FromCursor(mc);
		assertTrue(cs.getCursor().moveToNext());
		assertEquals(42L, cs.getLong("n"));
		assertEquals(42, cs.getInt("n"));
		assertEquals(42.0, cs.getDouble("n"), 0);
		assertEquals("text", cs.getString("s"));
		assertEquals(1, cs.getBlob("b").length);
		// A column the cursor lacks counts as null, and its getters give 0, "" or null instead of
		// throwing.
		assertTrue(cs.isNull("missing"));
		assertEquals(0, cs.getLong("missing"));
		assertEquals("", cs.getString("missing"));
		assertNull(cs.getBlob("missing"));
		assertTrue(cs.getCursor().moveToNext());
		assertTrue(cs.isNull("n"));
		assertEquals(0, cs.getInt("n"));
		assertEquals("", cs.getString("s"));
		assertNull(cs.getBlob("b"));
		// Only the three real columns are mapped; looking up missing names added none.
		assertEquals(3, cs.getColMap().size());
	}

	@Test
	public void localDbNumberSuffixKeepsNineDigits() {
		// Only digits are kept, and only the last nine: "+1 (555) 123-4567" has digits
		// 15551234567, which end in 551234567. A shorter number keeps all its digits ("12-345"
		// gives 12345), and a name without digits comes back unchanged.
		assertEquals("551234567", LocalDB.numberSuffix("+1 (555) 123-4567"));
		assertEquals("551234567", LocalDB.numberSuffix("5551234567"));
		assertEquals("12345", LocalDB.numberSuffix("12-345"));
		assertEquals("Bank Info", LocalDB.numberSuffix("Bank Info"));
	}

	@Test
	public void localDbSavesAndReadsBackMessagesAndPhones() throws Exception {
		File file = new File(app.getCacheDir(), "local.db");
		LocalDB db = new LocalDB(app, file.getPath());
		db.create();
		db.open();
		db.beginTransaction();
		Mms sms = new Mms();
		sms.number = "+15550001";
		sms.person = "Ann";
		sms.content = "hi";
		sms.fSend = true;
		// Reads back as 1700000001000, so the backup file keeps only whole seconds.
		sms.dateMsecs = 1700000001500L;
		db.saveSMS(sms, 0);
		db.savePhone("+15550001", "Ann");
		// Saving the same phone twice leaves one ctphone row, which holds the later name.
		db.savePhone("+15550001", "Anna");
		db.commitTransaction();
		// beginQuery returns the number of messages that nextSMS will then walk through.
		assertEquals(1, db.beginQuery());
		assertTrue(db.nextSMS());
		Mms back = db.currentSMS();
		assertEquals(1700000001000L, back.dateMsecs);
		assertTrue(back.fSend);
		assertEquals("+15550001|Ann|hi", back.number + "|" + back.person + "|" + back.content);
		assertFalse(db.nextSMS());
		db.close();
		android.database.sqlite.SQLiteDatabase raw = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null, 0);
		assertEquals("Anna", android.database.DatabaseUtils.stringForQuery(raw, "select group_concat(name) from ctphone", null));
		raw.close();

		// Opening a file in a folder that does not exist throws LocalDBException instead of
		// creating the file.
		LocalDB missing = new LocalDB(app, new File(app.getCacheDir(), "no/such.db").getPath());
		try {
			missing.open();
			fail();
		} catch (LocalDB.LocalDBException expected) {
		}
	}

	@Test
	public void syncUtilTurnsAnErrorLineIntoRemoteException() throws Exception {
		// readCommand turns the $error: line into a RemoteException whose message the test expects
		// to be "disk full".
		BufferedReader in = new BufferedReader(new StringReader("$batch:\n$error:ZGlzayBmdWxs\n"));
		assertEquals("$batch:", SyncUtil.readCommand(in));
		try {
			SyncUtil.readCommand(in);
			fail();
		} catch (SyncUtil.RemoteException e) {
			assertEquals("disk full", e.getMessage());
		}
		// Reading past the end of the input throws SocketDataTransferException instead of
		// returning null.
		try {
			SyncUtil.readCommand(in);
			fail();
		} catch (SyncUtil.SocketDataTransferException expected) {
		}
		StringWriter sw = new StringWriter();
		BufferedWriter out = new BufferedWriter(sw);
		// Each call writes one line ended by a newline. Only the last call passes true, and after
		// it both lines are in the StringWriter.
		SyncUtil.sendCommand(out, SyncUtil.CMD_COUNT, "3", false);
		SyncUtil.sendContentLine(out, ".", true);
		assertEquals("$count:3\n.\n", sw.toString());
		assertTrue(SyncUtil.PseudoID().startsWith("35"));
		assertTrue(SyncUtil.getDeviceModel().length() > 0);
	}

	@Test
	public void defaultSmsAppSetAsksForTheChangeAndRevertsIt() {
		// firstSMSApp is a static cache; it is cleared here and at the end so other tests do not
		// see the remembered package.
		ReflectionHelpers.setStaticField(DefaultSMSAppSet.class, "firstSMSApp", null);
		assertEquals("com.dalmenix.smssync", DefaultSMSAppSet.getPKGName());
		assertTrue(DefaultSMSAppSet.isEnableDefaultSMSApp());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
		// The first call remembers the package that is the default at that moment.
		assertEquals("com.other.sms", DefaultSMSAppSet.getFirstSMSApp(app));

		DefaultSMSAppSet.changeDefaultSMSApp(app);
		Intent itn = shadowOf(app).getNextStartedActivity();
		assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", itn.getAction());
		assertEquals("com.dalmenix.smssync", itn.getStringExtra("package"));

		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.dalmenix.smssync");
		// After the switch, the remembered package is still the old default, not the app itself,
		// and revert uses this value.
		assertEquals("com.other.sms", DefaultSMSAppSet.getFirstSMSApp(app));
		// revert asks for the change back, naming the remembered package in the intent.
		DefaultSMSAppSet.revertChangeFirstSMSApp(app);
		assertEquals("com.other.sms", shadowOf(app).getNextStartedActivity().getStringExtra("package"));

		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
		// When the remembered app is already the default, revert starts no activity.
		DefaultSMSAppSet.revertChangeFirstSMSApp(app);
		assertNull(shadowOf(app).getNextStartedActivity());
		ReflectionHelpers.setStaticField(DefaultSMSAppSet.class, "firstSMSApp", null);
	}

	@Test
	public void schemaFindsTheStoresColumns() {
		// A Device is created first, and both static column caches are cleared, so each check
		// reads the columns again instead of reusing a cached result.
		new Device();
		ReflectionHelpers.setStaticField(Schema.SmsSchema.class, "g_smsDbFields", null);
		ReflectionHelpers.setStaticField(Schema.MmsSchema.class, "g_mmsDbFields", null);
		assertTrue(Schema.SmsSchema.hasSeenField(app));
		assertTrue(Schema.SmsSchema.hasDateSentField(app));
		assertTrue(Schema.MmsSchema.hasSeenField(app));
		assertTrue(Schema.MmsSchema.hasDateSentField(app));
	}
}
