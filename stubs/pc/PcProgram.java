/*
 * Stand-in for the PC program that drives the phone through SyncService (port 44441) and
 * AdbSyncService. It sends one command line to port 44441, prints the answer and, on "1",
 * connects to the command's port and plays that protocol from the PC's side, printing what
 * comes back. With --adb it skips port 44441 and connects to the port at once (the ADB route).
 *
 *   PcProgram [--host HOST] [--adb] [--csv FILE] [--out DIR] COMMAND
 *
 * COMMAND: hello://x, backup://x:PORT[/mms], restore://x:PORT, device2://x:PORT,
 * backup2://x:PORT[/mms], restore2://x:PORT, backup3://x:PORT, restore3://x:PORT, or any
 * other line. The restores send the messages of the CSV file (header: date,sent,number,text,
 * subject,file); the backups save attachments and parts into DIR.
 */
package pc;

import com.dalmenix.smssync.CSVHelper;
import com.dalmenix.smssync.v3.Ptsms;
import com.galraria.base64.Base64Decoder;
import com.galraria.base64.Base64Encoder;
import com.galraria.io.FileHelper;
import com.galraria.io.PathHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PcProgram {
	public static final int SYNC_PORT = 44441;
	private static final int RECEIVED = 1, SENT = 2, PDU_FROM = 137, PDU_TO = 151;

	private final PrintStream out;
	private String host = "127.0.0.1";
	private boolean adb;
	private File csv;
	private File outDir = new File("attachments");
	private BufferedInputStream in;
	private OutputStream os;

	public PcProgram(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) {
		System.exit(new PcProgram(System.out).run(args));
	}

	/** Plays the command; 0 when it went through. */
	public int run(String... args) {
		String command = null;
		for (int i = 0; i < args.length; i++) {
			if ("--host".equals(args[i])) host = args[++i];
			else if ("--adb".equals(args[i])) adb = true;
			else if ("--csv".equals(args[i])) csv = new File(args[++i]);
			else if ("--out".equals(args[i])) outDir = new File(args[++i]);
			else command = args[i];
		}
		try {
			if (command == null) throw new IllegalArgumentException("no command");
			if (!adb && !ask(command)) return 0;
			URI uri = new URI(command);
			play(uri.getScheme(), uri.getPort(), uri.getPath() != null && uri.getPath().startsWith("/mms"));
			return 0;
		} catch (Exception e) {
			out.println("error: " + e.getMessage());
			return 1;
		}
	}

	/** Sends the command to port 44441 and prints the answer; true when the phone said "1". */
	private boolean ask(String command) throws Exception {
		Socket s = connect(SYNC_PORT);
		try {
			open(s);
			send(command);
			for (String line; (line = line()) != null;) {
				out.println("answer: " + line);
				if (line.startsWith("0:")) out.println("error: " + Base64Decoder.decode(line.substring(2), "utf-8"));
				if ("1".equals(line)) return true;
			}
			return false;
		} finally {
			s.close();
		}
	}

	private void play(String protocol, int port, boolean mms) throws Exception {
		Socket s = connect(port);
		try {
			open(s);
			if ("backup".equals(protocol)) backup(false, mms);
			else if ("backup2".equals(protocol)) backup(true, mms);
			else if ("restore".equals(protocol)) restore(false);
			else if ("restore2".equals(protocol)) restore(true);
			else if ("device2".equals(protocol)) device2();
			else if ("backup3".equals(protocol)) backup3();
			else if ("restore3".equals(protocol)) restore3();
			else throw new IllegalArgumentException("no protocol " + protocol);
			out.println("done");
		} finally {
			s.close();
		}
	}

	/** The phone opens its port a moment after it answers. */
	private Socket connect(int port) throws Exception {
		for (int tries = 0;; tries++) {
			try {
				Socket s = new Socket(host, port);
				s.setSoTimeout(60000);
				return s;
			} catch (IOException e) {
				if (tries >= 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	private void open(Socket s) throws IOException {
		in = new BufferedInputStream(s.getInputStream());
		os = s.getOutputStream();
	}

	private void send(String line) throws IOException {
		os.write((line + "\n").getBytes("utf-8"));
		os.flush();
	}

	private String line() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			if (b == -1) return buf.size() == 0 ? null : buf.toString("utf-8");
			if (b != '\r') buf.write(b);
		}
		return buf.toString("utf-8");
	}

	/** The phone's next line; its $error: ends the play. */
	private String expect() throws IOException {
		String line = line();
		if (line == null) throw new IOException("the phone closed the connection");
		if (line.startsWith("$error:")) throw new IOException("the phone says: " + Base64Decoder.decode(line.substring(7), "utf-8"));
		return line;
	}

	private String expect(String tag) throws IOException {
		String line = expect();
		if (!line.startsWith(tag)) throw new IOException("expected " + tag + " but got " + line);
		return line.substring(tag.length());
	}

	private byte[] bytes(int len) throws IOException {
		byte[] buf = new byte[len];
		for (int n = 0; n < len;) {
			int r = in.read(buf, n, len - n);
			if (r < 0) throw new IOException("the phone closed the connection");
			n += r;
		}
		return buf;
	}

	private static String b64(String s) {
		return Base64Encoder.encode(s, "utf-8");
	}

	private static String text(String b64) {
		return Base64Decoder.decode(b64, "utf-8").replace("\n", "\\n");
	}

	private File save(String name, byte[] data) throws IOException {
		outDir.mkdirs();
		File f = new File(outDir, name);
		FileHelper.WriteAllBytes(f.getPath(), data, false);
		return f;
	}

	// ---- v1 and v2: backup, backup2

	private void backup(boolean v2, boolean mms) throws IOException {
		while (true) {
			String line = expect();
			if (line.startsWith("$sms:")) {
				String[] f = line.substring(5).split(",", -1);
				int atts = Integer.parseInt(f[6]);
				out.println(String.format("sms date=%s sent=%s number=%s person=%s text=%s subject=%s attachments=%d",
						f[0], f[1], text(f[2]), text(f[3]), text(f[4]), text(f[5]), atts));
				if (mms && atts > 0) {
					send("1");
					for (int i = 0; i < atts; i++) receiveAttachment();
				}
			} else if (line.startsWith("$end:")) {
				send("$batch:");
			} else if (line.startsWith("$bye:")) {
				if (v2) send("$bye:");
				return;
			} else if (line.startsWith("$count:") || line.startsWith("$version:")) {
				out.println(line.substring(1));
			} else if (line.startsWith("$device:") || line.startsWith("$uid:")) {
				out.println(line.substring(1, line.indexOf(':') + 1) + text(line.substring(line.indexOf(':') + 1)));
			}
		}
	}

	private void receiveAttachment() throws IOException {
		String[] info = expect("$atta:").split(",", 2);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String line; !".".equals(line = expect());) {
			byte[] b = Base64Decoder.decode(line);
			if (b != null) data.write(b);
		}
		File f = save(info.length > 1 ? new File(info[1]).getName() : "Unknown", data.toByteArray());
		out.println(String.format("attachment %s (%s): %d bytes, saved as %s", f.getName(), info[0], data.size(), f.getPath()));
		send(".");
	}

	// ---- restores: the CSV file

	private static final class Row {
		long date;
		boolean sent;
		String number, text, subject;
		File file;
	}

	private List<Row> rows() throws IOException {
		if (csv == null) throw new IllegalArgumentException("a restore needs --csv FILE");
		List<Row> rows = new ArrayList<Row>();
		BufferedInputStream sin = new BufferedInputStream(new FileInputStream(csv));
		try {
			HashMap<String, Integer> header = new HashMap<String, Integer>();
			boolean more = CSVHelper.utf8CSVHeader(header, sin);
			while (more) {
				ArrayList<String> cells = new ArrayList<String>();
				more = CSVHelper.utf8CSVRow(cells, sin, false);
				if (cells.size() < 2) continue;
				Row r = new Row();
				r.date = Long.parseLong(CSVHelper.getCell(header, cells, "date", "0").trim());
				r.sent = "1".equals(CSVHelper.getCell(header, cells, "sent", "0").trim());
				r.number = CSVHelper.getCell(header, cells, "number", "");
				r.text = CSVHelper.getCell(header, cells, "text", "");
				r.subject = CSVHelper.getCell(header, cells, "subject", "");
				String file = CSVHelper.getCell(header, cells, "file", "");
				if (!"".equals(file)) r.file = new File(csv.getAbsoluteFile().getParentFile(), file);
				rows.add(r);
			}
		} finally {
			sin.close();
		}
		return rows;
	}

	private static String mimeType(File f) {
		String type = URLConnection.guessContentTypeFromName(f.getName());
		return type != null ? type : ".vcf".equals(PathHelper.getFileExt(f.getName())) ? "text/x-vcard" : "application/octet-stream";
	}

	private void defaultSmsApp(String answer) throws IOException {
		if ("1".equals(answer)) {
			out.println("the phone asks to become the default SMS app");
			send("$defsmsapp:");
		}
	}

	/** Sends one attachment as SyncRestoreThread and SyncRestoreThreadV2 receive it. */
	private void sendAttachment(String mimeType, String name, byte[] data) throws IOException {
		send("$atta:" + mimeType + "," + name);
		for (int i = 0; i < data.length; i += 3 * 1024) {
			send(Base64Encoder.encode(data, i, Math.min(3 * 1024, data.length - i)));
		}
		send(".");
		expect(".");
	}

	private void restore(boolean v2) throws IOException {
		List<Row> rows = rows();
		if (v2) expect("$ready:");
		defaultSmsApp(expect("$defsmsapp:"));
		send("$batch:");
		for (Row r : rows) {
			// an MMS: its text goes as a text part before the file, as the backups give them
			boolean withText = r.file != null && !"".equals(r.text);
			int count = r.file == null ? 0 : withText ? 2 : 1;
			send(String.format("$sms:%d,%d,%s,%s,%s,%d", r.date, r.sent ? 1 : 0, b64(r.number), b64(r.text), b64(r.subject), count));
			if (count == 0) continue;
			if (!v2 && !"1".equals(expect())) {
				out.println("the phone has the message of " + r.date + " already");
				continue;
			}
			if (withText) sendAttachment("text/plain", "text_0.txt", r.text.getBytes("utf-8"));
			sendAttachment(mimeType(r.file), r.file.getName(), FileHelper.ReadAllBytes(r.file.getPath()));
		}
		send("$end:");
		expect("$batch:");
		send("$bye:");
		while (line() != null) {
		}
		out.println("sent " + rows.size() + " messages");
	}

	// ---- device2

	private void device2() throws IOException {
		expect("$ready:");
		for (String field : expect("$hello:").split(";")) out.println("device " + field);
		send("$bye:");
	}

	// ---- v3: Ptsms messages

	private void backup3() throws IOException {
		expect("$ready:");
		send("$data:");
		List<Ptsms.Part> withPath = new ArrayList<Ptsms.Part>();
		for (String line; !(line = expect()).startsWith("$end:");) {
			if (!line.startsWith("$proto:")) throw new IOException("expected $proto: but got " + line);
			Ptsms.PtSms pt = Ptsms.PtSms.parseFrom(bytes(Integer.parseInt(line.substring(7).trim())));
			for (Ptsms.Contact c : pt.getContactList())
				out.println(String.format("contact id=%d raw=%d %s data1=%s", c.getId(), c.getRawId(), c.getMimetype(), c.getData1()));
			for (Ptsms.ThreadAddr a : pt.getAddrList())
				out.println(String.format("address id=%d num=%s", a.getId(), a.getNum()));
			for (Ptsms.Thread t : pt.getThreadList())
				out.println(String.format("thread id=%d date=%d addresses=%s", t.getId(), t.getDate(), t.getAddrIds()));
			for (Ptsms.Sms m : pt.getSmsList())
				out.println(String.format("sms id=%d thread=%d addr=%s date=%d type=%d body=%s", m.getId(), m.getThreadId(), m.getAddr(), m.getDate(), m.getType(), m.getBody()));
			for (Ptsms.Pdu p : pt.getMmsList()) {
				StringBuilder addrs = new StringBuilder();
				for (Ptsms.PduAddr a : p.getAddrList()) addrs.append(' ').append(a.getType()).append(':').append(a.getNum());
				out.println(String.format("mms id=%d thread=%d date=%d box=%d subject=%s addr=%s", p.getId(), p.getThreadId(), p.getDate(), p.getMsgbox(), p.getSubject(), addrs.toString().trim()));
			}
			for (Ptsms.Part p : pt.getPartList()) {
				out.println(String.format("part id=%d mms=%d type=%s name=%s text=%s", p.getId(), p.getPduId(), p.getContentType(), p.getFileName(), p.getText()));
				if (!"".equals(p.getPath())) withPath.add(p);
			}
		}
		for (Ptsms.Part p : withPath) {
			send("$atta:" + p.getId());
			byte[] data = readStream();
			File f = save("part" + p.getId() + "_" + new File(p.getFileName()).getName(), data);
			out.println(String.format("part %d: %d bytes, saved as %s", p.getId(), data.length, f.getPath()));
		}
		send("$bye:");
		expect("$bye:");
	}

	private byte[] readStream() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String line; !(line = expect()).startsWith("$end:");) {
			if (!line.startsWith("$block:")) throw new IOException("expected $block: but got " + line);
			data.write(bytes(Integer.parseInt(line.substring(7).trim())));
		}
		return data.toByteArray();
	}

	private Ptsms.Thread thread(String number) {
		return Ptsms.Thread.newBuilder().addAddr(Ptsms.ThreadAddr.newBuilder().setNum(number)).build();
	}

	private Ptsms.PtSms messages(List<Row> rows) {
		Ptsms.PtSms.Builder pt = Ptsms.PtSms.newBuilder().setReq("restore");
		for (Row r : rows) {
			if (r.file == null) {
				pt.addSms(Ptsms.Sms.newBuilder().setAddr(r.number).setDate(r.date).setDateSent(r.date)
						.setType(r.sent ? SENT : RECEIVED).setBody(r.text).setThread(thread(r.number)));
				continue;
			}
			Ptsms.Pdu.Builder pdu = Ptsms.Pdu.newBuilder().setDate(r.date / 1000).setDateSent(r.date / 1000)
					.setMsgbox(r.sent ? SENT : RECEIVED).setSubject(r.subject).setThread(thread(r.number))
					.addAddr(Ptsms.PduAddr.newBuilder().setNum(r.number).setType(r.sent ? PDU_TO : PDU_FROM));
			if (!"".equals(r.text)) {
				pdu.addPart(Ptsms.Part.newBuilder().setContentType("text/plain").setFileName("text_0.txt").setText(r.text));
			}
			pdu.addPart(Ptsms.Part.newBuilder().setContentType(mimeType(r.file)).setFileName(r.file.getName())
					.setPath(r.file.getAbsolutePath()));
			pt.addMms(pdu);
		}
		return pt.build();
	}

	private void restore3() throws IOException {
		List<Row> rows = rows();
		expect("$ready:");
		send("$defsmsapp:");
		defaultSmsApp(expect("$defsmsapp:"));
		send("$data:");
		byte[] data = messages(rows).toByteArray();
		send("$proto:" + data.length);
		os.write(data);
		send("$end:");
		for (String line; !(line = expect()).startsWith("$end:");) {
			if (line.startsWith("$progress:")) out.println("progress " + line.substring(10));
		}
		send("$atta:");
		out.println("the phone asks for " + expect("$total:") + " files");
		for (String path; !(path = expect()).startsWith("$end:");) {
			path = path.substring("$atta:".length());
			byte[] file = FileHelper.ReadAllBytes(path);
			send("$block:" + file.length);
			os.write(file);
			send("$end:");
			out.println("sent " + path + ": " + file.length + " bytes");
		}
		send("$bye:");
		while (line() != null) {
		}
		out.println("sent " + rows.size() + " messages");
	}
}
