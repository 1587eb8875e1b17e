/*
 * Static helpers: a device label and a digit string derived from build properties, the external
 * storage dir, and file-name splitting and cleaning.
 */
package com.dalmenix.smssync.v2;

import android.content.Context;
import android.os.Build;

import com.galraria.io.PathHelper;

public final class Util {

	/**
	 * Joins manufacturer and model with a space and trims; if both are empty the result falls back
	 * to "Android Device".
	 */
	public static String getDeviceModel() { 
		String deviceModel = Build.MANUFACTURER;
		deviceModel = (deviceModel + " " + Build.MODEL).trim();
		if ("".equals(deviceModel))
			deviceModel = "Android Device";

		return deviceModel;
	}

	public static String PseudoID() {
		
		// The result is "35" followed by 13 digits, each the length of one Build field modulo 10;
		// a BOARD of 7 chars gives 7 and one of 12 gives 2.
		String uid =    "35" +
			Build.BOARD.length()%10 +
			Build.BRAND.length()%10 +
			Build.CPU_ABI.length()%10 +
			Build.DEVICE.length()%10 +
			Build.DISPLAY.length()%10 +
			Build.HOST.length()%10 + 
			Build.ID.length()%10 + 
			Build.MANUFACTURER.length()%10 + 
			Build.MODEL.length()%10 + 
			Build.PRODUCT.length()%10 + 
			Build.TAGS.length()%10 + 
			Build.TYPE.length()%10 + 
			Build.USER.length()%10;

		return uid;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//   File Path
	//
	
	public static String getSDCardDir(Context ctx) throws AbsSyncThread.LocalException {
		// A null from PathHelper becomes a LocalException, so callers need no null check.
		String sdcardDir = PathHelper.getFirstExternDir(true);
		if (sdcardDir == null)
			throw new AbsSyncThread.LocalException("No SD card. Please plug in to retry. ");

		return sdcardDir;
	}
	
	//
	// get file name from full path.
	//
	public static String getFileNameWithoutExt(String fileName, String defval)
	{	
		try {
			if (fileName == null || fileName.length() == 0)
				fileName = defval;
			else {
				// For "/a/b/photo.jpg" p1 is 4 and p2 is 10, giving "photo"; for "/a.b/photo" the
				// dot lies before the last slash, so p2 becomes the length and the result is
				// "photo".
				int p1 = fileName.lastIndexOf('/');
				int p2 = fileName.lastIndexOf('.');
	
				if (p2 < 0 || p2 < p1)
					p2 = fileName.length();
	
				fileName = fileName.substring(p1+1, p2);
			}
		}
		catch (IndexOutOfBoundsException e) {
		}
	
		return fileName;
	}

	public static String getFileNameExt(String fileName, String defval)
	{	
		if (fileName == null || fileName.length() == 0) {
			return defval;
		}
		
		// The extension keeps its dot, so "pic.jpg" gives ".jpg"; a name with no dot returns the
		// default.
		int p1 = fileName.lastIndexOf('.');
		if (p1 >= 0) {
			defval = fileName.substring(p1);
		}
		
		return defval;
	}
	
	public static String formatFileName(String fileName)
	{
		if (fileName == null)
		    return "";
		
		// Removes each of \ / : * ? " < > | and then trims surrounding whitespace.
		return fileName.replaceAll("[\\\\/:*?\"<>|]", "").trim();
	}
}
