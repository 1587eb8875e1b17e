/*
 * A foreground service that runs one local backup or restore per start request on its own thread.
 * The intent's isBackup extra chooses which one, and its path extra names the file. A notification
 * keeps the service in the foreground while the thread works. Destroying the service interrupts
 * the thread and waits for it to end.
 */
package com.dalmenix.smssync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

public class LocalTransferService extends Service {

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			// A missing isBackup extra means backup.
			boolean fBackup = intent.getBooleanExtra("isBackup", true);
			String fileName = intent.getStringExtra("path");
			File file = new File(fileName);
			
			String title = 
					getString(fBackup ? 
							R.string.title_backuping : 
							R.string.title_restoring);
			
			Notification notification = new Notification(
					R.drawable.icon, title, 
					System.currentTimeMillis());  
	
			Intent i = new Intent(this, SMSSync.class);
			PendingIntent pitn = PendingIntent.getActivity(this, 0, i, 
					0);  
			
			
			notification.setLatestEventInfo(this, title, 
					  getString(R.string.local_notification_operation_desc), pitn);
			
			
			startForeground(LOCAL_NOTIFICATION_ID, notification);
	
			m_curThread = 
					(fBackup ? new LocalBackupThread(this, file) : new LocalRestoreThread(this, file));
			
			m_curThread.start();
		}
		
		// A sticky restart can deliver a null intent, and then no thread is started.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// no worker thread exists when the service was started without an intent
		if(m_curThread != null){
			m_curThread.interrupt();
			
			try {
				m_curThread.join();
			} catch (InterruptedException ex) {
			}
		}

		super.onDestroy();
	}
	
	private Thread m_curThread;
	private static final int LOCAL_NOTIFICATION_ID = 2;
}
