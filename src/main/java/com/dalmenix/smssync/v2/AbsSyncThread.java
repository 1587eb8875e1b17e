/*
 * Runs one command session over a single accepted TCP connection. run() opens a listening socket
 * on m_port, wakes any thread waiting on this object, accepts one client, sends "$ready:" and
 * hands control to the subclass's process(). Commands are UTF-8 lines made of a "$tag:" prefix
 * followed directly by the parameter and ended by '\n'. Binary payloads travel as "$block:<n>"
 * lines, each followed by exactly n raw bytes, and are closed by "$end:". Every read passes
 * through readCommand, so a peer's "$error:" line surfaces as a RemoteException. Whatever happens,
 * run() closes both sockets, releases the wake lock and runs the onEnd callback.
 */
package com.dalmenix.smssync.v2;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.galraria.base64.Base64Decoder;
import com.galraria.base64.Base64Encoder;
import com.galraria.ui.ScreenWaker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class AbsSyncThread extends Thread {
	protected Context m_context;
	protected ScreenWaker m_waker;
	protected int m_port;
	/**
	 * Applied to accept(); the short constructor uses 15000 ms, so a client that never connects
	 * makes accept() fail after 15 s and the session ends as a socket error.
	 */
	protected int m_serverSOTimeout;
	/**
	 * Applied to reads on the accepted socket; 0, the short constructor's value, means reads block
	 * with no time limit.
	 */
	protected int m_clientSOTimeout;
	/**
	 * Run on this thread in run()'s finally block, after the sockets are closed and the wake lock
	 * is released.
	 */
	protected Runnable m_onEnd;

	public AbsSyncThread(Context context, int port, int serverSOTimeout, int clientSOTimeout, Runnable onEnd) {
		m_context = context;
		m_port = port;
		m_serverSOTimeout = serverSOTimeout;
		m_clientSOTimeout = clientSOTimeout;
		m_onEnd = onEnd;
	}
	public AbsSyncThread(Context context, int port, Runnable onEnd) {
		this(context, port, 15000, 0, onEnd);
	}
	
	/**
	 * Each tag is matched against the start of a received line with startsWith, so the parameter
	 * text begins right after the colon.
	 */
	public static final String CMD_READY = "$ready:";
	public static final String CMD_ERROR = "$error:";
	public static final String CMD_BATCH = "$batch:";
	public static final String CMD_END = "$end:";
	public static final String CMD_SMS = "$sms:";
	public static final String CMD_COUNT = "$count:";
	public static final String CMD_ATTA = "$atta:";
	public static final String CMD_FILE = "$file:";
	public static final String CMD_DATA = "$data:";
	public static final String CMD_BYE = "$bye:";
	public static final String CMD_PROGRESS = "$progress:";
	public static final String CMD_HELLO = "$hello:";
	public static final String CMD_PROTO = "$proto:";
	public static final String CMD_ENT = "$ent:";
	public static final String CMD_UID = "$uid:";
	public static final String CMD_DEL = "$del:";
	public static final String CMD_TOTAL = "$total:";
	public static final String CMD_BLOCK = "$block:";
	public static final String CMD_IMG = "$img:";
	public static final String CMD_VIDEO = "$video:";
	public static final String CMD_MUSIC = "$music:";
	public static final String CMD_VERSION = "$version:";
	public static final String CMD_DLOAD = "$dload:";
	public static final String CMD_FOLDER = "$folder:";
	public static final String CMD_PATH = "$path:";
	public static final String CMD_CALENDAR = "$calendar:";
	public static final String CMD_EVENT = "$event:";
	public static final String CMD_BOOKMARK = "$bookmark:";
	public static final String CMD_REMINDER = "$reminder:";
	public static final String CMD_UNGROUP = "$ungroup:";
	public static final String CMD_CALL = "$call:";
	public static final String CMD_PLAYLIST = "$playlist:";
	public static final String CMD_DEVICE = "$device:";
	public static final String CMD_DEFSMSAPP = "$defsmsapp:";
	
	/**
	 * These hold the last line received and sent; they are only used in the log lines and error
	 * report written by run().
	 */
	protected String m_lastRec = "";
	protected String m_lastSend = "";
	/**
	 * Volatile because other threads read it through getLastSocketErr; it is set only when the
	 * session ends on a SocketDataTransferException and holds that stack trace, otherwise it stays
	 * empty.
	 */
	protected volatile String m_lastSocketErr = "";
	public String getLastSocketErr() {
		return m_lastSocketErr;
	}
	
	/**
	 * Thrown when the peer sends an "$error:" line; its message is the decoded error text.
	 */
	public static class RemoteException extends Exception {
		private static final long serialVersionUID = -2028480938134591823L;
		public RemoteException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	/**
	 * Raised for failures on this side, including a reply whose tag is not one of the expected
	 * ones.
	 */
	public static class LocalException extends Exception {
		private static final long serialVersionUID = 846604312343397328L;
		public LocalException(String detailMessage) {
			super(detailMessage);
		}
		public LocalException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
	
	/**
	 * Wraps I/O failures and early end of stream on the connection.
	 */
	public static class SocketDataTransferException extends Exception {
		private static final long serialVersionUID = 9075281085328545585L;

		public SocketDataTransferException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public SocketDataTransferException(String detailMessage) {
			super(detailMessage);
		}
		
		public SocketDataTransferException(Throwable throwable) {
			super(throwable);
		}
	}
	
	public static abstract class AbsSyncObj {		
		public abstract String toSyncInfoLine();
		public abstract String getCmdTag();
	}
	
	/**
	 * The streams exist only after a client is accepted in run(), so every read and send helper
	 * may be used only from process().
	 */
	protected ServerSocket m_ssock;
	protected Socket m_csock;
	protected BufferedInputStream m_sin;
	protected BufferedOutputStream m_sout;
	
	/**
	 * Collects bytes until '\n' or end of stream, dropping '\r', and decodes them as UTF-8 only at
	 * the end so multibyte characters are never split; "$bye:\r\n" yields "$bye:". End of stream
	 * returns whatever was gathered, possibly "".
	 */
	private String readLine() throws SocketDataTransferException {
		try {
			ByteArrayOutputStream sbuf = new ByteArrayOutputStream();
			for(;;) {
				int b = m_sin.read();
				if(-1 == b) break;
				if(b == '\r') continue;
				if(b == '\n')
					break;
				else
					sbuf.write(b);
			}
			return new String(sbuf.toByteArray(), "utf-8");
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		}
	}
	
	/**
	 * A single read may return fewer bytes than asked, so this loops until exactly len bytes are
	 * in bufOut; it shares m_sin with readLine, so bytes after a "$block:" line are not lost.
	 */
	public void readBytes(byte[] bufOut, int len) throws SocketDataTransferException {		
		for(int tr=0; tr<len;) {
			try {
				int r = m_sin.read(bufOut, tr, len - tr);
				if(r < 0) throw new SocketDataTransferException("end of socket stream.");
				tr += r;
			} catch (IOException e) {
				throw new SocketDataTransferException(e);
			}
		}
	}
	
	/**
	 * Every incoming line goes through here, so an "$error:" sent at any point in the exchange
	 * aborts the session with a RemoteException.
	 */
	public String readCommand() throws SocketDataTransferException, RemoteException {
		m_lastRec = readLine();
		if(m_lastRec == null) throw new SocketDataTransferException("Null command.");
		if(m_lastRec.startsWith(CMD_ERROR)) {
			String err = m_lastRec.substring(CMD_ERROR.length());
			err = Base64Decoder.decode(err, "utf-8");
			throw new RemoteException(err);
		}
		
		return m_lastRec;
	}
	
	/**
	 * Only the prefix is checked; the caller parses any parameter from the returned line.
	 */
	public String readFeedback(String cmdTagMustBe) throws SocketDataTransferException,  RemoteException, LocalException {
		m_lastRec = readCommand();
		if(!m_lastRec.startsWith(cmdTagMustBe))
			throw new LocalException("invalid feedback ["+m_lastRec+"], must be [" + cmdTagMustBe +"]");
		return m_lastRec;
	}
	
	/**
	 * Returns the line on the first prefix that matches; on a mismatch the message lists the
	 * expected tags, such as "$block:;$end:;".
	 */
	public String readFeedback(String[] validCmds) throws SocketDataTransferException, RemoteException, LocalException {
		m_lastRec = readCommand();
		
		for(String cmd : validCmds) {
			if(m_lastRec.startsWith(cmd)) 
				return m_lastRec;
		}
		
		StringBuilder validCmdsStr = new StringBuilder();
		for(String cmd : validCmds)
			validCmdsStr.append(cmd + ";");
		throw new LocalException("invalid feedback ["+m_lastRec+"], must in (" + validCmdsStr + ")");
	}
	
	public void sendBytes(byte[] buf, int offset, int len, boolean isFlush) throws SocketDataTransferException {
		try {
			m_sout.write(buf, offset, len);
			if(isFlush) m_sout.flush();
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		}
	}
	
	/**
	 * Writes the tag, then the parameter, then '\n'; a null or empty tag is skipped, which is how
	 * sendContentLine writes a bare line. The parameter must not contain '\n', or the peer reads
	 * it as two lines. Passing isFlush false lets several writes build up in the buffer before one
	 * flush.
	 */
	public void sendCommand(String cmdTag, String cmdParam, boolean isFlush) throws SocketDataTransferException {
		try {
			if(cmdTag != null && !"".equals(cmdTag)) {
				m_lastSend = cmdTag + cmdParam;
				m_sout.write(cmdTag.getBytes("utf-8"));
			}
			if(cmdParam != null && !"".equals(cmdParam))
				m_sout.write(cmdParam.getBytes("utf-8"));
			m_sout.write('\n');
			if(isFlush) m_sout.flush();
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		}
	}
	
	public void sendContentLine(String content, boolean isFlush) throws SocketDataTransferException {
		sendCommand(null, content, isFlush);
	}
	
	/**
	 * Sends each read as a "$block:<n>" line followed by n raw bytes, then "$end:". If reads
	 * return 524288 and then 90112 bytes, the peer gets two blocks of those sizes. The input is
	 * not closed here. Read failures become LocalException, while send failures pass through as
	 * SocketDataTransferException.
	 */
	public void sendStreamContent(InputStream input, boolean isFlush) throws LocalException, SocketDataTransferException {
		try {
			BufferedInputStream sin = new BufferedInputStream(input);
			byte[] buf = new byte[512*1024];
			for(;;) {
				int rd = sin.read(buf);
				if(rd < 0) break;
				if(rd == 0) continue;
				
				sendCommand(CMD_BLOCK, String.valueOf(rd), false);
				sendBytes(buf, 0, rd, false);
			} // end for
			
			sendStreamContentEnd(isFlush);
		} catch(IOException ex) {
			throw new LocalException(ex.getMessage());
		}
	}
	
	public void sendStreamContentEnd(boolean isFlush) throws SocketDataTransferException {
		sendCommand(CMD_END, "", isFlush);
	}
	
	/**
	 * The receiving side of sendStreamContent. Each block's bytes are copied in pieces no larger
	 * than the buffer, which is allocated on the first non-empty block, so "$block:0" writes
	 * nothing. A size that is not a number throws NumberFormatException. On "$end:" the output is
	 * flushed but not closed.
	 */
	public void readStreamContent(OutputStream output) throws LocalException, SocketDataTransferException, RemoteException {
		try {
			BufferedOutputStream sout = new BufferedOutputStream(output);
			byte[]	buf = null;
			
			String	cmd;
			for(;;) {
				cmd = readFeedback(new String[] { CMD_BLOCK, CMD_END });
				if(cmd.startsWith(CMD_BLOCK)) {
					int blockSize = Integer.parseInt(cmd.substring(CMD_BLOCK.length()));
					if(blockSize > 0) {
						if(buf == null) 
							buf = new byte[512*1024];
						for(int remain = blockSize; remain > 0;) {
							int n = Math.min(remain, buf.length);
							readBytes(buf, n);
							sout.write(buf, 0, n);
							remain -= n;
						}
					}
				} else if(cmd.startsWith(CMD_END)) {
					sout.flush();
					break;
				}
			}
		} catch(IOException ex) {
			throw new LocalException(ex.getMessage());
		}
	}
			
	@Override
	public void run() {
		// The constructors pass no Runnable to Thread, so this call does nothing.
		super.run();
		
		// Once a client has been accepted, a later call to run() on the same object returns at
		// once.
		if(m_csock != null) return;
		
		try {
			// The wake lock is requested at PARTIAL_WAKE_LOCK level and released in the finally
			// block below.
			m_waker = ScreenWaker.LockWake(m_context, getClass().getName(), PowerManager.PARTIAL_WAKE_LOCK);
			try {
				m_ssock = new ServerSocket(m_port);				
				m_ssock.setSoTimeout(m_serverSOTimeout);

			} catch (IOException e) {
				throw new SocketDataTransferException(e);
			} finally {
				// tell others, listening socket created, and the port is ready to connect
				synchronized(this) { notifyAll(); }
			}			
			
			try {
				// Blocks for up to m_serverSOTimeout ms.
				m_csock = m_ssock.accept();
				m_csock.setSoTimeout(m_clientSOTimeout);
				
				m_sin = new BufferedInputStream(m_csock.getInputStream());
				m_sout = new BufferedOutputStream(m_csock.getOutputStream());
				
				sendCommand(CMD_READY, "", true); // we are ready now
				
			} catch (IOException e) {
				throw new SocketDataTransferException(e);
			}
			
			// process() runs only after "$ready:" has been flushed and the streams are open;
			// anything it throws ends the session below.
			process();			
		} catch(SocketDataTransferException se) {
			Log.e(getClass().getName(), "", se);
			Log.e(getClass().getName(), "last rec:" + m_lastRec);
			Log.e(getClass().getName(), "last send:"+ m_lastSend);
			// Only connection failures are recorded for getLastSocketErr; the other failures are
			// only logged.
			m_lastSocketErr = Log.getStackTraceString(se);
		} catch (RemoteException re) {
			Log.e(getClass().getName(), "", re);
			Log.e(getClass().getName(), "last rec:" + m_lastRec);
			Log.e(getClass().getName(), "last send:"+ m_lastSend);
		} catch(Exception e) { 
			Log.e(getClass().getName(), "", e); 
			Log.e(getClass().getName(), "last rec:" + m_lastRec);
			Log.e(getClass().getName(), "last send:"+ m_lastSend);
			// send error to device
			try {
				sendCommand(CMD_ERROR, 
						Base64Encoder.encode(Log.getStackTraceString(e) + "\n"
							+ "last rec:" + m_lastRec + "\n" + "last send:"+ m_lastSend, "utf-8"), true);
			} catch (SocketDataTransferException ex) {
				Log.e(getClass().getName(), "", ex);
			} 
			
			// wait a while before closing the sockets
			try { sleep(5000 /*ms*/); } catch (InterruptedException e1) { }
		} finally {
			if(m_ssock != null) try { m_ssock.close(); } catch (IOException e) { }
			if(m_csock != null) try { m_csock.close(); } catch (IOException e) { }
			if(m_waker != null) m_waker.release();
			if(m_onEnd != null) m_onEnd.run();
		} 
	}
	
	/**
	 * Subclasses drive the whole exchange here using the read and send helpers.
	 */
	protected abstract void process() throws LocalException, RemoteException, SocketDataTransferException;

}
