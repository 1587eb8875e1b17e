/*
 * Runs a sync job chosen by the data URI of its start intent. onStartCommand first puts the
 * service in the foreground with a notification that opens SyncActivity. It then reads the URI's
 * host, scheme and port, and starts one worker thread for that port. Each worker gets a Runnable
 * that calls stopSelf, so the service lives until that job ends.
 */
package com.dalmenix.smssync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.dalmenix.smssync.v2.SyncBackupThreadV2;
import com.dalmenix.smssync.v2.SyncGetDeviceInfoThread;
import com.dalmenix.smssync.v2.SyncRestoreThreadV2;
import com.dalmenix.smssync.v3.SyncBackupThreadV3;
import com.dalmenix.smssync.v3.SyncRestoreThreadV3;

public class AdbSyncService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.d("","SyncService");
		// A null intent, as on a sticky restart, or an intent without data starts nothing, and
		// START_STICKY is still returned.
		if (intent != null && intent.getData() != null) {
			String title = getString(R.string.sync_service_running);
			Notification notify = new Notification(
					R.drawable.icon, 
					title,
					System.currentTimeMillis());
			notify.setLatestEventInfo(this, 
					title, 
					title, 
					PendingIntent.getActivity(this, 0, new Intent(this,SyncActivity.class), 0));
			startForeground(1, notify);
			Uri ud = intent.getData();
			Log.i(getClass().getName(), ud.getPath());
			String opMode = ud.getHost();
			String protocol = ud.getScheme();
			int port = ud.getPort();
			Log.d(getClass().getName(), String.format("mode:%s, port:%d", opMode,port));

			Runnable onEnd = new Runnable() {
				@Override
				public void run() {
					stopSelf();
				}
			};
			if (opMode.equalsIgnoreCase("backup")) {
				SyncBackupThread td = new SyncBackupThread(this, port, ud.getPath().startsWith("/mms"));
				td.setOnEnd(onEnd);
				td.start();
			}
			else if (opMode.equalsIgnoreCase("restore")) {
				SyncRestoreThread td = new SyncRestoreThread(this, port);
				td.setOnEnd(onEnd);
				td.start();
			}
			else if (protocol.equalsIgnoreCase("device2")) {
				SyncGetDeviceInfoThread td = new SyncGetDeviceInfoThread(this, port, onEnd);
				td.start();
			}
			else if (protocol.equalsIgnoreCase("backup2")) {
				SyncBackupThreadV2 td = new SyncBackupThreadV2(this, port, onEnd, ud.getPath().startsWith("/mms"));
				td.start();
			}
			else if (protocol.equalsIgnoreCase("restore2")) {
				SyncRestoreThreadV2 td = new SyncRestoreThreadV2(this, port, onEnd);
				td.start();
			}
			else if (protocol.equalsIgnoreCase("backup3")) {
				SyncBackupThreadV3 td = new SyncBackupThreadV3(this, port, onEnd);
				td.start();
			}
			else if (protocol.equalsIgnoreCase("restore3")) {
				SyncRestoreThreadV3 td = new SyncRestoreThreadV3(this, port, onEnd);
				td.start();
			}
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
