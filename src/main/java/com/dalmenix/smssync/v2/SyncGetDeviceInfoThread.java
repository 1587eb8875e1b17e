/*
 * Answers a device-information request. process() gathers the app version code, model,
 * manufacturer, a device id, the Android release and SDK level, the external storage path, the
 * first three characters of the SIM operator, the locale country and the default-SMS-app flag. It
 * sends them as one "$hello:" line of key=value pairs separated by ';' and waits for "$bye:". The
 * device id falls back to Util.PseudoID when there is no telephony service or it returns no id.
 */
package com.dalmenix.smssync.v2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dalmenix.smssync.DefaultSMSAppSet;

import java.io.File;
import java.util.Locale;

public class SyncGetDeviceInfoThread extends AbsSyncThread {

	public SyncGetDeviceInfoThread(Context context, int port, Runnable onEnd) {
		super(context, port, onEnd);
	}
	
	private String getIMEI() {
		final TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
	    String imei = null;
	    if(tm == null) {
	    	imei = Util.PseudoID();
	    } else {
	    	imei = tm.getDeviceId();
	    	if(imei == null) imei = Util.PseudoID();
	    }
	    return imei;
	}
	
	/**
	 * Keeps the first three characters of the SIM operator string; the result is empty when there
	 * is no telephony service or the string is shorter than three characters.
	 */
	private String getMMC() {
		final TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
	    String result = "";
	    if(tm == null) {
	    	result = "";
	    } else {
	    	String simOperator = tm.getSimOperator();
	    	if(simOperator.length() >= 3)
	    		result = simOperator.substring(0, 3);
	    }
	    return result;
	}
	
	private String getCountry() {
		Configuration config = m_context.getResources().getConfiguration();
        Locale loc = config.locale;
        return (loc != null) ? loc.getCountry() : "";
	}
	
	@Override
	protected void process() throws LocalException,
			RemoteException, SocketDataTransferException {
		// pre-read app ver
		PackageManager pkgManager = m_context.getPackageManager();
		int appVer = 0;
		try {
			PackageInfo pkgInfo = pkgManager.getPackageInfo(m_context.getPackageName(), 0);
			// The version stays 0 if the package lookup fails.
			appVer = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) { }
		
		// pre-read storage
		String storage1 = "";
		try {
			File fstorage = Environment.getExternalStorageDirectory();
			String state = Environment.getExternalStorageState();
			// The path is sent only while external storage is mounted; any exception also leaves
			// it empty.
			if (fstorage != null && Environment.MEDIA_MOUNTED.equals(state)) {
				storage1 = fstorage.getAbsolutePath();
			} 
		} catch(Exception ex) { }
		
		// pre-read IMEI
		String imei = getIMEI();

		StringBuilder syncInfo = new StringBuilder();
		// The same id fills both the imei and uid keys, and defSMS is 1 or 0.
		syncInfo.append(
				String.format("version=%d;model=%s;manufacturer=%s;imei=%s;uid=%s;sdk=%s;sdk_id=%d;storage1=%s;mmc=%s;country=%s;defSMS=%d", 
						appVer, Build.MODEL, Build.MANUFACTURER, imei, imei, 
						Build.VERSION.RELEASE, Build.VERSION.SDK_INT, storage1, getMMC(), getCountry(), 
						DefaultSMSAppSet.isEnableDefaultSMSApp() ? 1 : 0));
		
		// Carriage returns and line feeds would break the single command line, so they are
		// stripped along with every colon; a model named "A:B" is sent as "AB".
		sendCommand(CMD_HELLO, syncInfo.toString()
				.replaceAll("[\\r\\n:]", ""), true);
		
		// The session ends once the peer answers "$bye:".
		readFeedback(CMD_BYE);
	}
}
