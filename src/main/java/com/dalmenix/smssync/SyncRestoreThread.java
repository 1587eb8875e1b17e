/*
 * Runs one restore session: it waits up to 60 seconds for a single client on the given port, may
 * first make this app the default SMS app, then reads line commands and writes each received
 * message into the device store through MMSWriter. Control runs from run to process to
 * handleBatchCommand to saveOneSms to receiveAtta, all sharing the reader and writer of the one
 * accepted socket. A LocalException is sent back to the peer as a base64 $error: line. Every
 * outcome closes the sockets, releases the wake lock, runs the end callback and reverts the
 * default SMS app change.
 */
package com.dalmenix.smssync;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.dalmenix.smssync.Mms.Attachment;
import com.dalmenix.smssync.SyncUtil.LocalException;
import com.dalmenix.smssync.SyncUtil.RemoteException;
import com.dalmenix.smssync.SyncUtil.SocketDataTransferException;
import com.galraria.base64.Base64Decoder;
import com.galraria.base64.Base64Encoder;
import com.galraria.ui.ScreenWaker;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.UUID;

public class SyncRestoreThread extends Thread {

	/**
	 * Runs once from run()'s finally block, after the sockets close and the wake lock is released,
	 * whether the session succeeded or failed.
	 */
	private Runnable m_onEnd;
	private int m_port;
	/**
	 * Opened in process() and closed in run()'s finally block; it stays null if process never got
	 * that far.
	 */
	private ServerSocket m_ssock;
	/**
	 * The single accepted client; a non-null value also makes any later call to run() return at
	 * once.
	 */
	private Socket m_csock;
	/**
	 * Both streams wrap the client socket; readCommand turns an $error: line from the peer into
	 * RemoteException.
	 */
	private BufferedReader m_sin;
	private BufferedWriter m_sout;
	private Context			m_context;
	
	
	/**
	 * Checks for duplicates and writes records into the message store.
	 */
	private MMSWriter       m_mmswriter;
	
	/**
	 * A partial wake lock held for the whole session so the CPU keeps running while data arrives.
	 */
	private ScreenWaker     m_waker;
	
	public SyncRestoreThread(Context context, int port) {
		m_context = context;
		m_port = port;
		m_mmswriter = new MMSWriter(context);
	}

	public void setOnEnd(Runnable onEnd) {
		m_onEnd = onEnd;
	}

	/**
	 * Reads one attachment: a "$atta:mime,name" header, then base64 lines appended to a new
	 * private file, up to a "." line that is acknowledged with ".". For example,
	 * "$atta:image/png,a.png" gives mimeType image/png and name a.png, while "$atta:image/png"
	 * gives the name "Unknown".
	 */
	private Attachment receiveAtta() 
			throws SocketDataTransferException, RemoteException, LocalException {
		Attachment atta = new Attachment();

		String cmd = SyncUtil.readCommand(m_sin);
		if(!cmd.startsWith(SyncUtil.CMD_ATTA)) throw new LocalException("must follow $atta: command.");
		String[] attaInfo = cmd.substring(SyncUtil.CMD_ATTA.length()).split(",");
		if(attaInfo.length>0) atta.mimeType = attaInfo[0];
		if(attaInfo.length>1) atta.contentName = attaInfo[1];
		else atta.contentName = "Unknown";
		
		// The random UUID name keeps the attachments of one message from overwriting each other in
		// the app's private files directory.
		File attaFile = m_context.getFileStreamPath(UUID.randomUUID().toString());
		BufferedOutputStream sout = null;
		
		try {
			sout = new BufferedOutputStream(new FileOutputStream(attaFile));
			
			while(true) {
				String line = SyncUtil.readCommand(m_sin);
				if(line.equals(".")) break;
				
				byte[] buf = Base64Decoder.decode(line);
				sout.write(buf);
			}
			
			SyncUtil.sendCommand(m_sout, ".", "", true);
			
			sout.flush();
			sout.close();
			
			// fileUri is set only after a full write and close, and the finally block keeps the
			// file only when it is set.
			atta.fileUri = Uri.fromFile(attaFile);
			return atta;
		} catch (IOException e) {
			throw new LocalException(e.getMessage(), e);
		} finally {
			// a failure of the file, the socket or a line's decoding leaves no partial file behind
			if(null == atta.fileUri) {
				if(sout!=null) try { sout.close(); } catch (IOException e1) {}
				attaFile.delete();
			}
		}
	}
	
