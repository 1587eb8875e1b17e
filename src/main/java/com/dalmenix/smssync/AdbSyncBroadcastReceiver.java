/*
 * Forwards any broadcast it receives to AdbSyncService as an explicit start intent, and copies
 * over the broadcast's data URI when the intent is non-null.
 */
package com.dalmenix.smssync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdbSyncBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("", "SyncBroadcastReceiver");

		Intent itn = new Intent(context, AdbSyncService.class);
		if (intent!=null) itn.setData(intent.getData());
		context.startService(itn);
	}
}
