/*
 * Reads every SMS and MMS from the phone's message providers through one cursor and turns each row
 * into an Mms. The constructor builds a single union query over the MMS pdu and addr tables and
 * the SMS table. Callers then alternate next and readSMS, and finally call close. When contact
 * names are wanted, each number is looked up once and cached for the reader's lifetime. For MMS
 * rows, readSMS also queries the message parts.
 */
package com.dalmenix.smssync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class MMSReader {
	private Cursor m_cur;
	private boolean m_bPerson;
	private Context m_context;
	private HashMap<String, String> m_mapNumberContact = new HashMap<String, String>();
	
	public MMSReader(Context context, boolean bPerson){
		m_context = context;
		m_bPerson = bPerson;
	    // date_sent is selected only when both schema checks report it, because the two halves of
	    // the union must have the same number of columns.
	    boolean hasDateSent = Schema.MmsSchema.hasDateSentField(context) && Schema.SmsSchema.hasDateSentField(context);
		
        StringBuilder sb = new StringBuilder();
        // Pick mms columns from pdu table
        sb.append("p.").append("_id").append(" as ").append("_id").append(", ");
        // MMS dates are multiplied by 1000 so both halves of the union yield milliseconds.
        sb.append("p.").append("date").append(" * 1000 as ").append("date").append(", ");
        if(hasDateSent) {
        	sb.append("p.").append("date_sent").append(" * 1000 as ").append("date_sent").append(",");
        }
        // msg_box is renamed type so readSMS tests one column for both kinds; box 1 is the inbox,
        // like SMS type 1.
        sb.append("p.").append("msg_box").append(" as ").append("type").append(", ");
        sb.append("'' as ").append("body").append(", ");
        sb.append("a.").append("address").append(" as ").append("address").append(", ");
        sb.append("1 as ").append("mms").append(", ");
        sb.append("sub as ").append("subject");
        
        sb.append(" from ").append("pdu as p inner join addr as a");
        // Uses the address row of type 151 for messages outside box 1 and of type 137 for box 1. A
        // message with several such rows appears once per row.
        sb.append(" on p._id=a.msg_id and (");
        sb.append("(p.msg_box<>1 and a.type=151)");
        sb.append(" or (p.msg_box=1 and a.type=137))");
        
        sb.append(" union");
        
        // Pick sms columns from sms table
        sb.append(" select ");
        // A union matches columns by position, so this list follows the order of the MMS half
        // above.
        sb.append("_id").append(", ");
        sb.append("date").append(",");
        if(hasDateSent) {
            sb.append("date_sent").append(",");
        }
        sb.append("type").append(", ");
        sb.append("body").append(", ");
        sb.append("address").append(", ");
        sb.append("0 as ").append("mms").append(", ");
        sb.append("'' as subject ");
        sb.append("from sms");
        
        // The whole statement goes to the provider as one projection column, and the trailing '--'
        // turns any SQL text placed after it into a comment.
        sb.append("--");
		
		m_cur = context.getContentResolver().query(
				Uri.parse("content://mms/"), 
				new String[]{sb.toString()}, 
				null, 
				null, 
				null);
	}
	
	public static String queryContactByNumber(Context context, String number) {
		if (number == null || number.equalsIgnoreCase("")) {
			return "";
		}
		
		Cursor c = null;
		try {
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			
			c = context.getContentResolver()
					          .query(uri, 
					        		 new String[] { PhoneLookup.DISPLAY_NAME }, 
					        		 null,
					        		 null,
					        		 null);
			// Only the first matching contact's name is used; a failed or empty lookup yields an
			// empty string.
			return c.moveToNext() ? c.getString(0) : "";
		} 
		catch (Exception e) {
			Log.e("", "", e);
		} 
		finally {
			if (c != null) {
				c.close();
			}
		}

		return "";
	}
	
	/**
	 * read the message at the current cursor position
	 * 	<p/>call next() first to move the cursor onto a row
	 * 
	 * @return the message, or null if there is no cursor
	 */
	public Mms readSMS() {
		Mms msg = null;
		if (m_cur != null){
			msg = new Mms();
			
			msg.dateMsecs = m_cur.getLong(m_cur.getColumnIndex("date"));
			// A row with no date gets the reading time instead of 1970.
			if(msg.dateMsecs == 0){
				msg.dateMsecs = System.currentTimeMillis();
			}
			
			msg.number = m_cur.getString(m_cur.getColumnIndex("address"));
			// type 1 means received, anything else counts as sent
			msg.fSend = m_cur.getInt(m_cur.getColumnIndex("type")) != Telephony.Sms.MESSAGE_TYPE_INBOX;
			
			msg.content = m_cur.getString(m_cur.getColumnIndex("body"));
			
			if(m_bPerson){
				// Empty results are cached too, so a number with no contact is looked up only
				// once.
				if(m_mapNumberContact.containsKey(msg.number)){
					msg.person = m_mapNumberContact.get(msg.number);
				}
				else{
					msg.person = queryContactByNumber(m_context, msg.number);
					m_mapNumberContact.put(msg.number, msg.person);
				}
			}

			// read MMS data
			if(m_cur.getInt(m_cur.getColumnIndex("mms")) == 1){
				String strSubject = "";
				
				try{
					strSubject = m_cur.getString(m_cur.getColumnIndex("subject"));
					if(strSubject != null && !"".equals(strSubject)) {
						// The subject's characters are taken as raw bytes and reread as UTF-8, so
						// 'Ã©' becomes 'é'.
						strSubject = new String(strSubject.getBytes("iso-8859-1"), "utf-8");
						msg.subject = strSubject;
					}
				}
				catch(UnsupportedEncodingException ex){
				}
				
				msg.attachments = new ArrayList<Mms.Attachment>();
				
				long pduID = m_cur.getLong(m_cur.getColumnIndex("_id"));
				
				Cursor csAtta = null;
				try{
					csAtta = m_context.getContentResolver().query(
							Uri.parse(String.format("content://mms/%d/part", pduID)), 
							null, 
							null, 
							null, 
							null);
					
					while(csAtta.moveToNext()){
						Mms.Attachment atta = new Mms.Attachment();
						atta.mimeType = csAtta.getString(csAtta.getColumnIndex("ct"));
						atta.contentName = csAtta.getString(csAtta.getColumnIndex("cl"));
						atta.textData = csAtta.getString(csAtta.getColumnIndex("text"));
						atta.fileUri = Uri.parse(
								String.format("content://mms/part/%d", 
										csAtta.getLong(csAtta.getColumnIndex("_id")))
						);
						
						// Parts without a MIME type are dropped. Every other part, text included,
						// is kept as an attachment, and text parts other than vCards are also
						// appended to the body.
						if(atta.mimeType != null && !atta.mimeType.equals("")){
							if(atta.mimeType.startsWith("text/") && 
									!atta.mimeType.equalsIgnoreCase("text/vcard") && 
									!atta.mimeType.equalsIgnoreCase("text/x-vcard")){
								if(atta.textData != null && !"".equals(atta.textData)){
									if(!msg.content.equals("")){	// not the first part, add newline
										msg.content += "\n";
									}
									msg.content += atta.textData;
								}
							}
							msg.attachments.add(atta);
						}
					}
				}
				finally{
					if(csAtta != null){
						csAtta.close();
					}
				}
			}
		}
		return msg;
	}
	
	public int total(){
		// -1 tells a failed query apart from an empty result.
		return m_cur == null ? -1 : m_cur.getCount();
	}
	
	public boolean next(){
		return m_cur == null ? false : m_cur.moveToNext();
	}

	public void close(){
		if (m_cur != null){
			m_cur.close();
			m_cur = null;
		}
	}
	
}
