/*
 * Stand-in for the phone's message and contact stores under Robolectric, which has none: one
 * ContentProvider for the authorities sms, mms, mms-sms and com.android.contacts, keeping its
 * rows in one SQLite database whose tables are named as on Android (sms, pdu, addr, part,
 * threads, canonical_addresses, and the contacts' data). It serves just the URIs the app uses.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageStore extends ContentProvider {
	public static final String[] AUTHORITIES = { "sms", "mms", "mms-sms", ContactsContract.AUTHORITY };
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String NAME = "vnd.android.cursor.item/name";

	private SQLiteDatabase m_db;
	private File m_partDir;

	private static MessageStore s_last;

	/** Makes an empty store, in place of the last one, and registers it for its authorities. */
	public static MessageStore install() {
		if (s_last != null) s_last.m_db.close();
		ProviderInfo info = new ProviderInfo();
		info.authority = TextUtils.join(";", AUTHORITIES);
		s_last = Robolectric.buildContentProvider(MessageStore.class).create(info).get();
		for (String authority : AUTHORITIES) {
			ShadowContentResolver.registerProviderInternal(authority, s_last);
		}
		return s_last;
	}

	public SQLiteDatabase db() {
		return m_db;
	}

	@Override
	public boolean onCreate() {
		m_db = SQLiteDatabase.create(null);
		m_db.execSQL("create table sms(_id integer primary key autoincrement, thread_id integer,"
				+ " address text, person integer, date integer, date_sent integer default 0,"
				+ " protocol integer, read integer default 0, status integer default -1, type integer,"
				+ " subject text, body text, service_center text, locked integer default 0,"
				+ " sim_id integer default 0, seen integer default 0)");
		m_db.execSQL("create table pdu(_id integer primary key autoincrement, thread_id integer,"
				+ " date integer, date_sent integer default 0, msg_box integer, read integer default 0,"
				+ " seen integer default 0, sub text, sub_cs integer, ct_t text, m_cls text,"
				+ " m_type integer, v integer, pri integer, rr integer, d_rpt integer, m_size integer)");
		m_db.execSQL("create table addr(_id integer primary key autoincrement, msg_id integer,"
				+ " contact_id integer, address text, type integer, charset integer)");
		m_db.execSQL("create table part(_id integer primary key autoincrement, mid integer,"
				+ " seq integer default 0, ct text, name text, chset integer, cd text, fn text,"
				+ " cid text, cl text, _data text, text text)");
		m_db.execSQL("create table threads(_id integer primary key autoincrement,"
				+ " date integer default (strftime('%s','now')*1000), message_count integer default 0, recipient_ids text,"
				+ " snippet text, read integer default 1)");
		m_db.execSQL("create table canonical_addresses(_id integer primary key autoincrement, address text)");
		m_db.execSQL("create table data(_id integer primary key autoincrement, raw_contact_id integer,"
				+ " mimetype text, data1 text, data2 text, data3 text, data4 text, data5 text)");
		m_partDir = new File(getContext().getFilesDir(), "app_parts");
		m_partDir.mkdirs();
		return true;
	}

	private static String and(String base, String selection) {
		return selection == null ? base : base + " and (" + selection + ")";
	}

	private static String[] args(String first, String[] more) {
		return more == null ? new String[] { first } : DatabaseUtils.appendSelectionArgs(new String[] { first }, more);
	}

	private UnsupportedOperationException unknown(Uri uri) {
		return new UnsupportedOperationException("no such content in this store: " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> seg = uri.getPathSegments();
		String table;
		switch (uri.getAuthority()) {
		case "sms":
			if (!seg.isEmpty()) throw unknown(uri);
			table = "sms";
			break;
		case "mms":
			if (seg.isEmpty()) {
				// As on Android, the projection goes into the SQL as written.
				table = "pdu";
			} else if (seg.size() == 1 && "part".equals(seg.get(0))) {
				table = "part";
			} else if (seg.size() == 2 && "addr".equals(seg.get(1))) {
				return m_db.query("addr", projection, and("msg_id=?", selection), args(seg.get(0), selectionArgs), null, null, sortOrder);
			} else if (seg.size() == 2 && "part".equals(seg.get(1))) {
				return m_db.query("part", projection, and("mid=?", selection), args(seg.get(0), selectionArgs), null, null, sortOrder);
			} else {
				throw unknown(uri);
			}
			break;
		case "mms-sms":
			if (seg.size() != 1) throw unknown(uri);
			if ("canonical-addresses".equals(seg.get(0))) {
				table = "canonical_addresses";
			} else if ("conversations".equals(seg.get(0))) {
				table = "threads";
				if (projection == null) projection = new String[] { "_id", "date", "recipient_ids" };
			} else if ("threadID".equals(seg.get(0))) {
				MatrixCursor cs = new MatrixCursor(new String[] { "_id" });
				cs.addRow(new Object[] { threadId(uri.getQueryParameters("recipient")) });
				return cs;
			} else {
				throw unknown(uri);
			}
			break;
		default:
			if (seg.size() == 2 && "phone_lookup".equals(seg.get(0))) {
				return phoneLookup(seg.get(1), projection);
			}
			if (seg.size() != 1 || !"data".equals(seg.get(0))) throw unknown(uri);
			table = "data";
		}
		return m_db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private Cursor phoneLookup(String number, String[] projection) {
		if (projection == null) projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
		MatrixCursor res = new MatrixCursor(projection);
		Cursor phones = m_db.query("data", new String[] { "raw_contact_id", "data1" }, "mimetype=?", new String[] { PHONE }, null, null, null);
		try {
			while (phones.moveToNext()) {
				if (!PhoneNumberUtils.compare(number, phones.getString(1))) continue;
				String name = DatabaseUtils.stringForQuery(m_db,
						"select ifnull(max(data1),'') from data where raw_contact_id=? and mimetype=?",
						new String[] { phones.getString(0), NAME });
				// Columns of the projection other than the display name stay null in this stub,
				// whereas Android's phone lookup fills its other columns, such as the number.
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++) {
					if (ContactsContract.PhoneLookup.DISPLAY_NAME.equals(projection[i])) row[i] = name;
				}
				res.addRow(row);
			}
		} finally {
			phones.close();
		}
		return res;
	}

	/** The _id of the row whose column holds the value, made when there is none. */
	private long idOf(String table, String column, String value) {
		long id = DatabaseUtils.longForQuery(m_db, "select ifnull(max(_id),0) from " + table + " where " + column + "=?", new String[] { value });
		if (id > 0) return id;
		ContentValues vals = new ContentValues();
		vals.put(column, value);
		return m_db.insert(table, null, vals);
	}

	/** The thread of these recipients, made when there is none. */
	private synchronized long threadId(List<String> recipients) {
		List<Long> ids = new ArrayList<Long>();
		// Addresses match here only when their strings are equal, so +15551234 and 5551234 get
		// separate canonical rows and separate threads; Android compares phone numbers loosely
		// when it looks up canonical addresses.
		for (String r : recipients) ids.add(idOf("canonical_addresses", "address", r));
		Collections.sort(ids);
		return idOf("threads", "recipient_ids", TextUtils.join(" ", ids));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> seg = uri.getPathSegments();
		ContentValues vals = new ContentValues(values);
		switch (uri.getAuthority()) {
		case "sms":
			if (!seg.isEmpty()) throw unknown(uri);
			Long thread = vals.getAsLong("thread_id");
			if ((thread == null || thread <= 0) && vals.getAsString("address") != null) {
				vals.put("thread_id", threadId(Collections.singletonList(vals.getAsString("address"))));
			}
			// The thread row is left as it was made, so its date, snippet and message_count do not
			// follow the new message, whereas Android's database updates them as messages are
			// added.
			return ContentUris.withAppendedId(Uri.parse("content://sms"), m_db.insert("sms", null, vals));
		case "mms":
			if (seg.isEmpty()) {
				return ContentUris.withAppendedId(Uri.parse("content://mms"), m_db.insert("pdu", null, vals));
			}
			if (seg.size() == 2 && "addr".equals(seg.get(1))) {
				vals.put("msg_id", Long.parseLong(seg.get(0)));
				return ContentUris.withAppendedId(uri, m_db.insert("addr", null, vals));
			}
			if (seg.size() == 2 && "part".equals(seg.get(1))) {
				vals.put("mid", Long.parseLong(seg.get(0)));
				String ct = vals.getAsString("ct");
				// As on Android, text and SMIL parts keep their text in the row, the others a file.
				if (!"text/plain".equals(ct) && !"application/smil".equals(ct)) {
					vals.put("_data", new File(m_partDir, "PART_" + System.nanoTime()).getPath());
				}
				return ContentUris.withAppendedId(Uri.parse("content://mms/part"), m_db.insert("part", null, vals));
			}
			throw unknown(uri);
		default:
			if (!ContactsContract.AUTHORITY.equals(uri.getAuthority()) || seg.size() != 1 || !"data".equals(seg.get(0))) throw unknown(uri);
			return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, m_db.insert("data", null, vals));
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> seg = uri.getPathSegments();
		if ("sms".equals(uri.getAuthority()) && seg.size() == 2 && "conversations".equals(seg.get(0)) && "-1".equals(seg.get(1))) {
			return m_db.delete("threads", "_id not in (select thread_id from sms where thread_id is not null)"
					+ " and _id not in (select thread_id from pdu where thread_id is not null)", null);
		}
		if (!"mms".equals(uri.getAuthority()) || seg.isEmpty()) throw unknown(uri);
		String id = seg.get(0);
		if (seg.size() == 1) {
			m_db.delete("part", "mid=?", new String[] { id });
			m_db.delete("addr", "msg_id=?", new String[] { id });
			return m_db.delete("pdu", and("_id=?", selection), args(id, selectionArgs));
		}
		if ("addr".equals(seg.get(1))) return m_db.delete("addr", and("msg_id=?", selection), args(id, selectionArgs));
		if ("part".equals(seg.get(1))) return m_db.delete("part", and("mid=?", selection), args(id, selectionArgs));
		throw unknown(uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws in this stub, whereas Android's SMS and MMS providers accept
		// updates, such as marking messages read.
		throw unknown(uri);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null in this stub, whereas Android's providers return MIME types for the
		// URIs they serve.
		return null;
	}

	/** content://mms/part/<id>: the part's bytes, in the file that its _data names. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> seg = uri.getPathSegments();
		if (!"mms".equals(uri.getAuthority()) || seg.size() != 2 || !"part".equals(seg.get(0))) {
			throw new FileNotFoundException(uri.toString());
		}
		String path = DatabaseUtils.stringForQuery(m_db, "select ifnull(max(_data),'') from part where _id=?", new String[] { seg.get(1) });
		if ("".equals(path)) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}
}
