/*
 * Line-protocol helpers shared by the sync threads: command tag constants, three exception types,
 * reading and writing one command line, and device identity strings. SocketDataTransferException
 * marks a broken link, RemoteException carries an error sent by the peer, and LocalException
 * carries a local error to be sent to the peer.
 */
package com.dalmenix.smssync;

import android.os.Build;
import android.util.Log;

import com.galraria.base64.Base64Decoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class SyncUtil {
	public static final String CMD_SMS = "$sms:";
	public static final String CMD_ATTA = "$atta:";
	public static final String CMD_END = "$end:";
	public static final String CMD_BATCH = "$batch:";
	public static final String CMD_COUNT = "$count:";
	public static final String CMD_BYE   = "$bye:";
	public static final String CMD_ERROR = "$error:";
	public static final String	CMD_DEVICE = "$device:";
	public static final String CMD_UID		 = "$uid:";
	public static final String CMD_DEFSMSAPP = "$defsmsapp:";
	public static final String CMD_VERSION = "$version:";

	public static class SocketDataTransferException extends Exception {
		private static final long serialVersionUID = 9075281085328545585L;

		public SocketDataTransferException(String detail, Throwable e) {
			super(detail, e);
		}

		public SocketDataTransferException(String detail) {
			super(detail);
		}

		public SocketDataTransferException(Throwable e) {
			super(e);
		}	
	}
	/* ExceptionWithNoTrans */
	public static class RemoteException extends Exception {
		private static final long serialVersionUID = -2028480938134591823L;

		public RemoteException(String detail) {
			super(detail);
		}
	}
	
	/* ExceptionWillTrans */
	public static class LocalException extends Exception {
		private static final long serialVersionUID = 846604312343397328L;

		public LocalException(String detail) {
			super(detail);
		}

		public LocalException(String detail, Throwable e) {
			super(detail, e);
		}
	}

	/* SyncUtil functions */
	public static String readCommand(BufferedReader sin) throws SocketDataTransferException,
			RemoteException {
		// End of stream becomes SocketDataTransferException. An $error: line is decoded from
		// base64 UTF-8 and thrown as RemoteException, so callers only see normal commands. At most
		// 50 characters are logged.
		try {
			String line = sin.readLine();
			if(null == line) throw new SocketDataTransferException("Null command.");
			
			Log.i(SyncUtil.class.getName(), "readCommand:" + line.substring(0,
					Math.min(line.length(), 50)));

			if (line.startsWith(SyncUtil.CMD_ERROR)) {
				String err = Base64Decoder.decode(
						line.substring(SyncUtil.CMD_ERROR.length()),
						"utf-8");

				throw new RemoteException(err);
			}
			return line;
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		}
	}

	public static void sendCommand(BufferedWriter sout, String cmdTag,
			String cmdParam, boolean isFlush) throws SocketDataTransferException {
		try {
			// Each line is tag, param and "\n", for example "$defsmsapp:" with "1" gives
			// "$defsmsapp:1\n"; a null tag lets sendContentLine write a bare line.
			if (null != cmdTag)
				sout.write(cmdTag);
			sout.write(cmdParam);
			sout.write("\n");

			if (isFlush)
				sout.flush();

			Log.i(SyncUtil.class.getName(), "sendCommand:" + cmdTag);
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		}
	}

	public static void sendContentLine(BufferedWriter sout, String content,
			boolean isFlush) throws SocketDataTransferException {
		SyncUtil.sendCommand(sout, null, content, isFlush);
	}

	public static String getDeviceModel() {
		String model = Build.MODEL;
		// Falls back from the model to the SDK string, then to a fixed name.
		if(null == model || model.equalsIgnoreCase("")) model = Build.VERSION.SDK;
		if(null == model || model.equalsIgnoreCase("")) model = "Android Device";
		
		return model;
	}
	
	public static String PseudoID()
	{
		// "35" followed by 13 digits, each the length modulo 10 of one Build string, for 15
		// characters in all; for example, a 12-character BOARD gives the digit 2.
		String uid = "35"+
		(Build.BOARD.length()%10)+(Build.BRAND.length()%10)+
		(Build.CPU_ABI.length()%10)+(Build.DEVICE.length()%10)+
		(Build.DISPLAY.length()%10)+(Build.HOST.length()%10)+
		(Build.ID.length()%10)+(Build.MANUFACTURER.length()%10)+
		(Build.MODEL.length()%10)+(Build.PRODUCT.length()%10)+
		(Build.TAGS.length()%10)+(Build.TYPE.length()%10)+
		(Build.USER.length()%10);
		
		return uid;	
	}
}
