/*
 * Sends the phone's contacts and message store to the remote side on request. process serves three
 * commands: "$data:" streams every table, "$atta:" streams the content of one MMS part, and
 * "$bye:" is echoed back before the thread ends. sendData reads contacts, canonical addresses,
 * threads, SMS, MMS and parts in that order. It builds protobuf PtSms messages tagged with the
 * table name in req, sending each once it holds 100 records, then any smaller remainder, and
 * finally "$end:". Rows are read through CursorEx, so absent or null columns become empty values
 * rather than errors.
 */
package com.dalmenix.smssync.v3;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalmenix.smssync.v2.AbsSyncThread;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class SyncBackupThreadV3 extends AbsSyncThread {

	/**
	 * Records per PtSms message before it is sent and a fresh builder is started.
	 */
	private static final int RECORD_BUF_SIZE = 100;

	public SyncBackupThreadV3(Context context, int port, Runnable onEnd) {
		super(context, port, onEnd);
	}

	private void sendPt(Ptsms.PtSms.Builder pt) throws SocketDataTransferException, RemoteException, LocalException {

		// Each message is framed as a "$proto:" command carrying the byte length, followed by
		// exactly that many raw bytes, so the peer knows where one message ends.
		byte[] bytes = pt.build().toByteArray();

		sendCommand("$proto:", String.valueOf(bytes.length), false);

		sendBytes(bytes, 0, bytes.length, true);
	}

	private void getPduAddr(long pduId, Ptsms.Pdu.Builder pdu) {

		String uri = String.format("content://mms/%d/addr", pduId);

		CursorEx cs = CursorEx.FromCursor(
				m_context.getContentResolver().query(Uri.parse(uri), null, null, null, null));
		if (cs != null) {
			try {
				while (cs.getCursor().moveToNext()) {
					Ptsms.PduAddr.Builder addr = Ptsms.PduAddr.newBuilder();

					addr.setId(cs.getLong("_id"));
					addr.setPduId(cs.getLong("msg_id"));

					addr.setNum(cs.getString("address"));
					addr.setType(cs.getInt("type"));

					pdu.addAddr(addr);
				}
			}
			finally {
				cs.getCursor().close();
			}
		}
	}

	private void sendData() throws LocalException, RemoteException, SocketDataTransferException {

		// pt is reused across all six blocks; each block starts a new builder and req tag before
		// adding its rows.
		Ptsms.PtSms.Builder pt = Ptsms.PtSms.newBuilder();

		pt.setReq("contacts");

		{
			int records = 0;

			CursorEx cs = CursorEx.FromCursor(
					m_context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null));
			// A null contacts query is skipped and the backup goes on; the sms, mms and parts
			// queries below throw instead.
			if (cs != null) {
				try {
					while (cs.getCursor().moveToNext()) {
						Ptsms.Contact.Builder ct = Ptsms.Contact.newBuilder();

						ct.setId(cs.getLong("_id"));
						ct.setRawId(cs.getLong(ContactsContract.Data.RAW_CONTACT_ID));
						ct.setMimetype(cs.getString(ContactsContract.Data.MIMETYPE));
						ct.setData1(cs.getString(ContactsContract.Data.DATA1));
						ct.setData2(cs.getString(ContactsContract.Data.DATA2));
						ct.setData3(cs.getString(ContactsContract.Data.DATA3));
						ct.setData4(cs.getString(ContactsContract.Data.DATA4));
						ct.setData5(cs.getString(ContactsContract.Data.DATA5));

						pt.addContact(ct);

						records += 1;
						// With 250 rows this sends 100, then 100, then 50 after the loop; with 200
						// rows the counter is 0 when the loop ends, so no empty message follows.
						if (records >= RECORD_BUF_SIZE) {
							sendPt(pt);
							pt = Ptsms.PtSms.newBuilder();
							pt.setReq("contacts");
							records = 0;
						}
					}
				}
				finally {
					cs.getCursor().close();
				}
			}

			if (records > 0) {
				sendPt(pt);
			}
		}

		{
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("canonical-addresses");

			int records = 0;

			CursorEx cs = CursorEx.FromCursor(
					m_context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"), null, null, null, null));
			if (cs != null) {
				try {
					while (cs.getCursor().moveToNext()) {

						Ptsms.ThreadAddr.Builder addr = Ptsms.ThreadAddr.newBuilder();

						String number = cs.getString("address");
						addr.setId(cs.getLong("_id"));
						addr.setNum(number);

						pt.addAddr(addr);

						records += 1;
						if (records >= RECORD_BUF_SIZE) {
							sendPt(pt);
							pt = Ptsms.PtSms.newBuilder();
							pt.setReq("canonical-addresses");
							records = 0;
						}
					}
				}
				finally {
					cs.getCursor().close();
				}

				if (records > 0) {
					sendPt(pt);
				}
			}
		}

		{
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("threads");

			int records = 0;

			CursorEx cs = CursorEx.FromCursor(
					m_context.getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"), null, null, null, null));
			if (cs != null) {
				try {
					while (cs.getCursor().moveToNext()) {

						Ptsms.Thread.Builder td = Ptsms.Thread.newBuilder();

						td.setId(cs.getLong("_id"));
						td.setDate(cs.getLong("date"));
						// recipient_ids goes out unparsed, as one string.
						td.setAddrIds(cs.getString("recipient_ids"));

						pt.addThread(td);

						records += 1;
						if (records >= RECORD_BUF_SIZE) {
							sendPt(pt);
							pt = Ptsms.PtSms.newBuilder();
							pt.setReq("threads");
							records = 0;
						}
					}
				}
				finally {
					cs.getCursor().close();
				}

				if (records > 0) {
					sendPt(pt);
				}
			}
		}

		{
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("sms");

			int records = 0;

			CursorEx cs = CursorEx.FromCursor(
					m_context.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null));
			// A null query here ends the backup with a LocalException; the same holds for mms and
			// parts.
			if (cs == null) {
				throw new LocalException("can not query content://sms");
			}

			try {
				while (cs.getCursor().moveToNext()) {
					Ptsms.Sms.Builder sms = Ptsms.Sms.newBuilder();

					sms.setId(cs.getLong("_id"));

					sms.setThreadId(cs.getLong("thread_id"));

					sms.setAddr(cs.getString("address")); 
					sms.setDate(cs.getLong("date"));
					sms.setDateSent(cs.getLong("date_sent")); 

					sms.setSubject(cs.getString("subject")); 
					sms.setBody(cs.getString("body")); 
					sms.setSvcCenter(cs.getString("service_center")); 

					// Where the cursor has no sim_id column, CursorEx reads it as 0.
					sms.setSim(cs.getInt("sim_id")); 
					sms.setType(cs.getInt("type"));

					pt.addSms(sms);

					records += 1;
					if (records >= RECORD_BUF_SIZE) {
						sendPt(pt);
						pt = Ptsms.PtSms.newBuilder();
						pt.setReq("sms");
						records = 0;
					}
				}
			}
			finally {
				cs.getCursor().close();
			}

			if (records > 0) {
				sendPt(pt);
			}
		}

		{
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("mms");

			int records = 0;

			CursorEx cs = CursorEx.FromCursor(
					m_context.getContentResolver().query(Uri.parse("content://mms"), null, null, null, null));
			if (cs == null) {
				throw new LocalException("can not query content://mms");
			}

			try {
				while (cs.getCursor().moveToNext()) {
					Ptsms.Pdu.Builder pdu = Ptsms.Pdu.newBuilder();

					long pduId = cs.getLong("_id");

					pdu.setId(pduId);
					pdu.setThreadId(cs.getLong("thread_id"));

					pdu.setDate(cs.getLong("date"));	
					pdu.setDateSent(cs.getLong("date_sent"));

					pdu.setMsgbox(cs.getInt("msg_box"));

					// The subject is re-decoded from iso-8859-1 bytes as utf-8.
					String sub = cs.getString("sub");
					if ((sub != null) && !"".equals(sub)) {
						try {
							sub = new String(sub.getBytes("iso-8859-1"), "utf-8");
						} catch (UnsupportedEncodingException ue) {
						}
					}
					pdu.setSubject(sub);

					pdu.setContentType(cs.getString("ct_t"));

					// Runs a nested query per MMS row while the outer cursor is still open, adding
					// that PDU's addresses before the PDU joins the batch.
					getPduAddr(pduId, pdu);

					pt.addMms(pdu);

					records += 1;
					if (records >= RECORD_BUF_SIZE) {
						sendPt(pt);
						pt = Ptsms.PtSms.newBuilder();
						pt.setReq("mms");
						records = 0;
					}
				}
			}
			finally {
				cs.getCursor().close();
			}

			if (records > 0) {
				sendPt(pt);
			}
		}

		{
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("parts");

			int records = 0;

			CursorEx cs = CursorEx.FromCursor(
					m_context.getContentResolver().query(Uri.parse("content://mms/part"), null, null, null, null));
			if (cs == null) {
				throw new LocalException("can not query content://mms/part");
			}

			try {
				while (cs.getCursor().moveToNext()) {
					Ptsms.Part.Builder part = Ptsms.Part.newBuilder();

					part.setId(cs.getLong("_id"));
					part.setPduId(cs.getLong("mid"));

					part.setSeq(cs.getInt("seq"));
					part.setContentType(cs.getString("ct"));
					part.setName(cs.getString("name"));
					part.setContentId(cs.getString("cid"));
					part.setFileName(cs.getString("cl"));

					// The part's bytes are not included in this message; sendAttaContent serves
					// them separately for this _id.
					part.setPath(cs.getString("_data"));
					part.setText(cs.getString("text"));

					pt.addPart(part);

					records += 1;
					if (records >= RECORD_BUF_SIZE) {
						sendPt(pt);
						pt = Ptsms.PtSms.newBuilder();
						pt.setReq("parts");
						records = 0;
					}
				}
			}
			finally {
				cs.getCursor().close();
			}

			if (records > 0) {
				sendPt(pt);
			}
		}

		// Sent once all six tables are out, including when some were empty or skipped.
		sendCommand("$end:", "", true);
	}
	
	private void sendAttaContent(String attaId) throws LocalException, SocketDataTransferException {
		
		long partId;
		try {
			// The id is trimmed first, so " 17" reads as 17.
			partId = Long.parseLong(attaId.trim());
		} catch (NumberFormatException ne) {
			// An unparsable id still gets an end-of-stream reply, so the peer is not left waiting
			// for content.
			sendStreamContentEnd(true);

			Log.e(getClass().getName(), "invalid part id: " + attaId, ne);
			return;
		}

		String uri = String.format("content://mms/part/%d", partId);
		try {
			InputStream is = m_context.getContentResolver().openInputStream(Uri.parse(uri));
			
			sendStreamContent(is, true);
			
		} catch (FileNotFoundException fe) {
			
			// A part that cannot be opened ends the stream empty, the same reply as a bad id.
			sendStreamContentEnd(true);

			Log.e(getClass().getName(), fe.getMessage(), fe);
		}
	}

	@Override
	protected void process() throws LocalException, RemoteException, SocketDataTransferException {
		
		while (true) {
			// Any number of "$data:" and "$atta:" requests may come, in any order, before "$bye:".
			String cmd = readFeedback(new String[] {"$data:", "$atta:", "$bye:"});
			if (cmd.startsWith("$data:")) {
				sendData();
				continue;
			}
			
			if (cmd.startsWith("$atta:")) {
				sendAttaContent(cmd.substring("$atta:".length()));
				continue;
			}
			
			if (cmd.startsWith("$bye:")) {
				sendCommand("$bye:", "", true);
				return;
			}
		}
	}
}
