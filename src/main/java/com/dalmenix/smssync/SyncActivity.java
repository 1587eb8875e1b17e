/*
 * Shows the device's Wi-Fi IPv4 address, starts SyncService and closes itself when a finish
 * broadcast arrives. notify_finish is the static entry other code calls to send that broadcast
 * with an optional error text. The receiver registered in onCreate shows a non-empty error in a
 * message box and then finishes the activity. The stop button only stops the service.
 */
package com.dalmenix.smssync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galraria.ui.MessageBox;

public class SyncActivity extends Activity
{
	/**
	 * Built from the class name and used by both notify_finish and the receiver's filter, so
	 * sender and receiver always match.
	 */
	private static final String NOTIFICATION_FINISH = SyncActivity.class.getName() + ".NOTIFICATION_FINISH";
	
	private TextView m_lbWifiInfo;
	
	public static void notify_finish(Context context, String error)
	{
		Intent intent = new Intent(NOTIFICATION_FINISH);
		intent.putExtra("error", error);
		
		context.sendBroadcast(intent);
	}
	
	private BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
	         // A null or empty error means a normal finish: no message box, only finish.
	         String err = intent.getStringExtra("error");
	         if (err != null && !"".equals(err))
	         {
	        	MessageBox.exception(SyncActivity.this, 
	        			  getString(R.string.app_name), 
	        			  String.format(getString(R.string.tips_error_occur_s), err));
	         }
	         
	         SyncActivity.this.finish();
        }
    };
	
	private String getWifiInfo()
	{
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		if (ipAddress != 0)
		{
			String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
			
	        return String.format(getString(R.string.lb_sync_wifi_info_s), ip);
		}
		else
		{
			return getString(R.string.lb_sync_no_wifi_info);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.view_sync);
        m_lbWifiInfo = (TextView)findViewById(R.id.lbWifiInfo);
        m_lbWifiInfo.setText(getWifiInfo());
        
        // Registered before the service starts, so a finish broadcast sent soon after is not
        // missed.
        registerReceiver(m_receiver, new IntentFilter(NOTIFICATION_FINISH));
        
        startService(new Intent(this, SyncService.class));
        findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				stopService(new Intent(SyncActivity.this, SyncService.class));
			}
        });
    }
    
    @Override
	protected void onStart() {
    	super.onStart();
    }

	@Override
    protected void onDestroy() 
	{
    	// Unregisters the receiver from onCreate; without this it would outlive the activity.
    	unregisterReceiver(m_receiver);
		super.onDestroy();
    }

}
