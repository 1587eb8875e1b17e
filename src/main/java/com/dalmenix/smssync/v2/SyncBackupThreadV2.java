/*
 * Backs up every message that MMSReader yields to the connected peer. process() sends "$count:"
 * with the reader's total, then batches of up to 100 messages until the reader runs out, then
 * "$bye:", and waits for the peer's "$bye:". Each batch is "$batch:", one "$sms:" line per message
 * and "$end:", and the peer must answer "$batch:". When MMS is enabled, a message with attachments
 * pauses for the peer's answer, and only "1" makes each attachment be sent as
 * "$atta:<mime>,<name>", Base64 lines ended by "." and the peer's "." acknowledgement. The reader
 * is closed on every exit.
 */
package com.dalmenix.smssync.v2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalmenix.smssync.MMSReader;
import com.dalmenix.smssync.Mms;
import com.galraria.base64.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.IOException;

public class SyncBackupThreadV2 extends AbsSyncThread  {

	public SyncBackupThreadV2(Context context, int port, Runnable onEnd, boolean enableMMS) {
		super(context, port, onEnd);
		m_enableMMS = enableMMS;
	}
		
	/**
	 * Builds the comma-separated "$sms:" parameter: time in ms, 1 for sent or 0 otherwise, Base64
	 * number, person, content and subject, then the attachment count, with 0 when the list is
	 * null.
	 */
	public static String draftSMSContentLine(Mms sms) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(sms.dateMsecs))
		.append(",")
		.append(sms.fSend ? 1 : 0)
		.append(",")
		.append(Base64Encoder.encode(sms.number, "utf-8"))
		.append(",")
		.append(Base64Encoder.encode(sms.person, "utf-8"))
		.append(",")
		.append(Base64Encoder.encode(sms.content, "utf-8"))
		.append(",")
		.append(Base64Encoder.encode(sms.subject, "utf-8"))
		.append(",")
		.append((sms.attachments != null) ? sms.attachments.size() : 0);
		
		return sb.toString();
	}
	
	private MMSReader m_smsReader;
	private boolean m_enableMMS;
	
	/**
	 * Sends the file in 8192-byte reads, each Base64-encoded on its own line (a full read gives
	 * 10924 characters), and then a flushed "." line. A read error partway through throws
	 * LocalException before the "." is sent.
	 */
	private void sendAttaFileContent(Mms.Attachment atta) throws SocketDataTransferException, RemoteException, LocalException {
		Log.i(getClass().getName(), String.format(
				"Read Attachment(contet-name:%s, file-url:%s)", 
				atta.contentName, atta.fileUri.toString()));

		BufferedInputStream attaSin = null;
		try {
			attaSin = new BufferedInputStream(m_context.getContentResolver().openInputStream(atta.fileUri));
			byte[] buf = new byte[8192];
			
			int rlen = -1; String bufBase64 = "";
			for(;;) {
				try {
					rlen = attaSin.read(buf);
				}catch(IOException ex) {
					Log.e(getClass().getName(), String.format(
							"Read Attachment(contet-name:%s, file-url:%s) error.", 
							atta.contentName, atta.fileUri.toString()), ex);
					throw new LocalException(ex.getMessage(), ex);
				}
					
				if(rlen < 0) break;
				if(rlen == 0) continue;
				bufBase64 = Base64Encoder.encode(buf, 0, rlen);
				sendContentLine(bufBase64, false);
			}
			sendContentLine(".", true);
		} catch (IOException ex) {
			// attachment could not be opened: it is sent empty, with its end line
			sendContentLine(".", true);
		} finally {
			if(attaSin != null) try { attaSin.close(); } catch (IOException e) { }
		}
	}
	
	/**
	 * Returns true only when max messages were sent and the last next() succeeded. With exactly
	 * 200 messages, batches one and two send 100 each and return true, and batch three finds
	 * nothing, so it sends an empty batch and returns false.
	 */
	private boolean sendBatchSMS(int max) throws SocketDataTransferException, RemoteException, LocalException {
		sendCommand(CMD_BATCH, "", true);
		
		final String NEXT = ".";
		boolean canContinue = false;
		for(int n = 0; n < max; n++) {
			canContinue = m_smsReader.next();
			if(!canContinue) break;
			final Mms sms = m_smsReader.readSMS();
			sendCommand(CMD_SMS, draftSMSContentLine(sms), false);
			
			if(m_enableMMS && sms.attachments != null && sms.attachments.size() > 0) {
				boolean needSendAttas = false;
				try { 
					// The "$sms:" line must reach the peer before waiting for its answer, or both
					// sides would wait forever.
					m_sout.flush();
					//wait for answer (whether the pc would read the attachments of this sms)
					needSendAttas = ( 1 == Integer.parseInt(readCommand()) );
				} 
				catch (NumberFormatException e) { needSendAttas = false; } 
				catch (IOException e) { throw new SocketDataTransferException(e); }
					
				// Any answer other than 1, including text that is not a number, skips this
				// message's attachments.
				if(!needSendAttas) continue;
				
				for(Mms.Attachment atta : sms.attachments) {
					// send atta content
					sendCommand(CMD_ATTA, String.format("%s,%s", atta.mimeType, 
							(atta.contentName != null && !atta.contentName.equals("")) ? atta.contentName : "Unknown"), true);
					// An attachment with no MIME type or no file URI is sent as its "$atta:" line
					// followed only by the end line.
					if(atta.mimeType == null || atta.mimeType.equals("") 
						|| atta.fileUri == null || atta.fileUri.equals(Uri.EMPTY)) {
						sendContentLine(NEXT, true);
					} else if("application/smil".equalsIgnoreCase(atta.mimeType)
							|| atta.mimeType.startsWith("text/")) { // atta is smil or text
						// vCards are sent from their file; other text and SMIL parts send their
						// in-memory text as a single Base64 line when it is non-empty.
						if("text/vcard".equalsIgnoreCase(atta.mimeType)
							|| "text/x-vcard".equalsIgnoreCase(atta.mimeType)) {
							// send the vcard file
							sendAttaFileContent(atta);
						} else {
							// write text data inline
							if(atta.textData != null && !atta.textData.equals("")) 
								sendContentLine(Base64Encoder.encode(atta.textData, "utf-8"), false);
							sendContentLine(NEXT, true);
						}
					} else { // other attachments: send the file content
						sendAttaFileContent(atta);
					}
					
					// Each attachment must be acknowledged with "." before the next one is sent.
					readFeedback(NEXT);
				} // end for
			} // end if
		} // end for
		
		sendCommand(CMD_END, "", true);
		// The peer echoes "$batch:" to confirm the whole batch before the next batch or "$bye:".
		readFeedback(CMD_BATCH);

		return canContinue;
	}
	
	@Override
	protected void process() throws LocalException,	RemoteException, SocketDataTransferException {
		try {
			m_smsReader = new MMSReader(m_context, true);

			// The total lets the peer size its progress before the batches begin.
			sendCommand(CMD_COUNT, String.valueOf(m_smsReader.total()), true);
			
			while(sendBatchSMS(100));
			
			sendCommand(CMD_BYE, "", true);
			readFeedback(CMD_BYE);
		} finally {
			if(m_smsReader != null) m_smsReader.close();
		}
	}
}