	/**
	 * Parses "date,send,number,content[,subject[,count]]", where number, content and subject are
	 * base64 UTF-8. A line with fewer than 4 fields is logged and dropped with no reply. When
	 * count is above zero the peer gets "0" to skip the attachments or "1" to send them. For
	 * example, a sixth field of "2" followed by the reply "1" means two receiveAtta calls.
	 */
	private void saveOneSms(String smsRaw) 
			throws LocalException, SocketDataTransferException, RemoteException {
		// Three states: -1 not yet checked, 0 new, 1 duplicate or invalid. The plain check further
		// down runs only when the attachment path left it at -1.
		int exist = -1;
		String[] info = smsRaw.split(",");
		if(info.length<4) {
			Log.w(getClass().getName(), "SMS raw format wrong, less then 4 fields, raw:" + smsRaw);
			return;
		}
		
		// a record with a bad or zero date or a bad send flag is skipped, its attachments refused
		boolean valid = true;
		Mms sms = new Mms();
		try { sms.dateMsecs = Long.parseLong(info[0]); } 
		catch (NumberFormatException e) {
			Log.w(getClass().getName(), "SMS 'date' field format wrong, raw:" + smsRaw);
			valid = false;
		}
		
		if(valid && 0 == sms.dateMsecs) { 
			Log.w(getClass().getName(), "SMS 'date' field eq zero, raw:" + smsRaw);
			valid = false;
		}
		
		// Only the value 1 means sent; any other integer gives false.
		try { sms.fSend = 1 == Integer.parseInt(info[1]); }
		catch (NumberFormatException e) {
			Log.w(getClass().getName(), "SMS 'send' field format wrong, raw:" + smsRaw);
			valid = false;
		}
		
		sms.number = Base64Decoder.decode(info[2], "utf-8");
		sms.content = Base64Decoder.decode(info[3], "utf-8");
		if(info.length>=5) sms.subject = Base64Decoder.decode(info[4], "utf-8");
		
		int attaCount = 0;
		// A missing or non-numeric count means 0, so the record takes the plain path.
		if(info.length>=6) try { attaCount = Integer.parseInt(info[5]);	} catch (NumberFormatException e) {}
		
		
		if(attaCount > 0) {
			try {
				// An invalid record counts as existing, so its attachments are refused rather than
				// received.
				exist = (!valid || m_mmswriter.existMMS(sms))?1:0;
			} catch (Exception e) {
				throw new LocalException(e.getMessage(), e);
			} finally {
				if(sms.attachments!=null)
					for(Attachment a : sms.attachments) {
						new File(a.fileUri.getPath()).delete();
					}
			}
			
			// After "0" the peer sends no attachment blocks; after "1" it must send exactly count
			// blocks.
			if(1 == exist) SyncUtil.sendCommand(m_sout, "0", "", true);
			else {
				SyncUtil.sendCommand(m_sout, "1", "", true);
			
				sms.attachments = new ArrayList<Mms.Attachment>();
				for(int i=0; i<attaCount; i++) {
					try {
						sms.attachments.add(this.receiveAtta());
					} catch (Exception e) {
						// Files received so far are deleted before the error ends the session as a
						// LocalException.
						for(Attachment a : sms.attachments) {
							new File(a.fileUri.getPath()).delete();
						}
						throw new LocalException(e.getMessage(), e);
					}
				}
			}
		}
		
		try {
			// Invalid records also count as existing, so they are never saved.
			if(-1 == exist) exist = (!valid || m_mmswriter.exist(sms))?1:0;
			if(1 != exist) {
				m_mmswriter.save2db(sms);
			}
		} catch (Exception e) {
			throw new LocalException(e.getMessage(), e);
		} finally {
			// Attachment files are temporary and are deleted after save2db, whether or not it
			// succeeded.
			if(sms.attachments!=null)
				for(Attachment a : sms.attachments) {
					new File(a.fileUri.getPath()).delete();
				}
		}
	}
	
	/**
	 * Takes $sms: lines until $end:, then answers $batch: to acknowledge the batch; any other line
	 * is ignored.
	 */
	private void handleBatchCommand() throws SocketDataTransferException, RemoteException, LocalException {
		while(true) {
			String cmd = SyncUtil.readCommand(m_sin);
			if(cmd.startsWith(SyncUtil.CMD_SMS)) {
				saveOneSms(cmd.substring(SyncUtil.CMD_SMS.length()));
			} else if(cmd.startsWith(SyncUtil.CMD_END)) {
				  SyncUtil.sendCommand(m_sout, SyncUtil.CMD_BATCH, "", true);
				  break;
			}
		}
	}
	
