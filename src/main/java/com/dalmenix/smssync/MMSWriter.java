/*
 * Writes one Mms into the Android SMS and MMS content providers, and checks whether an equal
 * message is already stored there. save2db writes an SMS row when the attachment list is null or
 * empty. Otherwise it writes a pdu row, then one address row, then one part row per attachment,
 * because the address and part rows are keyed by the pdu's new id. exist and existMMS match on
 * direction, address and the date cut to whole seconds, so callers can skip a message before
 * saving it. An IOException while adding parts deletes that pdu's rows again before it is
 * rethrown.
 */
package com.dalmenix.smssync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.galraria.io.FileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writes messages into the phone's SMS and MMS store. A message without attachments is an SMS,
 * one with attachments an MMS: a pdu with its address and a part per attachment, as
 * SyncRestoreThreadV3.insertPdu writes them.
 */
public class MMSWriter {
	/** addr types: the sender of a received MMS, the recipient of a sent one */
	private static final int PDU_ADDR_FROM = 137;
	private static final int PDU_ADDR_TO = 151;
	/**
	 * Written as sub_cs, as the address charset and as the chset of text parts; pduSubject
	 * produces UTF-8 bytes to match it.
	 */
	private static final int CHARSET_UTF8 = 106;

	/**
	 * Every query, insert and Schema check goes through this context's content resolver.
	 */
	private Context m_context;

	public MMSWriter(Context context) {
		m_context = context;
	}

	/** The SMS type and the MMS box: sent or received. */
	private static int box(Mms msg) {
		// The Sms type constants double as the MMS msg_box values, so one helper serves both
		// tables; a sent SMS is stored with type 2, as the restore test expects.
		return msg.fSend ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_INBOX;
	}

	private static String body(Mms msg) {
		// A null content becomes "", so the body column and the exist query compare the same
		// value.
		return msg.content == null ? "" : msg.content;
	}

