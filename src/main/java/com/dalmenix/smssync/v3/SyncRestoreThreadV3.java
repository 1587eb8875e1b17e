/*
 * Restores SMS and MMS messages received over a socket into the device's telephony content
 * providers. process reads top-level commands and dispatches to the default-SMS-app check, the
 * data phase, the attachment phase, or exit on $bye:. The data phase reads length-prefixed
 * protobuf batches, inserts SMS rows and MMS pdu, addr and part rows, and queues in m_remoteParts
 * every part whose bytes must be fetched later. The attachment phase then requests each queued
 * remote path and writes the received bytes into that part's provider URI, so it only has work to
 * do after at least one $data: phase. m_hashRecipients caches thread ids across all batches of one
 * session.
 */
package com.dalmenix.smssync.v3;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dalmenix.smssync.DefaultSMSAppSet;
import com.dalmenix.smssync.R;
import com.dalmenix.smssync.v2.AbsSyncThread;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public class SyncRestoreThreadV3 extends AbsSyncThread
{
	/**
	 * Filled by insertPdu and handleData, drained by handleAttaFiles; each entry pairs a local
	 * part URI with the path the peer knows the file by.
	 */
	private LinkedList<RemotePduPartFile> m_remoteParts = new LinkedList<RemotePduPartFile>();
	/**
	 * Maps the full threadID query URI built in getThreadId to the thread id the provider
	 * returned, so a repeated recipient set skips the query.
	 */
	private HashMap<String, Long> m_hashRecipients = new HashMap<String, Long>();
	
	public SyncRestoreThreadV3(Context context, int port, Runnable onEnd)
	{
		super(context, port, onEnd);
	}
	
	//确认本程序是否为默认短信应用，必要时切换并等待
	private void checkDefaultSMSApp() throws SocketDataTransferException, RemoteException, LocalException
	{
		// Becomes true only when switching is enabled and the current default package differs from
		// this package's name.
		boolean isNeedWait = false;
		if (DefaultSMSAppSet.isEnableDefaultSMSApp())
		{
			DefaultSMSAppSet.getFirstSMSApp(m_context);
			if (!DefaultSMSAppSet.getPKGName().equalsIgnoreCase(DefaultSMSAppSet.getCurrent(m_context)))
				isNeedWait = true;
		}
		
		// Tells the peer whether a switch follows; "1" means this side will block on the peer's
		// $defsmsapp: reply before polling.
		sendCommand("$defsmsapp:", isNeedWait ? "1" : "0", true);
		
		if (isNeedWait)
		{
			//通知改成默认短信处理程序
			DefaultSMSAppSet.changeDefaultSMSApp(m_context);
			
			readFeedback("$defsmsapp:"); //阻塞等待完成
			
			//阻塞等待最多3秒，如果过了3秒，抛出异常
			long tcur = System.currentTimeMillis();
			boolean canContinue = false;
			// Polls every 100 ms for about 3000 ms; an interrupted sleep is ignored and polling
			// goes on until the time runs out.
			while (System.currentTimeMillis() - tcur <= 3000)
			{
				String currentDefaultSMSApp = DefaultSMSAppSet.getCurrent(m_context);
				if (!DefaultSMSAppSet.getPKGName().equalsIgnoreCase(currentDefaultSMSApp))
				{
					try { sleep(100); } catch (InterruptedException e) {}
					continue;
				}
				else
				{
					canContinue = true;
					break;
				}
			}
			
			if (!canContinue)
				throw new LocalException(m_context.getString(R.string.fail_to_set_defualt_sms_app));
		}
	}
	
	private long getThreadId(String[] recipients) throws LocalException
	{
		//收件人排序
		Arrays.sort(recipients, new Comparator<String>()
		{
			public int compare(String object1, String object2) { return object1.compareTo(object2); }
		});
		
		//创建Key
		StringBuilder str = new StringBuilder();
		str.append("content://mms-sms/threadID");
		int len = recipients.length;
		for (int i=0; i<len; i++)
		{
			str.append(i == 0 ? "?" : "&");
			str.append("recipient=");
			// Uri.encode escapes characters such as '+' and spaces that numbers may contain.
			str.append(Uri.encode(recipients[i]));
		}
		String uri = str.toString();
		
		//查询
		long threadId;
		if (m_hashRecipients.containsKey(uri))
			threadId = m_hashRecipients.get(uri);
		else
		{
			Cursor cs = m_context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
			// A null cursor or an empty result aborts with LocalException; only successful lookups
			// are cached.
			if (cs == null || !cs.moveToNext())
				throw new LocalException("can not query " + uri);
			
			try
			{
				threadId = cs.getLong(0);
				m_hashRecipients.put(uri, threadId);			
			}
			finally
			{
				cs.close();
			}
		}
		
		return threadId;
	}
	
	
	//生成 smil 附件内容
	private String getApplicationSMIL(Ptsms.Pdu pdu)
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wmmgr = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
		wmmgr.getDefaultDisplay().getMetrics(dm);
		
		StringBuilder str = new StringBuilder();
		str.append("<smil><head><layout>");
		str.append(String.format("<root-layout height=\"%dpx\" width=\"%dpx\"/>", dm.heightPixels, dm.widthPixels));
		str.append(String.format("<region fit=\"meet\" height=\"%dpx\" id=\"Image\" left=\"0\" top=\"0\" width=\"%dpx\"/>", dm.heightPixels, dm.widthPixels));
		str.append("</layout></head><body><par dur=\"5000ms\">");
	
		int partsSize = pdu.getPartCount();
		for (int i=0; i<partsSize; i++)
		{
			Ptsms.Part part = pdu.getPart(i);
			String mimetype = part.getContentType();
			
			if (mimetype.startsWith("text/"))
			{
				// The vCard test sits inside the text branch because text/vcard also starts with
				// "text/".
				if (mimetype.equalsIgnoreCase("text/vcard") || mimetype.equalsIgnoreCase("text/x-vcard"))
					str.append(String.format("<vcard src=\"%s\"/>", part.getFileName()));
				else
					str.append(String.format("<text src=\"%s\" region=\"Text\"/>", part.getFileName()));
			}
			else if (mimetype.startsWith("image/"))
				str.append(String.format("<img src=\"%s\" region=\"Image\"/>", part.getFileName()));
			else if (mimetype.startsWith("audio/"))
				str.append(String.format("<audio src=\"%s\" region=\"Audio\"/>", part.getFileName()));
			else if (mimetype.equalsIgnoreCase("application/smil"))
			{
				//Nothing to do
			}
			else
				str.append(String.format("<ref src=\"%s\" region=\"Ref\"/>", part.getFileName()));
		}
		
		str.append("</par></body></smil>");
		return str.toString();
	}

	//插入SMS
	private void insertSMS(Ptsms.Sms sms) throws LocalException
	{
		//尝试获取直接的threadID，如果没有的话，使用Ptsms.Thread对象获取
		long threadId = sms.hasThreadId() ? sms.getThreadId() : 0;
		// A thread id of zero or less falls back to the recipient list; with neither, the row is
		// inserted with that nonpositive value.
		if (threadId <= 0 && sms.hasThread())
		{
			Ptsms.Thread td = sms.getThread();
			if (td.getAddrCount() > 0)
			{
				int addrSize = td.getAddrCount();
				String[] recipients = new String[addrSize];
				for (int j=0; j<addrSize; j++)
					recipients[j] = td.getAddr(j).getNum();
				
				threadId = getThreadId(recipients);
			}
		}
		
		ContentValues vals = new ContentValues();
		vals.put("thread_id", threadId);
		vals.put("address", sms.getAddr());
		vals.put("date", sms.getDate());
		// date_sent and seen are written only on API level 9 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			vals.put("date_sent", sms.getDateSent());
			vals.put("seen", 1);
		}
		// Every restored SMS is stored as read, with status -1.
		vals.put("read", 1);
		vals.put("status", -1);
		vals.put("type", sms.getType());
		vals.put("body", sms.getBody());
		
		Uri res = m_context.getContentResolver().insert(Uri.parse("content://sms/"), vals);
		// A failed insert aborts the whole batch; rows already inserted for earlier messages stay.
		if (res == null)
			throw new LocalException("Can not insert content://sms/.");
	}
	
	/**
	 * The pdu row is inserted first because its id forms the addr and part URIs; addr rows, part
	 * rows and the generated SMIL part follow. If any step throws after the pdu id is known, the
	 * catch deletes the parts, the addrs and then the pdu row, and rethrows.
	 */
	private void insertPdu(Ptsms.Pdu pdu)  throws Exception
	{
		long pduID = 0;
		
		try
		{
			//尝试获取直接的threadID，如果没有的话，使用Ptsms.Thread对象获取
			long threadId = pdu.hasThreadId() ? pdu.getThreadId() : 0;
			if (threadId <= 0 && pdu.hasThread())
			{
				Ptsms.Thread td = pdu.getThread();
				if (td.getAddrCount() > 0)
				{
					int addrSize = td.getAddrCount();
					String[] recipients = new String[addrSize];
					for (int iRc=0; iRc<addrSize; iRc++)
						recipients[iRc] = td.getAddr(iRc).getNum();
					
					threadId = getThreadId(recipients);
				}
			}
			
			// Any box other than inbox is treated as sent, which picks the m_type value below.
			boolean isSent = (pdu.getMsgbox() != Telephony.Mms.MESSAGE_BOX_INBOX);
			
			ContentValues cvPdu = new ContentValues();
			cvPdu.put("thread_id", threadId);
			cvPdu.put("date", pdu.getDate());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				cvPdu.put("date_sent", pdu.getDateSent());
				cvPdu.put("seen", 1);
			}
			cvPdu.put("msg_box", pdu.getMsgbox());
			cvPdu.put("read", 1);
			cvPdu.put("ct_t", "application/vnd.wap.multipart.related");
			cvPdu.put("m_cls", "personal");
			cvPdu.put("m_type", isSent ? 128 : 132);
			cvPdu.put("v", 18);
			cvPdu.put("pri", 129);
			cvPdu.put("rr", 129);
			cvPdu.put("d_rpt", 129);
			String subject = pdu.getSubject();
			if (subject != null && !"".equals(subject))
			{
				// Reinterprets the UTF-8 bytes as ISO-8859-1 so each byte becomes one char; "é",
				// two bytes in UTF-8, is stored as two chars.
				try { cvPdu.put("sub", new String(subject.getBytes("utf-8"), "iso-8859-1")); }
				catch (UnsupportedEncodingException e) { }
				cvPdu.put("sub_cs", 106);
			}
			Uri pduUri = m_context.getContentResolver().insert(Uri.parse("content://mms/"), cvPdu);
			if (pduUri == null)
				throw new LocalException("Can not insert content://mms/");
			// A positive pduID tells the catch block there are rows to delete.
			pduID = ContentUris.parseId(pduUri);
			
			int addrSize = pdu.getAddrCount();
			for (int iAddr=0; iAddr<addrSize; iAddr++)
			{
				Ptsms.PduAddr addr = pdu.getAddr(iAddr);
				
				ContentValues cvAddr = new ContentValues();
				cvAddr.put("msg_id", pduID);
				cvAddr.put("address", addr.getNum());
				cvAddr.put("type", addr.getType());
				// Results of the addr inserts are not checked.
				m_context.getContentResolver().insert(Uri.parse(String.format("content://mms/%d/addr", pduID)), cvAddr);
			}
			
			int partSize = pdu.getPartCount();
			for (int iPart=0; iPart<partSize; iPart++)
			{
				Ptsms.Part part = pdu.getPart(iPart);

				String partMimetype = part.getContentType();
				
				if (partMimetype.startsWith("text/"))
				{
					if (partMimetype.equalsIgnoreCase("text/vcard") || partMimetype.equalsIgnoreCase("text/x-vcard"))
					{
						// vCard parts get this content type and no inline text; their bytes are
						// queued for the attachment phase.
						partMimetype = "text/x-vCard";
						
						ContentValues attaVals = new ContentValues();
						attaVals.put("ct", partMimetype);
						attaVals.put("cid", String.format("<%s>", part.getFileName()));
						attaVals.put("cl", part.getFileName());
						Uri partUri = m_context.getContentResolver().insert(Uri.parse(String.format("content://mms/%d/part", pduID)), attaVals);
						
						m_remoteParts.add(new RemotePduPartFile(partUri, part.getPath()));
					}
					else
					{
						// Text parts other than vCard carry their content inline, so nothing is
						// queued for them.
						ContentValues attaVals = new ContentValues();
						attaVals.put("ct", partMimetype);
						attaVals.put("cid", String.format("<%s>", part.getFileName()));
						attaVals.put("cl", part.getFileName());
						attaVals.put("text", part.getText());
						attaVals.put("chset", 106);
						m_context.getContentResolver().insert(Uri.parse(String.format("content://mms/%d/part", pduID)), attaVals);
					}
				}
				else if (partMimetype.equalsIgnoreCase("application/smil"))
				{	
					//什么也不要做
				}
				else
				{
					ContentValues attaVals = new ContentValues();
					attaVals.put("ct", partMimetype);
					attaVals.put("cid", String.format("<%s>", part.getFileName()));
					attaVals.put("cl", part.getFileName());
					Uri partUri = m_context.getContentResolver().insert(Uri.parse(String.format("content://mms/%d/part", pduID)), attaVals);
					
					m_remoteParts.add(new RemotePduPartFile(partUri, part.getPath()));
				}
			}
			
			// The SMIL part is added whenever the pdu has any part, even if its only part was an
			// incoming SMIL part that was skipped above.
			if (partSize > 0)
			{
				ContentValues attaVals = new ContentValues();
				attaVals.put("ct", "application/smil");
				attaVals.put("cid", String.format("<%s>", "smil.xml"));
				attaVals.put("cl", "smil.xml");
				attaVals.put("seq", -1);
				attaVals.put("chset", 106);
				attaVals.put("text", getApplicationSMIL(pdu));
				m_context.getContentResolver().insert(Uri.parse(String.format("content://mms/%d/part", pduID)), attaVals);
			}
		}
		catch (Exception ex)
		{
			if (pduID > 0)
			{
				// Children are deleted before the pdu row they refer to.
				m_context.getContentResolver().delete(Uri.parse(String.format("content://mms/%d/part", pduID)), null, null);
				m_context.getContentResolver().delete(Uri.parse(String.format("content://mms/%d/addr", pduID)), null, null);
				m_context.getContentResolver().delete(Uri.parse(String.format("content://mms/%d", pduID)), null, null);
			}
			throw ex;
		}
	}
	
	private void handleData()
		throws SocketDataTransferException, RemoteException, LocalException
	{
		// Progress goes to the peer at most once per 3000 ms, not once per message.
		ProgressSender progress = new ProgressSender(3000);
		
		while (true)
		{
			// Reads batches until the peer sends $end:.
			String cmd = readFeedback(new String[] {"$proto:", "$end:"});
			if (cmd.startsWith("$proto:"))
			{
				int byteslen;
				try
				{
					// For "$proto: 512", the substring is " 512", trim gives "512", and 512 bytes
					// are read next.
					byteslen = Integer.parseInt(cmd.substring("$proto:".length()).trim());
				}
				catch (NumberFormatException e)
				{
					throw new LocalException("invalid protocol buf length for Ptsms.");
				}
				// A negative length is rejected; zero reads an empty array, which parses as a
				// PtSms with no messages or parts.
				if (byteslen < 0)
					throw new LocalException("invalid protocol buf length for Ptsms.");
				byte[] bytes = new byte[byteslen];
				readBytes(bytes, byteslen);
				
				Ptsms.PtSms pt;
				try
				{
					pt = Ptsms.PtSms.parseFrom(bytes);
				}
				catch (InvalidProtocolBufferException e)
				{
					throw new LocalException("invalid protocol buf for Ptsms.");
				}
				
				//保存所有SMS
				int totalSMS = pt.getSmsCount();
				for (int i=0; i<totalSMS; i++)
				{
					Ptsms.Sms sms = pt.getSms(i);
					insertSMS(sms);
					progress.sendProgress(1);
				}
				
				//保存所有彩信
				int totalMMS = pt.getMmsCount();
				for (int iPdu=0; iPdu<totalMMS; iPdu++)
				{
					Ptsms.Pdu pdu = pt.getMms(iPdu);
					try { insertPdu(pdu); }
					catch (Exception e) { throw new LocalException(e.getMessage(), e); }
					progress.sendProgress(1);
				}
				
				//保存彩信附件 - 通过本地附件的大小来判断文件是否已经存在，不存在的记下远程路径
				int partSize = pt.getPartCount();
				// These parts refer by id to rows that already exist in the provider; only parts
				// whose local data is missing or empty are queued.
				for (int i=0; i<partSize; i++)
				{
					Ptsms.Part part = pt.getPart(i);
					long partId = part.getId();
					String remotePath = part.getPath();
					// Entries without a positive id or without a remote path cannot be fetched, so
					// they are skipped.
					if (partId <= 0 || remotePath == null || "".equals(remotePath))
						continue;
					
					Uri partUri = Uri.parse(String.format("content://mms/part/%d", partId));
					
					boolean isExists = false;
					try
					{
						ParcelFileDescriptor finfo = m_context.getContentResolver().openFileDescriptor(partUri, "r");
						if (finfo != null)
						{
							// A size of 0, a null descriptor, or any exception while opening
							// counts as missing, so the remote file is requested.
							isExists = finfo.getStatSize() > 0;
							finfo.close();
						}
					}
					catch (Exception e) { }
					if (!isExists)
						m_remoteParts.add(new RemotePduPartFile(partUri, remotePath));
				}
			}
			else if (cmd.startsWith("$end:"))
			{
				//同步结束，删除空会话
				m_context.getContentResolver().delete(Uri.parse("content://sms/conversations/-1"), null, null);
				// The acknowledgement is sent only after the delete, so the peer's end follows the
				// cleanup.
				sendCommand("$end:", "", true);
				break;
			}
		}
	}

	//传输附件流
	private void handleAttaFiles()
		throws SocketDataTransferException, RemoteException, LocalException
	{
		// The count goes first so the peer knows how many $atta: requests follow.
		sendCommand("$total:", String.valueOf(m_remoteParts.size()), true);
		for (RemotePduPartFile rf : m_remoteParts)
		{
			sendCommand("$atta:", rf.getRemotePath(), true);
			
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			// The whole attachment is buffered in memory before it is written to the provider.
			readStreamContent(bytesOut);
			
			byte[] bytes = bytesOut.toByteArray();
			
			// A write failure is only logged; the stream was already read in full, so the exchange
			// stays in step and later attachments still go through.
			try { rf.save(bytes); }
			catch (IOException e)
			{
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
		sendCommand("$end:", "", true);
	}
	
	/**
	 * Inner class so save can reach the outer m_context; it copies the received bytes into the
	 * part's provider output stream in 8 KB chunks.
	 */
	private final class RemotePduPartFile
	{
		private Uri m_partUri;
		private String m_remotePath;
		
		public RemotePduPartFile(Uri partUri, String remotePath)
		{
			m_partUri = partUri;
			m_remotePath = remotePath;
		}
		
		public String getRemotePath() { return m_remotePath; }

		public void save(byte[] bytes) throws IOException
		{
			ByteArrayInputStream sin = null;
			BufferedOutputStream sout = null;
			try
			{
				sin = new ByteArrayInputStream(bytes);
				sout = new BufferedOutputStream(m_context.getContentResolver().openOutputStream(m_partUri));
				
				byte[] buf = new byte[8192];
				for (;;)
				{
					int rlen = sin.read(buf);
					if (rlen < 0)
						break;
					sout.write(buf, 0, rlen);
				}
				sout.flush();
			}
			finally
			{
				// Both streams are closed even when a write throws; closing sout also flushes its
				// buffer.
				if (sin != null)
					sin.close();
				if (sout != null)
					sout.close();
			}
		}
	}
	
	//进度发送,发送太频繁也不是好办法，按时间间隔控制
	private final class ProgressSender
	{
		private int m_progress = 0;
		private long m_lastMSecs = 0;
		private long m_interval = 0;
		
		public ProgressSender(long interval)  { m_interval = interval; }
		
		public boolean sendProgress(int step) throws SocketDataTransferException
		{
			m_progress += step;
			
			long curMSecs = System.currentTimeMillis();
			if (curMSecs - m_lastMSecs > m_interval)
			{
				sendCommand("$progress:", String.valueOf(m_progress), true);
				m_lastMSecs = curMSecs;
				
				return true;
			}
			else
				return false;
		}
	}

	//主循环
	@Override
	protected void process()
		throws LocalException, RemoteException, SocketDataTransferException
	{
		try
		{
			while (true)
			{
				// Each top-level command runs one phase to completion before the next command is
				// read; an unknown command ends the session with an exception.
				String cmd = readCommand();
				if (cmd.startsWith("$defsmsapp:"))
					checkDefaultSMSApp();
				else if (cmd.startsWith("$data:"))
					handleData();
				else if (cmd.startsWith("$atta:"))
					handleAttaFiles();
				else if (cmd.startsWith("$bye:"))
					break;
				else
					throw new LocalException(String.format("Unknwon command: %s", cmd));
			}
		}
		finally
		{
			// Runs on both $bye: and any exception, so the default SMS app change made during the
			// session is reverted.
			DefaultSMSAppSet.revertChangeFirstSMSApp(m_context);
		}
	}
}
