/*
 * The start (see README): launches SMSSync under Robolectric with the stand-ins of this folder
 * and prints what the screen shows; then plays the steps of -Dsteps in order, printing the
 * screen after each, and keeps the device running for -Dhold seconds (so that the PC program
 * can reach SyncService). -Dsdcard=removed unmounts the SD card.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmenix.smssync.LocalTransferService;
import com.dalmenix.smssync.SMSSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.PrintStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Start {
	private final PrintStream out = System.out;
	private Device device;

	@Test
	public void start() {
		device = new Device(!"removed".equals(System.getProperty("sdcard")), out);
		device.launch(SMSSync.class);
		printScreen("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			play(step);
			settle();
			printScreen(step);
		}
		device.run(1000L * Integer.parseInt(System.getProperty("hold", "0").trim()));
	}

	private void play(String step) {
		String[] w = step.split("\\s+", 3);
		String arg = w.length > 1 ? step.substring(w[0].length()).trim() : "";
		switch (w[0]) {
		case "tap":
			view(arg).performClick();
			break;
		case "type":
			((TextView) view(w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "press":
			dialogButton(arg).performClick();
			break;
		case "pick":
			pick(arg);
			break;
		case "back":
			device.top().onBackPressed();
			break;
		case "sms":
			device.receiveSms(w[1], w.length > 2 ? w[2] : "");
			break;
		case "adb":
			Intent itn = new Intent();
			itn.setClassName(device.app, "com.dalmenix.smssync.AdbSyncBroadcastReceiver");
			itn.setData(Uri.parse(arg));
			device.broadcast(itn);
			break;
		case "wait":
			device.run(1000L * Integer.parseInt(arg));
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + step);
		}
	}

	private View view(String idName) {
		Activity top = device.top();
		int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
		View v = id == 0 ? null : top.findViewById(id);
		if (v == null) throw new IllegalArgumentException("no view " + idName + " on the screen");
		return v;
	}

	private static AlertDialog dialog() {
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return dlg != null && dlg.isShowing() ? dlg : null;
	}

	private Button dialogButton(String text) {
		AlertDialog dlg = dialog();
		if (dlg != null) {
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button b = dlg.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && text.equalsIgnoreCase(b.getText().toString())) return b;
			}
		}
		throw new IllegalArgumentException("no dialog button " + text);
	}

	private void pick(String item) {
		AlertDialog dlg = dialog();
		CharSequence[] items = dlg == null ? null : items(dlg);
		for (int i = 0; items != null && i < items.length; i++) {
			if (item.equals(items[i].toString()) || item.equals(String.valueOf(i))) {
				shadowOf(dlg).clickOnItem(i);
				return;
			}
		}
		throw new IllegalArgumentException("no dialog item " + item);
	}

	private static CharSequence[] items(AlertDialog dlg) {
		return dlg.getListView() == null ? null : shadowOf(dlg).getItems();
	}

	/** Runs the device while a backup or restore goes on. */
	private void settle() {
		device.run(300);
		device.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return device.service(LocalTransferService.class) == null;
			}
		}, 30000);
		device.run(100);
	}

	private void printScreen(String after) {
		out.println("== screen after: " + after);
		Activity top = device.top();
		if (top == null) {
			out.println("(the app has closed)");
			return;
		}
		out.println("[" + top.getClass().getSimpleName() + "]");
		printViews(top.getWindow().getDecorView());
		AlertDialog dlg = dialog();
		if (dlg != null) {
			out.println("[dialog] " + shadowOf(dlg).getTitle());
			if (shadowOf(dlg).getMessage() != null && shadowOf(dlg).getMessage().length() > 0) out.println("  message: " + shadowOf(dlg).getMessage());
			CharSequence[] items = items(dlg);
			for (int i = 0; items != null && i < items.length; i++) out.println("  item " + i + ": " + items[i]);
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button b = dlg.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE) out.println("  button: " + b.getText());
			}
		}
	}

	private void printViews(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		String name = v.getId() == View.NO_ID || v.getId() >>> 24 != 0x7f ? null : v.getResources().getResourceEntryName(v.getId());
		if (name != null && v instanceof TextView) {
			out.println("  " + name + ": " + ((TextView) v).getText());
		} else if (name != null && v instanceof ProgressBar) {
			out.println("  " + name + ": " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printViews(((ViewGroup) v).getChildAt(i));
		}
	}
}
