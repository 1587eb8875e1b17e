/*
 * Returns the smssync folder under the first external directory PathHelper reports, creating it as
 * needed, or throws FileNotFoundException when there is none.
 */
package com.dalmenix.smssync;

import com.galraria.io.PathHelper;

import java.io.File;
import java.io.FileNotFoundException;

public final class Util {
	public static File saveDir(boolean forWrite) throws FileNotFoundException {
		String dir = PathHelper.getFirstExternDir(forWrite);
		if(null == dir) throw new FileNotFoundException();
		
		File f = new File(dir + "dalmenix/smssync");
		f.mkdirs();
		return f;
	}
}
