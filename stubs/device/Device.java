/*
 * Stand-in for the phone's system side under Robolectric, which starts no service and shows no
 * system dialog: it starts the services that the app starts and destroys those that are
 * stopped, opens the app's own activities and goes back when one finishes, accepts the request
 * to change the default SMS app, delivers broadcasts to the app's receivers, keeps the SD card
 * mounted unless told otherwise, and runs the main looper so that broadcasts arrive.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class Device {
	public static final String ACTION_CHANGE_DEFAULT = "android.provider.Telephony.ACTION_CHANGE_DEFAULT";

	public final Application app = RuntimeEnvironment.getApplication();
	public final MessageStore store;
	/** The intents that no app here opens, such as the browser's. */
	public final List<Intent> unopened = new ArrayList<Intent>();
	private final Map<String, ServiceController<? extends Service>> m_services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private final Deque<ActivityController<? extends Activity>> m_activities = new ArrayDeque<ActivityController<? extends Activity>>();
	private final PrintStream m_log;
	private int m_startId = 0;

	public Device(boolean sdCardMounted, PrintStream log) {
		m_log = log;
		ShadowEnvironment.setExternalStorageState(sdCardMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimOperator("00101");
		store = MessageStore.install();
	}

	public Device() {
		this(true, System.out);
	}

	public <T extends Activity> T launch(Class<T> cls) {
		ActivityController<T> ctrl = Robolectric.buildActivity(cls).setup();
		m_activities.push(ctrl);
		step();
		return ctrl.get();
	}

	/** The activity on top, or null when the app has closed. */
	public Activity top() {
		return m_activities.isEmpty() ? null : m_activities.peek().get();
	}

	public Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> ctrl = m_services.get(cls.getName());
		return ctrl == null ? null : ctrl.get();
	}

	/** Delivers a broadcast to the receiver that its intent names, as Android does. */
	public void broadcast(Intent intent) {
		try {
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
			receiver.onReceive(app, intent);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
		step();
	}

	/**
	 * Delivers an incoming SMS to the app's SMS_DELIVER receiver as the phone's radio does: a
	 * GSM SMS-DELIVER PDU (UCS-2 text, time stamp now in UTC) in the "pdus" extra.
	 */
	public void receiveSms(String number, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		String digits = number.replaceAll("[^0-9]", "");
		pdu.write(digits.length());
		pdu.write(number.startsWith("+") ? 0x91 : 0x81);
		pdu.write(bcd(digits.length() % 2 == 0 ? digits : digits + "F"), 0, (digits.length() + 1) / 2);
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2
		byte[] ts = bcd(new SimpleDateFormat("yyMMddHHmmss", Locale.US) {
			{ setTimeZone(TimeZone.getTimeZone("UTC")); }
		}.format(new Date()) + "00");
		pdu.write(ts, 0, ts.length);
		byte[] ud = text.getBytes(Charset.forName("UTF-16BE"));
		pdu.write(ud.length);
		pdu.write(ud, 0, ud.length);
		Intent itn = new Intent("android.provider.Telephony.SMS_DELIVER");
		itn.setClassName(app, "com.dalmenix.smssync.DefaultSMSAppReceiver");
		itn.putExtra("pdus", new Object[] { pdu.toByteArray() });
		itn.putExtra("format", "3gpp");
		broadcast(itn);
	}

	/** Semi-octets: each pair of digits with its two halves swapped. */
	private static byte[] bcd(String digits) {
		byte[] res = new byte[digits.length() / 2];
		for (int i = 0; i < res.length; i++) {
			res[i] = (byte) (Character.digit(digits.charAt(2 * i + 1), 16) << 4 | Character.digit(digits.charAt(2 * i), 16));
		}
		return res;
	}

	/** One round of the system's work; true when anything happened. */
	public synchronized boolean step() {
		boolean busy = false;
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication sa = shadowOf(app);
		for (Intent itn; (itn = sa.getNextStartedService()) != null; busy = true) {
			String cls = itn.getComponent().getClassName();
			ServiceController<? extends Service> ctrl = m_services.get(cls);
			if (ctrl == null) {
				ctrl = Robolectric.buildService(serviceClass(cls), itn).create();
				m_services.put(cls, ctrl);
			}
			ctrl.withIntent(itn).startCommand(0, ++m_startId);
		}
		for (Intent itn; (itn = sa.getNextStoppedService()) != null; busy = true) {
			stopService(itn.getComponent().getClassName());
		}
		for (String cls : new ArrayList<String>(m_services.keySet())) {
			if (shadowOf(m_services.get(cls).get()).isStoppedBySelf()) {
				stopService(cls);
				busy = true;
			}
		}
		for (Intent itn; (itn = sa.getNextStartedActivity()) != null; busy = true) {
			open(itn);
		}
		while (!m_activities.isEmpty() && m_activities.peek().get().isFinishing()) {
			m_activities.pop().pause().stop().destroy();
			if (!m_activities.isEmpty()) m_activities.peek().restart().resume();
			busy = true;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return busy;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void stopService(String cls) {
		ServiceController<? extends Service> ctrl = m_services.remove(cls);
		if (ctrl != null) ctrl.destroy();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent itn) {
		if (ACTION_CHANGE_DEFAULT.equals(itn.getAction())) {
			// the user accepts
			ShadowTelephony.ShadowSms.setDefaultSmsPackage(itn.getStringExtra("package"));
			return;
		}
		if (itn.getComponent() != null && app.getPackageName().equals(itn.getComponent().getPackageName())) {
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(itn.getComponent().getClassName());
				m_activities.push(Robolectric.buildActivity(cls, itn).setup());
				return;
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
		unopened.add(itn);
		m_log.println("[device] no app here opens " + itn.toUri(0));
	}

	/** Runs the device until the condition holds; false when it did not within the time. */
	public boolean runUntil(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				step();
				if (condition.call()) return true;
				if (System.currentTimeMillis() > end) return false;
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the device for the given time. */
	public void run(long ms) {
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, ms);
	}
}
