/*
 * Keeps a local SQLite file of messages and phone-to-name pairs for backup and restore. For a
 * backup, create copies the bundled empty template to the path, then open, beginTransaction,
 * saveSMS and savePhone, commitTransaction and close run in that order. For a restore, open and
 * beginQuery come first, and each nextSMS that returns true makes the next row available through
 * currentSMS. All methods share one database handle and one cursor, and close releases both.
 */
package com.dalmenix.smssync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalDB {
	/**
	 * Builds the key stored in the suffix columns. Text with any ASCII letter is returned as is.
	 * Otherwise non-digits are stripped and only the last nine digits are kept, so '+1 (555)
	 * 010-2345' becomes '15550102345' and then '550102345'. Numbers with and without a country
	 * prefix therefore share a key.
	 */
	public static String numberSuffix(String p){
		Pattern regx = Pattern.compile("[a-z]|[A-Z]");
		Matcher mc = regx.matcher(p);
		if(!mc.find()){
			p = p.replaceAll("[^0-9]","");
			
			final int maxlen = 9;
			if(p.length() > maxlen){
				p = p.substring(p.length() - maxlen);
			}
			
			return p;
		}
		else{
			return p;
		}
	}
	
	public LocalDB(Context context, String dbPath){
		m_context = context;
		m_path = dbPath;
	}
	
	public Mms currentSMS(){
		return m_cursms;
	}
	
	public void close(){
		if(m_cursor != null){
			m_cursor.close();
		}
		
		if(m_db != null){
			m_db.close();
		}
	}
	
	/**
	 * Copies the raw resource byte for byte to the path in 8 KB chunks, overwriting any file
	 * already there; open must follow before the file can be used.
	 */
	public void create() throws IOException, LocalDBException {
		BufferedInputStream is = null;
		BufferedOutputStream os = null;
		
		try{
			is = new BufferedInputStream(
					m_context.getResources().openRawResource(R.raw.empty_sms));
			os = new BufferedOutputStream(new FileOutputStream(m_path));
		
			byte[] buffer = new byte[8192];
			int count = 0;
		
			for(;;){
				count = is.read(buffer);
				if(-1 == count){
					break;
				}
				
				os.write(buffer, 0, count);
			}
			
			os.flush();
		}
		catch(SQLiteException ex){
			throw new LocalDBException(ex.getMessage(), ex);
		}
		finally{
			if(is != null){
				is.close();
			}
			
			if(os != null){
				os.close();
			}
			
			if(m_cursor != null){
				m_cursor.close();
			}
		}
	}
	
	public void open() throws LocalDBException {
		try{
			m_db = SQLiteDatabase.openDatabase(m_path, null, 0);
		}
		catch(SQLiteException ex){
			throw new LocalDBException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Closes any cursor left from an earlier query before replacing it, and returns 0 if no cursor
	 * came back.
	 */
	public int beginQuery() throws LocalDBException{
		try{
			if(m_cursor != null){
				m_cursor.close();
			}
			
			m_cursor = m_db.rawQuery("select *,pdu_id from sms", null);
			return (m_cursor == null ? 0 :m_cursor.getCount());
		}
		catch(SQLiteException ex){
			throw new LocalDBException(ex.getMessage(), ex);
		}
	}
	
	public boolean nextSMS(){
		if(m_cursor != null && m_cursor.moveToNext()){
			// A new object is made for each row, so an Mms returned earlier by currentSMS is not
			// changed by later moves.
			m_cursms = new Mms();
			
			// saveSMS stores whole seconds, so 1,700,000,123,456 ms is saved as 1,700,000,123 and
			// read back as 1,700,000,123,000; the milliseconds are lost.
			m_cursms.dateMsecs = 
					m_cursor.getLong(m_cursor.getColumnIndexOrThrow("date")) * 1000;
			m_cursms.fSend = 
					m_cursor.getInt(m_cursor.getColumnIndexOrThrow("is_send")) == 1;
			m_cursms.number = 
					m_cursor.getString(m_cursor.getColumnIndexOrThrow("address"));
			m_cursms.person = 
					m_cursor.getString(m_cursor.getColumnIndexOrThrow("person"));
			m_cursms.content = 
					m_cursor.getString(m_cursor.getColumnIndexOrThrow("body"));
			
			return true;
		}
		else{
			return false;
		}
	}

	public void beginTransaction() throws LocalDBException{
		try {
			m_db.beginTransaction();
		} catch (SQLiteException e) {
			throw new LocalDBException(e.getMessage(), e);
		}
	}
	
	public void commitTransaction() throws LocalDBException{
		try {
			// Without this mark, endTransaction would roll back every insert made since
			// beginTransaction.
			m_db.setTransactionSuccessful();
			m_db.endTransaction();
		} catch (SQLiteException e) {
			throw new LocalDBException(e.getMessage(), e);
		}
	}
	
	public void saveSMS(Mms sms, long pduID) throws LocalDBException{
		try{
			Object[] params = new Object[]{
					sms.number,
					sms.person,
					sms.dateMsecs / 1000,
					sms.fSend,
					sms.content,
					numberSuffix(sms.number),
					pduID
		        };
	
			m_db.execSQL(
					"insert into sms(address,person,date,is_send,body,suffix,pdu_id) values (?, ?, ?, ?, ?, ?, ?)",
					params);
			
		}
		catch(SQLiteException ex){
			throw new LocalDBException(ex.getMessage(), ex);
		}
	}
	
	public void savePhone(String number, String person) throws LocalDBException{
		try{
			Object[] params = new Object[]{
					number,
					person,
					numberSuffix(number)
		        };
	
			// If ctphone has a unique key, a clashing row is replaced instead of raising an error,
			// so repeated numbers do not stop the batch.
			m_db.execSQL(
					"replace into ctphone(phone,name,suffix) values (?, ?, ?)",
					params);
		}
		catch(SQLiteException ex){
			throw new LocalDBException(ex.getMessage(), ex);
		}
	}
	
	private SQLiteDatabase m_db;
	private Cursor m_cursor;
	private Mms m_cursms;
	private Context m_context;
	private String m_path;
	
	public class LocalDBException extends Exception{
		public LocalDBException(String msg, Throwable cause) {
			super(msg, cause);
		}
		
		private static final long serialVersionUID = -2742936648597235286L;
	}
}
