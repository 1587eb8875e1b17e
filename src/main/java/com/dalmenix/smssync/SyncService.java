/*
 * A foreground service that listens on a fixed TCP port and reads one URI-style command line from
 * each connection. The scheme picks a worker thread (backup, restore or device info, in protocol
 * versions 1 to 3) and the URI port gives the port that worker listens on. onCreate posts the
 * notification and starts ListenThread. ListenThread hands each accepted connection to a
 * ClientThread, which starts the worker, waits up to 10 s and replies "1" or "0". onDestroy
 * interrupts and closes the listener, and the listener ending stops the service.
 */
package com.dalmenix.smssync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.dalmenix.smssync.v2.SyncBackupThreadV2;
import com.dalmenix.smssync.v2.SyncGetDeviceInfoThread;
import com.dalmenix.smssync.v2.SyncRestoreThreadV2;
import com.dalmenix.smssync.v3.SyncBackupThreadV3;
import com.dalmenix.smssync.v3.SyncRestoreThreadV3;
import com.galraria.base64.Base64Encoder;
import com.galraria.ui.ScreenWaker;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SyncService extends Service {
	private static final int		LISTEN_PORT		= 44441;	
	
	private ListenThread m_tdListen;
	
	public SyncService() {
		super();
		
		// Created here but started only in onCreate.
		m_tdListen = new ListenThread();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		String title = getString(R.string.sync_service_running);
 
		Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
		notification.setLatestEventInfo(
				this, 
				title, 
				title, 
				PendingIntent.getActivity(this, 0, new Intent(this, SyncActivity.class), 0));
		
		// Posting the notification with id 1 runs the service in the foreground while it listens.
		this.startForeground(1, notification);
		
		m_tdListen.start();
	}

	@Override
	public void onDestroy() {
		m_tdListen.close();
		super.onDestroy();
	}

	/**
	 * Handles one control connection; the 15 s read timeout set by ListenThread bounds the wait
	 * for the command line.
	 */
	private class ClientThread extends Thread {
		private Socket m_csock;

		public ClientThread(Socket csock) {
			m_csock = csock;
		}

		@Override
		public void run() {
			
			
			try {
				BufferedReader sin = new BufferedReader(
						new InputStreamReader(m_csock.getInputStream()));

				String line = sin.readLine();
				if(null == line) throw new EOFException("no command");
				Uri cmd = Uri.parse(line);
				
				Log.d(getClass().getName(), cmd.toString());
				
				String protocol = cmd.getScheme();
				
				Thread td = null;
				
				OutputStream sout;
				sout = m_csock.getOutputStream();
				
				// hello answers with the PseudoID, then waits 5 s before the trailing "0" and the
				// close.
				if("hello".equals(protocol)) {
					sout.write(String.format("hello:%s\n",SyncUtil.PseudoID()).getBytes());
					sout.flush();
					
					try { sleep(5000); } catch (InterruptedException e) {}
				} else if("backup".equals(protocol)) {
					td = new SyncBackupThread(SyncService.this, cmd.getPort(), cmd.getPath().startsWith("/mms"));
				} else if("restore".equals(protocol)) {
					td = new SyncRestoreThread(SyncService.this, cmd.getPort());
				} else if("device2".equals(protocol)) {
					td = new SyncGetDeviceInfoThread(SyncService.this, cmd.getPort(), null);
				} else if("backup2".equals(protocol)) {
					td = new SyncBackupThreadV2(SyncService.this, cmd.getPort(), null, cmd.getPath().startsWith("/mms"));
				} else if("restore2".equals(protocol)) {
					td = new SyncRestoreThreadV2(SyncService.this, cmd.getPort(), null);
				} else if("backup3".equals(protocol)) {
					td = new SyncBackupThreadV3(SyncService.this, cmd.getPort(), null);
				} else if("restore3".equals(protocol)) {
					td = new SyncRestoreThreadV3(SyncService.this, cmd.getPort(), null);
				} else {
					// An unknown scheme gets "0:" plus a base64 message, followed by the plain "0"
					// line below.
					sout.write(String.format("0:%s\n",
							Base64Encoder.encode(String.format("Unknown command:%s", cmd.toString()), "utf-8")).getBytes());
					sout.flush();
				}
				
				if(null!=td) {
					td.start();
					// Waits up to 10 s, less if td is notified, before sending "1", giving the
					// worker time to open its listening socket before the client is told to
					// connect.
					synchronized(td) { try { td.wait(10000); } catch (InterruptedException e) {} }
					sout.write("1\n".getBytes());
					sout.flush();
				} else {
					sout.write("0\n".getBytes());
					sout.flush();
				}
			} catch (IOException e1) {
				Log.e(SyncService.class.getName(),"",e1);
			}
			
			// Runs after success or an I/O failure; the worker keeps its own socket.
			try { m_csock.close(); } catch (IOException e) {}
		}
	}

	private class ListenThread extends Thread {
		private ServerSocket m_ssock;


		private void process() {
			try {
				m_ssock = new ServerSocket(LISTEN_PORT);
				// Zero makes accept block indefinitely; close() unblocks it by closing the socket.
				m_ssock.setSoTimeout(0);
			} catch (IOException e) {
				Log.e(SyncService.class.getName(),"",e);
				// A bind failure is reported and the thread ends, which stops the service through
				// run's finally block.
				SyncActivity.notify_finish(SyncService.this, e.getMessage());
				return;
			}
			while(!this.isInterrupted()) {
				Socket csock = null;
				try {
					csock = m_ssock.accept();
					csock.setSoTimeout(15000);
				} catch (IOException e) {
					Log.w(SyncService.class.getName(),"",e); 
					continue;
				}

				new ClientThread(csock).start();
			}
			
			
			SyncActivity.notify_finish(SyncService.this, null);
		}

		@Override
		public void run() {
			ScreenWaker waker= ScreenWaker.LockWake(
					SyncService.this, 
					getClass().getName(), 
					PowerManager.PARTIAL_WAKE_LOCK);
			try {
				process();
			} finally {			
				waker.release();
				
				// The service stops whenever the listener ends, whether from a bind failure or
				// from close().
				SyncService.this.stopSelf();
			}
		}

		/**
		 * Interrupts first so the loop sees the flag when closing the socket makes accept fail.
		 */
		public void close() {
			this.interrupt();
			
		    try {
				if(m_ssock!=null) m_ssock.close();
			} catch (Exception e1) {}			
		}
	}
}
