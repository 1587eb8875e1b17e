/*
 * Opens a server socket on the given port, waits up to 60 seconds for one client and streams the
 * messages from MMSReader to it as text command lines. process sends version, device model, pseudo
 * ID and message count, then calls sendBatchSMS until the reader runs out. Each batch is framed by
 * $batch: and $end:, each message is one $sms: line, and for messages with attachments, when MMS
 * is enabled, the client's reply decides whether $atta: entries follow, each body ending with a
 * "." line. run wraps process in a partial wake lock, and its finally block closes sockets and
 * reader, releases the lock and calls the end callback.
 */
package com.dalmenix.smssync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.dalmenix.smssync.SyncUtil.LocalException;
import com.dalmenix.smssync.SyncUtil.RemoteException;
import com.dalmenix.smssync.SyncUtil.SocketDataTransferException;
import com.galraria.base64.Base64Encoder;
import com.galraria.ui.ScreenWaker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class SyncBackupThread extends Thread
{
	private Context m_context;
	private int m_port;
	private ServerSocket m_ssock;
	private Socket m_csock;
	private BufferedReader m_sin;
	private BufferedWriter m_sout;
	
	/**
	 * Created in process; closed and cleared in run's finally block.
	 */
	private MMSReader m_smsReader;
	/**
	 * When false the client is never asked about attachments and no $atta: lines are sent.
	 */
	private boolean m_enableMMS;
	
	private Runnable m_onEnd;
	
	private ScreenWaker m_waker;
	
	public SyncBackupThread(Context context, int port, boolean enableMMS)
	{
		m_context = context;
		m_port = port;
		m_enableMMS = enableMMS;
	}
	
	/**
	 * Seven comma-separated fields: date in milliseconds, 1 for sent or 0 otherwise, then number,
	 * person, content and subject, each Base64-encoded from UTF-8 so commas in the text cannot
	 * split fields, and last the attachment count (0 for a null list). A received message at 1000
	 * ms with two attachments starts "1000,0," and ends ",2".
	 */
	public static String draftSMSContentLine(Mms sms)
	{	
		StringBuilder sb = new StringBuilder();
		
		sb.append( String.valueOf(sms.dateMsecs) );
		sb.append( "," );
		sb.append( sms.fSend? "1" : "0" );
		sb.append( "," );
		sb.append( Base64Encoder.encode(sms.number, "utf-8") );
		sb.append( "," );
		sb.append( Base64Encoder.encode(sms.person, "utf-8") );
		sb.append( "," );
		sb.append( Base64Encoder.encode(sms.content, "utf-8") );
		sb.append( "," );
		sb.append( Base64Encoder.encode(sms.subject, "utf-8") );
		sb.append( "," );
		sb.append( sms.attachments != null ? sms.attachments.size() : 0 );
		
		return sb.toString();
	}
	
	public void setOnEnd(Runnable run)
	{
		m_onEnd = run;
	}
	/**
	 * Sends the file in chunks of up to 8192 bytes, each Base64-encoded on its own content line,
	 * then a "." line; a read error is rethrown as LocalException with no end line.
	 */
	private void sendAttaFileContent(Mms.Attachment atta) throws SocketDataTransferException, RemoteException, LocalException
	{
		Log.i(getClass().getName(), 
			  String.format("Read Attachment(contet-name:%s, file-url:%s)",
					  		atta.contentName,
					  		atta.fileUri.toString() ));
		
		BufferedInputStream attaSin = null;
		try
		{
			attaSin = new BufferedInputStream(m_context.getContentResolver().openInputStream(atta.fileUri));
			
			final int FILE_CHUNK_LEN = 8192;
			byte[] buf = new byte[FILE_CHUNK_LEN];
			for (;;)
			{
				int rlen = 0;
				
				try
				{
					rlen = attaSin.read(buf);
				}
				catch (IOException e)
				{
					Log.e(getClass().getName(), 
						  String.format("Read Attachment(contet-name:%s, file-url:%s) error.",
								  		atta.contentName, 
								  		atta.fileUri.toString()) , 
						  e);
					
					throw new LocalException(e.getMessage(), e);
				}
				
				// read returns -1 at end of stream; a zero-length read sends nothing and reads
				// again.
				if (rlen < 0)
				{
					SyncUtil.sendContentLine(m_sout, ".", true);
					break;
				}
				else
				{
					if (rlen != 0)
					{
						String bufBase64 = Base64Encoder.encode(buf, 0, rlen);
						
						SyncUtil.sendContentLine(m_sout, bufBase64, false);
					}
				}
			}
		}
		catch (IOException e)
		{
			// The attachment could not be opened: it goes as an empty one, ended as usual.
			SyncUtil.sendContentLine(m_sout, ".", true);
		}
		finally
		{
			if (attaSin != null)
			{
				try
				{					
					attaSin.close();
				}
				catch (IOException e){}
			}
		}
	}
	
	//return continue send ?
	private boolean sendBatchSMS(int count) throws SocketDataTransferException, RemoteException, LocalException
	{
		// Returns the last result of next(): true only if all count messages were read. With count
		// 100, 250 messages go as 100, 100, 50 and the third batch returns false; exactly 200
		// messages give a third, empty batch.
		SyncUtil.sendCommand(m_sout, "$batch:", "", true);
		
		boolean smsNext = false;
		
		for (int i = 0; i < count; ++i)
		{
			smsNext = m_smsReader.next();
			if (!smsNext)
			{
				break;
			}
			
			Mms sms = m_smsReader.readSMS();
			
			SyncUtil.sendCommand(m_sout, "$sms:", draftSMSContentLine(sms), false);
			
			boolean needSendAttas = false;
			
			if (m_enableMMS && sms.attachments != null && sms.attachments.size() > 0)
			{
				try
				{
					try
					{
						// Flushed before waiting for the reply, since the $sms: line may still be
						// buffered and the client could not answer it.
						m_sout.flush();
					}
					catch (IOException e)
					{
						throw new SocketDataTransferException(e);
					}
					String req = SyncUtil.readCommand(m_sin);
					
					// Only a reply of 1 asks for the attachments; any other number, or a
					// non-numeric reply, skips them.
					needSendAttas = (Integer.parseInt(req) == 1);
				}
				catch (NumberFormatException e)
				{
					needSendAttas = false;
				}
			}
			
			
			if (needSendAttas)
			{
				for (Mms.Attachment atta : sms.attachments) 
				{
					String attaFileName = "Unknown";
					
					if (atta.contentName != null && !atta.contentName.equals(""))
					{
						attaFileName = atta.contentName;
					}
					
					SyncUtil.sendCommand(m_sout, "$atta:", String.format("%s,%s", atta.mimeType, attaFileName), true);
					
					// With no MIME type or no file URI there is nothing to read, so the body is
					// just the end line.
					if (atta.mimeType == null || atta.mimeType.equals("")
							|| atta.fileUri == null || atta.fileUri.equals(Uri.EMPTY))
					{
						SyncUtil.sendContentLine(m_sout, ".", true);
					}
					else
					{
						// SMIL and text parts other than vCard go from textData in memory; vCards
						// and every other type are read from the file URI.
						if (atta.mimeType.equalsIgnoreCase("application/smil")
						||  atta.mimeType.startsWith("text/"))
						{
							if ("text/vcard".equalsIgnoreCase(atta.mimeType)
							||  "text/x-vcard".equalsIgnoreCase(atta.mimeType))
							{
								//vcard file in
								sendAttaFileContent(atta);
							}
							else
							{
								//text content
	
								if (atta.textData != null && !atta.textData.equals(""))
								{
									SyncUtil.sendContentLine(m_sout, Base64Encoder.encode(atta.textData, "utf-8"), false);
								}
								
								SyncUtil.sendContentLine(m_sout, ".", true);
							}
						}
						else
						{
							//media file input
							
							sendAttaFileContent(atta);
						}
					}

					
					// Waits for the client's reply to each attachment before the next one; the
					// reply's content is not used.
					SyncUtil.readCommand(m_sin);
				}
			}
			
		}
		
		SyncUtil.sendCommand(m_sout, "$end:", "", true);
		
		// Replies are read and dropped until one starts with "$batch:".
		String reso = "";
		do
		{
			reso = SyncUtil.readCommand(m_sin);
		}
		while (!reso.startsWith("$batch:"));
		
		return smsNext;
	}
	
    private void process() throws SocketDataTransferException,
            							 RemoteException, LocalException
    {
		try
		{
			m_ssock = new ServerSocket(m_port);
			// accept waits at most 60 seconds; a timeout throws an IOException, wrapped below, and
			// ends the thread.
			m_ssock.setSoTimeout(60000);///60 second
			
			m_csock = m_ssock.accept();
			// Timeout 0 lets reads on the connection block without limit while the client answers.
			m_csock.setSoTimeout(0);
			
			m_sin = new BufferedReader(new InputStreamReader(m_csock.getInputStream()));
			m_sout = new BufferedWriter(new OutputStreamWriter(m_csock.getOutputStream()));
		}
		catch (IOException e)
		{
			throw new SocketDataTransferException(e);
		}
		
		// If the package lookup fails, version 0 is sent.
		int version = 0;
		PackageManager manager = m_context.getPackageManager();
		try 
		{
	        PackageInfo info = manager.getPackageInfo(m_context.getPackageName(), 0);

	        version = info.versionCode;
		} 
		catch (NameNotFoundException e) 
		{
			//never here!
		}
		
		SyncUtil.sendCommand(m_sout, "$version:", String.valueOf(version), true);
		SyncUtil.sendCommand(m_sout, "$device:", Base64Encoder.encode(SyncUtil.getDeviceModel(), "utf-8"), false);
		SyncUtil.sendCommand(m_sout, "$uid:", Base64Encoder.encode(SyncUtil.PseudoID(), "utf-8"), false);
		
		final int BATCH_COUNT  = 100;
		
		m_smsReader = new MMSReader(m_context, true);
		
		// The total goes before the first batch, so the client knows the count in advance.
		SyncUtil.sendCommand(m_sout, "$count:", String.valueOf(m_smsReader.total()), true);
		
		boolean toContinue = true;
		
		do
		{
			toContinue = sendBatchSMS(BATCH_COUNT);
		}
		while ( toContinue );
		
		SyncUtil.sendCommand(m_sout, "$bye:", "", true);
		
		try
		{
			// The five-second pause keeps the connection open after $bye: before run's finally
			// block closes the sockets.
			Thread.sleep(5000);
		}
		catch (InterruptedException e)
		{
		}
		
    }
    
    @Override
    public void run()
    {
    	super.run();
    	
    	// m_csock is set only by process, so the body runs only while this object has not yet
    	// accepted a connection.
    	if (m_csock == null)
    	{
	    	try
	    	{
	    		// Asks for PowerManager.PARTIAL_WAKE_LOCK, the level that keeps the CPU but not
	    		// the screen on; released in the finally block.
	    		m_waker = ScreenWaker.LockWake(m_context, getClass().getName(), PowerManager.PARTIAL_WAKE_LOCK);
	    		
	    		process();
	    	}
	    	catch (SocketDataTransferException e)
	    	{
	    		Log.e(getClass().getName(), "", e);
	    	}
	    	catch (RemoteException e)
	    	{
	    		Log.e(getClass().getName(), "", e);
	    	}
	    	catch (Exception e)
	    	{
	    		// LocalException and any other failure land here; errors are only logged and the
	    		// cleanup below still runs.
	    		Log.e(getClass().getName(), "", e);
	    	}
	    	finally
	    	{
			    if (m_ssock != null)
			    {
			    	try
			    	{
			    		m_ssock.close();
			    	}
			        catch (IOException e)
			        {
			        }
			    }
			    
				if (m_csock != null)
				{
					try
					{
						m_csock.close();
					}
					catch (IOException e) 
					{
					}
				}
				
				if (m_smsReader != null)
				{
					m_smsReader.close();
					m_smsReader = null;
				}
				
				if (m_waker != null)
				{
					m_waker.release();
				}
				
				// Runs last, on this thread, after sockets and reader are closed.
				if (m_onEnd != null)
				{
					m_onEnd.run();
				}	    		
	    	}
    	}
    }
}
