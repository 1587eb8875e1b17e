/*
 * Restores messages sent by the remote side over the socket into the phone's message store.
 * process first settles which app is the default SMS app and tells the peer with "$defsmsapp:". It
 * then serves "$batch:" commands until "$bye:". Each batch is a run of "$sms:" headers, each
 * followed by as many attachments as the header names; receiveAtta streams each attachment into a
 * temporary file. saveOneSms hands the message to MMSWriter and then deletes those files, and the
 * default SMS app change is reverted in a finally block whatever the outcome.
 */
package com.dalmenix.smssync.v2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalmenix.smssync.DefaultSMSAppSet;
import com.dalmenix.smssync.MMSWriter;
import com.dalmenix.smssync.Mms;
import com.dalmenix.smssync.R;
import com.galraria.base64.Base64Decoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class SyncRestoreThreadV2 extends AbsSyncThread {

	/**
	 * Writes each restored message to the database; built once per thread from the same context.
	 */
	private MMSWriter m_mmswriter;

	public SyncRestoreThreadV2(Context context, int port, Runnable onEnd) {
		super(context, port, onEnd);

		m_mmswriter = new MMSWriter(context);
	}

	private Mms.Attachment receiveAtta() throws SocketDataTransferException, RemoteException, LocalException{
		Mms.Attachment atta = new Mms.Attachment();

		// Blocks until a "$atta:" line whose rest is "mime,name": "image/jpeg,pic.jpg" gives
		// mimeType "image/jpeg" and contentName "pic.jpg", while a bare "$atta:" gives an empty
		// mimeType and the name "Unknown".
		String cmd = readFeedback("$atta:");
		String[] attaInfo = cmd.substring("$atta:".length()).split(",");

		if (attaInfo.length > 0) {
			atta.mimeType = attaInfo[0];
		}

		if (attaInfo.length > 1) {
			atta.contentName = attaInfo[1];
		}
		else {
			atta.contentName = "Unknown";
		}
		
		// A random UUID name in the app's private files dir keeps the files of several attachments
		// and messages apart.
		File attaFile = m_context.getFileStreamPath(UUID.randomUUID().toString());
		BufferedOutputStream sout = null;
		
		try {
			sout = new BufferedOutputStream(new FileOutputStream(attaFile));

			// Each line is one Base64 chunk appended to the file; a line that is just "." ends the
			// attachment and is acknowledged with "." before the file is closed.
			while(true) {
				String line = readCommand();
				if (line.equals(".")) {
					sendCommand(".", "", true);
					
					sout.flush();
					sout.close();
					
					// Setting fileUri marks success, which the finally block checks to decide
					// whether to keep the file.
					atta.fileUri = Uri.fromFile(attaFile);
	
					return atta;
				}
				
				byte[] buf = Base64Decoder.decode(line);
				sout.write(buf);
			}
		}
		catch (IOException e) {
			throw new LocalException(e.getMessage(), e);
		}
		finally {
			// Any failure, of the file, the socket or a line's decoding, closes the stream and removes
			// the partial file, so a failed attachment leaves no file behind.
			if (atta.fileUri == null) {
				if (sout != null) {
					try {
						sout.close();
					} catch (IOException e1) {
					}
				}
				
				attaFile.delete();
			}
		}
	}
	
	/**
	 * The comma-separated fields are: date in ms, send flag, Base64 number, Base64 body, optional
	 * Base64 subject, optional attachment count. A header with fewer than 4 fields, a bad or zero
	 * date, or a bad send flag is logged and skipped, after its attachments are read, and the
	 * batch goes on.
	 */
	private void saveOneSms(String smsRaw) throws LocalException, SocketDataTransferException, RemoteException {

		// split drops trailing empty strings, so "5,0,X,Y,," has 4 fields and counts as having no
		// subject and no attachments.
		String[] info = smsRaw.split(",");
		if (info.length < 4) {
			Log.w(getClass().getName(), "SMS raw format wrong, less then 4 fields, raw:" + smsRaw);

			return;
		}

		Mms sms = new Mms();
		boolean valid = true;

		try {
			sms.dateMsecs = Long.parseLong(info[0]);
			if (sms.dateMsecs == 0) {
				Log.w(getClass().getName(), "SMS 'date' field eq zero, raw:" + smsRaw);
				valid = false;
			}
		}
		catch (NumberFormatException ne) {
			Log.w(getClass().getName(), "SMS 'date' field format wrong, raw:" + smsRaw);
			valid = false;
		}

		try {
			// Only the value 1 means sent; "0", "2" or any other integer gives false.
			sms.fSend = Integer.parseInt(info[1]) == 1;
		}
		catch (NumberFormatException ne) {
			Log.w(getClass().getName(), "SMS 'send' field format wrong, raw:" + smsRaw);
			valid = false;
		}

		sms.number = Base64Decoder.decode(info[2], "utf-8");

		sms.content = Base64Decoder.decode(info[3], "utf-8");

		if (info.length >= 5) {
			sms.subject = Base64Decoder.decode(info[4], "utf-8");
		}

		int attaCount = 0;
		// A non-numeric count is treated as 0, so no attachment data is read for this message.
		if (info.length >= 6) {
			try {
				attaCount = Integer.parseInt(info[5]);
			}
			catch (NumberFormatException ne) {
				attaCount = 0;            	
			}

		}

		// Attachments are read even when the header was marked invalid, so the stream stays in
		// step with the peer.
		if (attaCount > 0) {
			sms.attachments = new ArrayList<Mms.Attachment>();

			for (int i = 0; i < attaCount; ++i) {
				try {
					sms.attachments.add(receiveAtta());
				} catch (Exception e) {
					// Files received so far are removed before rethrowing. The attachment that failed
					// removes its own file in receiveAtta.
					for (Mms.Attachment a : sms.attachments) {
						new File(a.fileUri.getPath()).delete();
					}

					throw new LocalException(e.getMessage(), e);
				} 
			}
		}

		try {
			// An invalid message is not saved, but its attachment files are still deleted in
			// finally.
			if (valid) m_mmswriter.save2db(sms);
		}
		catch (Exception e) {
			throw new LocalException(e.getMessage(), e);
		}
		finally {
			// The files are deleted whether or not save2db succeeded, since they only carry the
			// data into the writer.
			if (sms.attachments != null) {
				for (Mms.Attachment a : sms.attachments) {
					new File(a.fileUri.getPath()).delete();
				}
			}
		}
	}

	private void handleBatchCommand() throws SocketDataTransferException, RemoteException, LocalException {

		while(true) {
			// A batch ends with "$end:", acknowledged with "$batch:" before control returns to the
			// loop in process.
			String cmd = readFeedback(new String[] {"$sms:", "$end:"});
			if (cmd.startsWith("$sms:")) {
				saveOneSms(cmd.substring("$sms:".length()));
				continue;
			}

			if (cmd.startsWith("$end:")) {
				sendCommand("$batch:", "", true);

				return;
			}
		}
	}

	@Override
	protected void process() throws LocalException, RemoteException, SocketDataTransferException {

		try {
			boolean isNeedWait = false;
            // isNeedWait is true only when the feature is on and this package is not already the
            // default SMS app.
            if (DefaultSMSAppSet.isEnableDefaultSMSApp()) {
            	DefaultSMSAppSet.getFirstSMSApp(m_context);
    			
    			if (!DefaultSMSAppSet.getPKGName().equalsIgnoreCase(DefaultSMSAppSet.getCurrent(m_context))) {
    				isNeedWait = true;
    			}
            }
            
            // The peer is told "1" when a switch is needed and then answers with its own
            // "$defsmsapp:" after the change is requested.
            sendCommand("$defsmsapp:", isNeedWait ? "1" : "0", true);
            
			if (isNeedWait) {
				DefaultSMSAppSet.changeDefaultSMSApp(m_context);
			
				readFeedback("$defsmsapp:");
				
				//
				// check default sms app is changed.
				//
				boolean canContinue = false;
				// Polls every 100 ms for about 3 seconds; if this package never becomes the
				// default, restore stops with a LocalException.
				for (long tcur = System.currentTimeMillis(); System.currentTimeMillis() - tcur <= 3000L; ) {
					String currentDefaultSMSApp = DefaultSMSAppSet.getCurrent(m_context);
	    			
					if (!DefaultSMSAppSet.getPKGName().equalsIgnoreCase(currentDefaultSMSApp)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
					else {
						canContinue = true;
						break;
					}
				}

				if (!canContinue) {
					throw new LocalException(m_context.getString(R.string.fail_to_set_defualt_sms_app));
				}
			}
			
			while(true) {
				String cmd = readFeedback(new String[] {"$batch:", "$bye:"});
				if (cmd.startsWith("$batch:")) {
					handleBatchCommand();
					continue;
				}

				if (cmd.startsWith("$bye:")) {
					try {
						int delNum = m_context.getContentResolver().delete(Uri.parse("content://sms/conversations/-1"), null, null);
						Log.d(getClass().getName(), 
								String.format("execute content://sms/conversations/-1, return %d.", delNum));
					}
					catch (Exception ex) {
						Log.e(getClass().getName(), "", ex);
					}
					return;
				}
			}
		}
		finally {
			// Runs on every exit path, including exceptions from the socket or from the wait
			// above.
			DefaultSMSAppSet.revertChangeFirstSMSApp(m_context);
		}
	}
}