	private void process() throws SocketDataTransferException, RemoteException, LocalException {
		try {
			m_ssock = new ServerSocket(m_port);
			// accept waits at most 60 s; a timeout surfaces as SocketDataTransferException.
			m_ssock.setSoTimeout(60000);
			
			m_csock = m_ssock.accept();
			// Zero turns off the read timeout, so the session may wait without limit for the
			// peer's next line.
			m_csock.setSoTimeout(0);
			
			m_sin  = new BufferedReader(new InputStreamReader(m_csock.getInputStream()));
			m_sout = new BufferedWriter(new OutputStreamWriter(m_csock.getOutputStream()));	
		} catch (IOException e) { throw new SocketDataTransferException(e); }
		// When the feature is on and this app is not the current default, the peer is told
		// $defsmsapp:1. The change is then requested and, after the peer's $defsmsapp: reply, the
		// default is polled every 100 ms for up to 3 s. If it never matches, the session ends with
		// a localized error.
		boolean isNeedWait = false;
		if(DefaultSMSAppSet.isEnableDefaultSMSApp() )
		{
			DefaultSMSAppSet.getFirstSMSApp(m_context);
			if(!DefaultSMSAppSet.getPKGName().equalsIgnoreCase(DefaultSMSAppSet.getCurrent(m_context))) {
				isNeedWait = true;
			}
		}
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_DEFSMSAPP, isNeedWait?"1":"0", true);
		if(isNeedWait)
		{
			DefaultSMSAppSet.changeDefaultSMSApp(m_context);
			String line = SyncUtil.readCommand(m_sin);
			if(!line.startsWith(SyncUtil.CMD_DEFSMSAPP))
				throw new LocalException("invalid feedback, must " + SyncUtil.CMD_DEFSMSAPP);
			long tcur = System.currentTimeMillis();
			boolean canContinue = false;
			while(System.currentTimeMillis()-tcur<=3000) {				
				String currentDefaultSMSApp = 
						DefaultSMSAppSet.getCurrent(m_context); 
				if(!DefaultSMSAppSet.getPKGName().equalsIgnoreCase(currentDefaultSMSApp)) {
					try { sleep(100);  } catch (InterruptedException e) {}
				} else {
					canContinue = true;
					break;
				}
			}
			if(!canContinue){
				throw new LocalException(m_context.getString(R.string.fail_to_set_defualt_sms_app));
			} 
		}
		// $batch: starts a batch and $bye: ends the session; any other command is ignored.
		while(true) {
			String command = SyncUtil.readCommand(m_sin);
			
			if(command.startsWith(SyncUtil.CMD_BATCH)) {
				handleBatchCommand();
			} else if(command.startsWith(SyncUtil.CMD_BYE)) {
				/**
				 * To update the threads database on the device
				 */
				try {
					int delNum = m_context.getContentResolver().delete(
							Uri.parse("content://sms/conversations/-1"), null, null);
					Log.d(getClass().getName(), String.format("execute content://sms/conversations/-1, return %d.", delNum));
				} catch (Exception e) {
					Log.e(getClass().getName(), "", e);
				}
				return;
			}
		}
	}

	@Override
	public void run() {
		super.run();
		
		if(null != m_csock) return;
		
		try {
			// The wake lock is taken before any socket work and released in finally.
			m_waker = ScreenWaker.LockWake(m_context, getClass().getName(), PowerManager.PARTIAL_WAKE_LOCK);
			process();
		} catch (SocketDataTransferException e) {
			Log.e(getClass().getName(), "", e);
		} catch (RemoteException e) {
			Log.e(getClass().getName(), "", e);
		} catch (LocalException e) {
			Log.e(getClass().getName(), "", e);
			// Only local errors are reported to the peer; a RemoteException came from the peer,
			// and a socket error means the link can no longer be used.
			try { SyncUtil.sendCommand(m_sout, 
					SyncUtil.CMD_ERROR, 
					Base64Encoder.encode(e.getMessage(), "utf-8"), 
					true); } catch (SocketDataTransferException e1) { Log.e(getClass().getName(), "", e1); }
		} catch (Exception e) { Log.e(getClass().getName(),"",e); } 
		finally {
			if(null!=m_ssock) try { m_ssock.close(); } catch (IOException e) {}
			if(null!=m_csock) try { m_csock.close(); } catch (IOException e) {}

			if(null!=m_waker) m_waker.release();
			if(null!=m_onEnd) m_onEnd.run();
			// Runs on every exit, including when no change was made.
			DefaultSMSAppSet.revertChangeFirstSMSApp(m_context);
		}
	}
}
