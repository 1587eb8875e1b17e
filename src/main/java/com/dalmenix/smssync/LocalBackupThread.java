/*
 * Backs up contact phone numbers, SMS and MMS from the content providers into a LocalDB file on
 * its own thread. run holds a partial wake lock and writes three phases between beginTransaction
 * and commitTransaction: phone-to-name pairs, then SMS rows, then MMS rows with an address and a
 * summary of their parts. Progress goes to ViewProgress every 100 rows of each phase. Whatever the
 * outcome, the finally block releases the wake lock and stops the owning service.
 */
package com.dalmenix.smssync;

import android.app.Service;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.Log;

import com.dalmenix.smssync.v3.CursorEx;
import com.galraria.ui.ScreenWaker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class LocalBackupThread extends Thread {

	public LocalBackupThread(Service context, File saveFile) {
		m_context = context;
		m_saveFile = saveFile;
	}

	/**
	 * Joins phone rows and name rows of ContactsContract.Data by raw_contact_id, then maps each
	 * number to its contact's name, or to an empty string when the contact has no name. A number
	 * shared by several contacts keeps whichever name HashMap iteration writes last.
	 */
	private HashMap<String,String> getPersonNameHash() {
		HashMap<Long, LinkedList<String>> hashPhones
			= new HashMap<Long, LinkedList<String>>();
		HashMap<Long, String> hashName
			= new HashMap<Long, String>();
		CursorEx cs = CursorEx.FromCursor(m_context.getContentResolver()
			.query(ContactsContract.Data.CONTENT_URI, null, null, null, null));
		if (cs!=null) {
			while(cs.getCursor().moveToNext()) {
				long contactId = cs.getLong("raw_contact_id");
				String mimeType = cs.getString("mimetype");
				// For both MIME types the data1 column holds the value: the number for phone rows
				// and the display name for name rows.
				if (mimeType.startsWith("vnd.android.cursor.item/phone")) {
					if (!hashPhones.containsKey(contactId)) {
						hashPhones.put(contactId, new LinkedList<String>());
					}
					hashPhones.get(contactId).add(cs.getString("data1"));
				}
				else if (mimeType.startsWith("vnd.android.cursor.item/name")) {
					hashName.put(contactId, cs.getString("data1"));
				}
			}
			cs.getCursor().close();
		}
		HashMap<String,String> hash = new HashMap<String,String>();
		for (Map.Entry<Long, LinkedList<String>> entry : hashPhones.entrySet()) {
			long contactId = entry.getKey();
			LinkedList<String> phones = entry.getValue();
			String s = hashName.containsKey(contactId) ? hashName.get(contactId) : "";
			for (String phone : phones) {
				hash.put(phone, s);
			}
		}
		return hash;
	}

	@Override
	public void run() {
		ScreenWaker waker = ScreenWaker.LockWake(m_context, getClass().getName(), PowerManager.PARTIAL_WAKE_LOCK);
		LocalDB db = null;
		try {
			db = new LocalDB(m_context, m_saveFile.getPath());
			db.create();
			db.open();
			db.beginTransaction();
			int cur = 0, total = 0;
			HashMap<String, String> hashPhonePersonName = getPersonNameHash();
			total = hashPhonePersonName.size();
			for (Map.Entry<String, String> entry : hashPhonePersonName.entrySet()) {
				// On interrupt, db is closed and set to null so the finally block skips a second
				// close, the partial file is deleted, and an error is reported.
				if (isInterrupted()) {
					db.close();
					db=null;
					m_saveFile.delete();
					ViewProgress.errorOccurred(m_context, "");
					return;
				}
				db.savePhone(entry.getKey(), entry.getValue());
				// cur restarts at zero in each phase, so 250 SMS rows give updates at 100 and 200
				// against a total of 250.
				if ((++cur)%100==0) {
					ViewProgress.updateProgress(m_context, cur, total);
				}
			}
			long backuped = 0;
			CursorEx cs = CursorEx.FromCursor(m_context.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null));
			if (cs != null) {
				cur = 0;
				total = cs.getCursor().getCount();
				// backuped counts SMS and MMS rows only; for example, 120 SMS and 30 MMS report
				// 150, and contacts are not counted.
				backuped += total;
				while (cs.getCursor().moveToNext()) {
					if (isInterrupted()) {
						cs.getCursor().close();
						db.close();
						db = null;
						m_saveFile.delete();
						ViewProgress.errorOccurred(m_context, "");
						return;
					}
					Mms msg = new Mms();
					msg.number = cs.getString("address");
					msg.dateMsecs = cs.getLong("date");
					msg.subject = cs.getString("subject");
					msg.content = cs.getString("body");
					msg.fSend = cs.getInt("type")!=Telephony.Sms.MESSAGE_TYPE_INBOX;
					db.saveSMS(msg, 0);
					if ((++cur) % 100 == 0) {
						ViewProgress.updateProgress(m_context, cur, total);
					}
				}
				cs.getCursor().close();
			}

			cs = CursorEx.FromCursor(m_context.getContentResolver().query(Uri.parse("content://mms"), null, null, null, null));
			if (cs != null) {
				cur = 0;
				total = cs.getCursor().getCount();
				backuped += total;
				while (cs.getCursor().moveToNext()) {
					if (isInterrupted()) {
						cs.getCursor().close();
						db.close();
						db = null;
						m_saveFile.delete();
						ViewProgress.errorOccurred(m_context, "");
						return;
					}
					long pduId = cs.getLong("_id");
					String sub = cs.getString("sub");
					if (sub != null && !"".equals(sub)) {
						try {
							// Treats each char of the subject as an ISO-8859-1 byte and decodes
							// those bytes as UTF-8; both are standard charsets, so the empty catch
							// is not reached in practice.
							sub = new String(sub.getBytes("iso-8859-1"), "utf-8");
						} catch (UnsupportedEncodingException e2) {}
					}
					Mms msg = new Mms();
					msg.subject = sub;
					// The MMS date column holds seconds, unlike the SMS one, so it is scaled to
					// milliseconds.
					msg.dateMsecs = cs.getLong("date")*1000;
					msg.fSend = cs.getInt("msg_box")!=Telephony.Mms.MESSAGE_BOX_INBOX;
					// address type 151 is the recipient (TO), 137 the sender (FROM)
					CursorEx csAddr = CursorEx.FromCursor(m_context.getContentResolver().query(Uri.parse(String.format("content://mms/%d/addr", pduId)), null, "type=?", new String[]{msg.fSend?"151":"137"}, null));
					if (csAddr != null) {
						// Only the first address row of the requested type is used.
						if (csAddr.getCursor().moveToNext()) {
							msg.number = csAddr.getString("address");
						}
						csAddr.getCursor().close();
					}
					StringBuilder content  = new StringBuilder();
					CursorEx csParts = CursorEx.FromCursor(m_context.getContentResolver().query(
							Uri.parse("content://mms/part"), null, "mid=?", new String[] { String.valueOf(pduId) }, null));
					if (csParts != null) {
						while (csParts.getCursor().moveToNext()) {
							String partCT = csParts.getString("ct");
							// Media parts become bracketed placeholders and text parts add their
							// text, in part order; other content types add nothing. If the parts
							// query returns null, content is never set.
							if (partCT.startsWith("image/")) {
								content.append("[IMAGE]");
							}
							else if (partCT.startsWith("audio/")) {
								content.append("[AUDIO]");
							}
							else if (partCT.startsWith("video/")) {
								content.append("[VIDEO]");
							}
							else if (partCT.contains("vcard")) {
								content.append("[VCARD]");
							}
							else if (partCT.startsWith("text/")) {
								content.append(csParts.getString("text"));
							}
						}
						csParts.getCursor().close();
						msg.content = content.toString();
					}
					// SMS rows pass 0 in this argument, while MMS rows pass their provider _id.
					db.saveSMS(msg, pduId);
					if ((++cur) % 100 == 0) {
						ViewProgress.updateProgress(m_context, cur, total);
					}
				}
				cs.getCursor().close();
			}
			db.commitTransaction();
			db.close();
			ViewProgress.succeed(m_context,
				String.format(m_context.getString(R.string.tips_backup_suc_d_to_s), 
					backuped, m_saveFile.getAbsolutePath()));
		}
		catch (Exception e) {
			Log.e(getClass().getName(), "", e);
			// On any exception the database is closed before commitTransaction is reached, and the
			// exception's message is reported.
			if (db!=null) {
				db.close();
				db = null;
			}
			ViewProgress.errorOccurred(m_context, e.getMessage());
		}
		finally {
			if (db!=null) db.close();
			if (null!=waker) waker.release();
			// stopSelf runs on every path, including the early returns on interrupt.
			m_context.stopSelf();
		}
	}

	private Service m_context;
	private File m_saveFile;
}
