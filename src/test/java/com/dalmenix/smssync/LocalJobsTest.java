/*
 * Drives the launched SMSSync activity through its buttons and dialogs, then checks what backup
 * and restore leave in the save folder and in the message store. Each test starts with a new
 * Device, an empty save folder and no recorded dialog. tap clicks a view and steps the device.
 * waitForAlert runs the device until a visible alert appears. press clears the dialog record
 * before clicking, so the next wait sees only a new dialog. Messages go into the store through the
 * content provider or MMSWriter, and results are read back with SQL.
 */
package com.dalmenix.smssync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.galraria.io.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.util.concurrent.Callable;

import device.Device;

/** The local jobs, from SMSSync's buttons, on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
	private Device device;
	private SMSSync app;

	@Before
	public void setUp() throws Exception {
		ShadowAlertDialog.reset();
		device = new Device();
		// Files left by earlier tests would change the list that the restore dialog offers, so the
		// folder is emptied.
		for (File f : saveDir().listFiles()) f.delete();
	}

	private File saveDir() throws Exception {
		return Util.saveDir(true);
	}

	private void launch() {
		app = device.launch(SMSSync.class);
	}

	private void tap(int id) {
		device.top().findViewById(id).performClick();
		device.step();
	}

	private AlertDialog dialog() {
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as none, so a wait ends only when a dialog is showing.
		return dlg != null && dlg.isShowing() ? dlg : null;
	}

	private String waitForAlert() {
		// Fails the test if no alert shows within the limit of 20000.
		assertTrue(device.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return dialog() != null;
			}
		}, 20000));
		return shadowOf(dialog()).getMessage().toString();
	}

	private void press(int button) {
		AlertDialog dlg = dialog();
		// Cleared before the click, because the click may open the next dialog, which
		// getLatestAlertDialog must then return.
		ShadowAlertDialog.reset();
		dlg.getButton(button).performClick();
		device.step();
	}

	private void insertSms(String address, String body, long date, int type) {
		ContentValues vals = new ContentValues();
		vals.put("address", address);
		vals.put("body", body);
		vals.put("date", date);
		vals.put("type", type);
		device.app.getContentResolver().insert(Uri.parse("content://sms"), vals);
	}

	private void insertContact(long rawId, String mimetype, String data1) {
		ContentValues vals = new ContentValues();
		vals.put("raw_contact_id", rawId);
		vals.put("mimetype", mimetype);
		vals.put("data1", data1);
		device.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, vals);
	}

	private void backupAs(String name) {
		tap(R.id.btnBackup);
		((TextView) device.top().findViewById(R.id.txtFileName)).setText(name);
		tap(R.id.btnOK);
	}

	private long smsCount() {
		return DatabaseUtils.queryNumEntries(device.store.db(), "sms");
	}

	@Test
	public void backupWritesContactsSmsAndMmsToTheFile() throws Exception {
		insertContact(1, "vnd.android.cursor.item/name", "Alice");
		// The name and phone rows share raw contact 1, so the backup can map +15550001 to Alice.
		insertContact(1, "vnd.android.cursor.item/phone_v2", "+15550001");
		insertSms("+15550001", "hi Alice", 1700000000123L, 1);
		insertSms("+15550002", "sent one", 1700000100000L, 2);
		Mms mms = new Mms();
		mms.number = "+15550001";
		mms.dateMsecs = 1700000200000L;
		mms.attachments = new java.util.ArrayList<Mms.Attachment>();
		Mms.Attachment text = new Mms.Attachment();
		text.mimeType = "text/plain";
		text.textData = "look";
		Mms.Attachment image = new Mms.Attachment();
		image.mimeType = "image/png";
		File png = new File(device.app.getFilesDir(), "a.png");
		FileHelper.WriteAllBytes(png.getPath(), new byte[] { 1, 2, 3 }, false);
		image.fileUri = Uri.fromFile(png);
		mms.attachments.add(text);
		mms.attachments.add(image);
		// Saved before launch, so the backup holds two SMS and this one MMS.
		new MMSWriter(device.app).save2db(mms);
		launch();

		backupAs("bk1");

		File file = new File(saveDir(), "bk1");
		assertEquals("3 messages were backed up to " + file.getAbsolutePath() + ".", waitForAlert());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			assertEquals("Alice", DatabaseUtils.stringForQuery(db, "select name from ctphone where phone='+15550001'", null));
			// The MMS becomes an sms row whose body is its text followed by [IMAGE] for the
			// picture. is_send is 1 only for the type 2 SMS.
			assertEquals("0:hi Alice|1:sent one|0:look[IMAGE]", DatabaseUtils.stringForQuery(db,
					"select group_concat(is_send||':'||body,'|') from (select * from sms order by date)", null));
			// The backup file stores seconds: the earliest date, 1700000000123 ms, is stored as
			// 1700000000.
			assertEquals(1700000000L, DatabaseUtils.longForQuery(db, "select min(date) from sms", null));
		} finally {
			db.close();
		}
	}

	private File writeBackup(String name) throws Exception {
		File file = new File(saveDir(), name);
		LocalDB db = new LocalDB(device.app, file.getPath());
		db.create();
		db.open();
		Mms a = new Mms();
		a.number = "+15550003";
		a.content = "first";
		// LocalDB keeps only the whole second, 1700000000.
		a.dateMsecs = 1700000000999L;
		db.saveSMS(a, 0);
		Mms b = new Mms();
		b.number = "+15550004";
		b.content = "second";
		b.fSend = true;
		b.dateMsecs = 1700000300000L;
		db.saveSMS(b, 0);
		db.close();
		return file;
	}

	private void restoreFirstFile() {
		tap(R.id.btnRestore);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void restoreWritesEachMessageOnceAndAsksToBeDefaultSmsApp() throws Exception {
		writeBackup("bk2");
		launch();

		restoreFirstFile();
		// The app is not yet the default SMS app, so restore first asks to become it, and
		// confirming lets the restore go on.
		assertEquals(app.getString(R.string.set_defualt_sms_app), waitForAlert());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2 messages were restored.", waitForAlert());
		assertEquals(2, smsCount());
		assertEquals("+15550004:2:second", DatabaseUtils.stringForQuery(device.store.db(),
				"select address||':'||type||':'||body from sms where date=1700000300000", null));

		// A second restore of the same file still reports 2, yet the store keeps 2 rows, because
		// messages already present are not written again.
		press(AlertDialog.BUTTON_POSITIVE);
		restoreFirstFile();
		assertEquals("2 messages were restored.", waitForAlert());
		assertEquals(2, smsCount());
	}

	@Test
	public void restoreOffersTheOldestFileAgainAfterAnotherWasPicked() throws Exception {
		// bk2 gets the older date. bk6 is the same backup without "first", so picking item 1
		// restores only "second". The later confirm without a pick restores from bk2 and adds only
		// "first".
		writeBackup("bk2").setLastModified(1600000000000L);
		SQLiteDatabase later = SQLiteDatabase.openDatabase(writeBackup("bk6").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		later.delete("sms", "body=?", new String[] { "first" });
		later.close();
		// The app is already the default SMS app, so no switch dialog comes between the steps.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(DefaultSMSAppSet.getPKGName());
		launch();

		tap(R.id.btnRestore);
		shadowOf(dialog()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1 messages were restored.", waitForAlert());
		press(AlertDialog.BUTTON_POSITIVE);
		restoreFirstFile();
		assertEquals("2 messages were restored.", waitForAlert());
		assertEquals(2, smsCount());
	}

	@Test
	public void restoreOfAFileThatIsNoBackupShowsAnError() throws Exception {
		// A plain text file in the folder is offered as a backup; opening it ends in the error
		// alert, and nothing is written.
		FileHelper.WriteAllText(new File(saveDir(), "notes.txt").getPath(), "just some text, no database here", "utf-8", false);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(DefaultSMSAppSet.getPKGName());
		launch();

		restoreFirstFile();

		assertTrue(waitForAlert().startsWith("An error occurred: "));
		assertEquals(0, smsCount());
	}

	@Test
	public void backKeyDuringBackupStopsItWithoutMessage() throws Exception {
		// 300 messages keep the backup busy while back is pressed.
		for (int i = 0; i < 300; i++) insertSms("+1555000" + i, "m" + i, 1700000000000L + i, 1);
		launch();
		tap(R.id.btnBackup);
		((TextView) device.top().findViewById(R.id.txtFileName)).setText("bk3");
		// the progress screen shows before the system has started the service
		device.top().findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Back goes to the progress screen, which asks before stopping instead of leaving.
		app.onBackPressed();
		assertEquals(app.getString(R.string.tips_confirm_stop_cur_op), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// After confirming: no alert is left, the service is gone, the home screen is back and no
		// bk3 file exists.
		device.run(500);

		assertNull(dialog());
		assertNull(device.service(LocalTransferService.class));
		assertNotNull(app.findViewById(R.id.btnBackup));
		assertFalse(new File(saveDir(), "bk3").exists());
	}

	@Test
	public void withoutSdCardBackupSaysSo() {
		// The test treats Device(false, System.out) as a device without an SD card. The alert, and
		// the missing file name field, show that the backup form never opened.
		device = new Device(false, System.out);
		launch();
		tap(R.id.btnBackup);
		assertEquals(app.getString(R.string.tips_no_external_sdcard), waitForAlert());
		assertNull(device.top().findViewById(R.id.txtFileName));
	}

	@Test
	public void emptyFileNameIsRefused() {
		launch();
		// A name made only of spaces is refused like an empty one; the form stays open and no
		// service starts.
		backupAs("  ");
		assertEquals(app.getString(R.string.tips_no_file_name), waitForAlert());
		assertNotNull(device.top().findViewById(R.id.txtFileName));
		assertNull(device.service(LocalTransferService.class));
	}

	@Test
	public void restoreWithoutFilesNamesTheFolder() throws Exception {
		launch();
		tap(R.id.btnRestore);
		// The alert names the save folder's absolute path.
		assertEquals("There is no backup file to restore in " + saveDir().getAbsolutePath() + ".", waitForAlert());

		// a file stands where the folder should be, so the folder cannot be made or listed
		press(AlertDialog.BUTTON_POSITIVE);
		File dir = saveDir();
		dir.delete();
		FileHelper.WriteAllText(dir.getPath(), "", "utf-8", false);
		tap(R.id.btnRestore);
		assertEquals("There is no backup file to restore in " + dir.getAbsolutePath() + ".", waitForAlert());
		dir.delete();
	}

	@Test
	public void incomingSmsIsWrittenUnread() {
		device.receiveSms("+15550009", "Hello there");
		// The received message must be stored with type 1 and read 0.
		assertEquals("+15550009|Hello there|1|0", DatabaseUtils.stringForQuery(device.store.db(),
				"select address||'|'||body||'|'||type||'|'||read from sms", null));
	}

	@Test
	public void exitAsksThenCloses() {
		launch();
		tap(R.id.btnExit);
		// Confirming exit leaves no activity on top.
		assertEquals("Exit Message Backup?", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(device.top());
	}

	@Test
	public void homepageOpensTheBrowser() {
		launch();
		tap(R.id.btnHomepage);
		// The first intent in device.unopened must be a VIEW for the homepage address.
		Intent itn = device.unopened.get(0);
		assertEquals(Intent.ACTION_VIEW, itn.getAction());
		assertEquals("http://www.vendor-home.example", itn.getDataString());
	}
}