	/** The pdu keeps its subject as the ISO-8859-1 reading of its UTF-8 bytes. */
	private static String pduSubject(Mms msg) {
		// A null subject gives "", which saveMMS leaves out of the pdu and existMMS matches
		// through ifnull(sub,'').
		if (msg.subject == null) return "";
		try {
			// Each UTF-8 byte becomes one char: "ü", two bytes in UTF-8, becomes two chars. The
			// stored string therefore carries the UTF-8 bytes that sub_cs names.
			return new String(msg.subject.getBytes("utf-8"), "iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			// Both charsets are standard on every Java platform; if the conversion still fails,
			// the subject is kept as it is.
			return msg.subject;
		}
	}

	/**
	 * Asks only for _id and reports whether at least one row came back. A null cursor from the
	 * provider counts as no rows, and the cursor is closed in finally.
	 */
	private boolean hasRows(Uri uri, String selection, String[] args) {
		Cursor cs = m_context.getContentResolver().query(uri, new String[] { "_id" }, selection, args, null);
		if (cs == null) return false;
		try {
			return cs.moveToNext();
		} finally {
			cs.close();
		}
	}

	/**
	 * True when the SMS store holds a message with the same address, body and direction whose
	 * date lies in the same second.
	 */
	public boolean exist(Mms msg) {
		// Cuts the date to the start of its second. For example, 1700000000750 gives a range from
		// 1700000000000 up to, but not including, 1700000001000, so a stored date with any
		// millisecond in that second matches.
		long from = msg.dateMsecs / 1000 * 1000;
		return hasRows(Uri.parse("content://sms"),
				"address=? and body=? and type=? and date>=? and date<?",
				new String[] { msg.number, body(msg),
						String.valueOf(box(msg)),
						String.valueOf(from), String.valueOf(from + 1000) });
	}

	/**
	 * True when the MMS store holds a pdu of the same box and subject, dated in the same second,
	 * with the message's address.
	 */
	public boolean existMMS(Mms msg) {
		// Pdu dates are seconds, as saveMMS writes them, so the date is compared for equality with
		// dateMsecs / 1000. For example, 1700000005678 becomes 1700000005. The subject goes
		// through pduSubject, so a message without a subject matches a pdu with no sub.
		Cursor cs = m_context.getContentResolver().query(Uri.parse("content://mms"), new String[] { "_id" },
				"msg_box=? and date=? and ifnull(sub,'')=?",
				new String[] { String.valueOf(box(msg)),
						String.valueOf(msg.dateMsecs / 1000), pduSubject(msg) }, null);
		if (cs == null) return false;
		try {
			// Several pdus may share the same box, second and subject, so each one's address rows
			// are checked until one has this number with the addr type for this direction.
			while (cs.moveToNext()) {
				if (hasRows(Uri.parse(String.format("content://mms/%d/addr", cs.getLong(0))),
						"type=? and address=?",
						new String[] { String.valueOf(msg.fSend ? PDU_ADDR_TO : PDU_ADDR_FROM), msg.number })) {
					return true;
				}
			}
			return false;
		} finally {
			cs.close();
		}
	}

	/**
	 * With no attachments, content becomes the SMS body. With attachments, content is not written
	 * at all, and the MMS text comes only from text attachments.
	 */
	public void save2db(Mms msg) throws IOException {
		if (msg.attachments == null || msg.attachments.isEmpty()) {
			saveSMS(msg);
		} else {
			saveMMS(msg);
		}
	}

	/**
	 * Unlike the pdu, the date stays in milliseconds here. read takes readed, so a message with
	 * readed 0 shows as new. seen is written only when Schema reports that the SMS table has that
	 * column. A null insert result becomes an IOException.
	 */
	private void saveSMS(Mms msg) throws IOException {
		ContentValues vals = new ContentValues();
		vals.put("address", msg.number);
		vals.put("date", msg.dateMsecs);
		vals.put("type", box(msg));
		vals.put("body", body(msg));
		vals.put("read", msg.readed);
		if (Schema.SmsSchema.hasSeenField(m_context)) {
			vals.put("seen", msg.readed);
		}
		if (m_context.getContentResolver().insert(Uri.parse("content://sms"), vals) == null) {
			throw new IOException("Can not insert content://sms.");
		}
	}

	/**
	 * Looks up the thread for this single recipient through the mms-sms threadID uri. A null or
	 * empty cursor gives 0, which is then stored as the pdu's thread_id.
	 */
	private long threadId(String number) {
		Uri uri = Uri.parse("content://mms-sms/threadID").buildUpon()
				.appendQueryParameter("recipient", number).build();
		Cursor cs = m_context.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
		if (cs == null) return 0;
		try {
			return cs.moveToNext() ? cs.getLong(0) : 0;
		} finally {
			cs.close();
		}
	}

	private void saveMMS(Mms msg) throws IOException {
		ContentResolver cr = m_context.getContentResolver();
		ContentValues cvPdu = new ContentValues();
		cvPdu.put("thread_id", threadId(msg.number));
		// Stored in seconds, not milliseconds: 1700000005678 is stored as 1700000005, so readers
		// get 1700000005000 back.
		cvPdu.put("date", msg.dateMsecs / 1000);
		cvPdu.put("msg_box", box(msg));
		cvPdu.put("read", msg.readed);
		if (Schema.MmsSchema.hasSeenField(m_context)) {
			cvPdu.put("seen", msg.readed);
		}
		cvPdu.put("ct_t", "application/vnd.wap.multipart.related");
		cvPdu.put("m_type", msg.fSend ? 128 : 132);
		String subject = pduSubject(msg);
		// sub and sub_cs are written only for a non-empty subject; ifnull(sub,'') in existMMS
		// covers the absent case.
		if (!"".equals(subject)) {
			cvPdu.put("sub", subject);
			cvPdu.put("sub_cs", CHARSET_UTF8);
		}
		Uri pduUri = cr.insert(Uri.parse("content://mms"), cvPdu);
		if (pduUri == null) {
			throw new IOException("Can not insert content://mms.");
		}
		// The id from the returned uri keys both the addr and part sub-uris below.
		long pduID = ContentUris.parseId(pduUri);
		// Every insert that depends on the pdu sits inside this try, so an IOException can undo
		// the pdu.
		try {
			ContentValues cvAddr = new ContentValues();
			cvAddr.put("msg_id", pduID);
			cvAddr.put("address", msg.number);
			cvAddr.put("type", msg.fSend ? PDU_ADDR_TO : PDU_ADDR_FROM);
			cvAddr.put("charset", CHARSET_UTF8);
			cr.insert(Uri.parse(String.format("content://mms/%d/addr", pduID)), cvAddr);

			// seq counts 0, 1, 2 and so on in list order, so the part rows keep the attachment
			// order.
			int seq = 0;
			for (Mms.Attachment atta : msg.attachments) {
				savePart(pduID, seq++, atta);
			}
		} catch (IOException ex) {
			// Removes the dependent rows first, parts and then addresses, and the pdu last. The
			// same exception is then rethrown to the caller of save2db.
			cr.delete(Uri.parse(String.format("content://mms/%d/part", pduID)), null, null);
			cr.delete(Uri.parse(String.format("content://mms/%d/addr", pduID)), null, null);
			cr.delete(Uri.parse(String.format("content://mms/%d", pduID)), null, null);
			throw ex;
		}
	}

	/**
	 * Null mime type becomes "", which is never text; a null name becomes "Unknown". The name
	 * fills cl and, inside angle brackets, cid: "pic.png" gives "<pic.png>".
	 */
	private void savePart(long pduID, int seq, Mms.Attachment atta) throws IOException {
		ContentResolver cr = m_context.getContentResolver();
		String mimeType = atta.mimeType == null ? "" : atta.mimeType;
		String name = atta.contentName == null ? "Unknown" : atta.contentName;
		ContentValues vals = new ContentValues();
		vals.put("mid", pduID);
		vals.put("seq", seq);
		vals.put("ct", mimeType);
		vals.put("cid", String.format("<%s>", name));
		vals.put("cl", name);
		// vCard types start with text/ but take the binary path, like images, instead of the text
		// column.
		boolean isText = mimeType.startsWith("text/") && !mimeType.equalsIgnoreCase("text/vcard")
				&& !mimeType.equalsIgnoreCase("text/x-vcard");
		if (isText) {
			String text = atta.textData;
			// textData is used when present; the file is read as UTF-8 only when textData is null.
			// With neither, the text column is null.
			if (text == null && atta.fileUri != null) {
				InputStream in = cr.openInputStream(atta.fileUri);
				try {
					text = FileHelper.ReadAllText(in, "utf-8");
				} finally {
					in.close();
				}
			}
			vals.put("text", text);
			vals.put("chset", CHARSET_UTF8);
		}
		// The row is inserted first so its uri exists for openOutputStream. A null result throws,
		// which makes saveMMS delete everything written so far.
		Uri partUri = cr.insert(Uri.parse(String.format("content://mms/%d/part", pduID)), vals);
		if (partUri == null) {
			throw new IOException("Can not insert the part " + name);
		}
		// A binary part without a fileUri keeps a row with no data. A missing file makes
		// openInputStream throw before any output is opened.
		if (!isText && atta.fileUri != null) {
			InputStream in = cr.openInputStream(atta.fileUri);
			// out stays null until it is opened, so finally closes only a stream that was actually
			// opened.
			OutputStream out = null;
			try {
				out = cr.openOutputStream(partUri);
				FileHelper.WriteAllBytes(out, FileHelper.ReadAllBytes(in));
			} finally {
				in.close();
				if (out != null) out.close();
			}
		}
	}
}
