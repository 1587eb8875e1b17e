/*
 * Static helpers that build an AlertDialog from a title, message and icon and show it at once.
 * Overloads fill in the default button labels, icons and do-nothing listeners. Callers get no
 * dialog handle back, and results arrive only through the click listeners or PromptCallback.
 */
package com.galraria.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class MessageBox {
	/**
	 * These shared labels are used by every overload that takes no button text, so changing them
	 * affects all later dialogs.
	 */
	public static String defaultOK = "OK";
	public static String defaultCancel = "Cancel";

	public static AlertDialog.Builder initialAlertDialog(Context context, String title, String msg, int icon) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setIcon(icon);
		return dlg;
	}

	public static void alert(Context context, String title, String msg, String okStr, DialogInterface.OnClickListener onClick, int icon) {
		AlertDialog.Builder dlg = initialAlertDialog(context, title, msg, icon);
		// With a null listener no positive button is added, so the dialog has no button at all.
		if (onClick != null) {
			dlg.setPositiveButton(okStr, onClick);
		}
		dlg.show();
	}

	public static void alert(Context context, String title, String msg, DialogInterface.OnClickListener onClick, int icon) {
		alert(context, title, msg, defaultOK, onClick, icon);
	}

	public static void alert(Context context, String title, String msg, DialogInterface.OnClickListener onClick) {
		alert(context, title, msg, onClick, android.R.drawable.ic_dialog_info);
	}

	/**
	 * Passes an empty listener rather than null so the dialog still shows an OK button that just
	 * closes it.
	 */
	public static void alert(Context context, String title, String msg) {
		alert(context, title, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * Same as alert but with the system alert icon instead of the info icon.
	 */
	public static void exception(Context context, String title, String msg, DialogInterface.OnClickListener onClick) {
		alert(context, title, msg, onClick, android.R.drawable.ic_dialog_alert);
	}

	public static void exception(Context context, String title, String msg) {
		exception(context, title, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	public static void question(Context context, String title, String msg, String yesStr,
			DialogInterface.OnClickListener onYes, String noStr, DialogInterface.OnClickListener onNo) {
		AlertDialog.Builder dlg = initialAlertDialog(context, title, msg, android.R.drawable.ic_dialog_info);
		// Each button is added only when its listener is non-null, so passing null for onNo yields
		// a single-button dialog.
		if (onYes != null) {
			dlg.setPositiveButton(yesStr, onYes);
		}
		if (onNo != null) {
			dlg.setNegativeButton(noStr, onNo);
		}
		dlg.show();
	}

	public static void question(Context context, String title, String msg,
			DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
		question(context, title, msg, defaultOK, onYes, defaultCancel, onNo);
	}

	/**
	 * Supplies an empty Cancel listener so both buttons appear, and Cancel only closes the dialog.
	 */
	public static void question(Context context, String title, String msg,
			DialogInterface.OnClickListener onYes) {
		question(context, title, msg, onYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	public interface PromptCallback {
		void callback(boolean confirmed, String text);
	}

	public static void prompt(Context context, String title, String defVal, String msg, String yesStr, String noStr,
			PromptCallback callback) {
		AlertDialog.Builder dlg = initialAlertDialog(context, title, msg, android.R.drawable.ic_dialog_info);
		// The EditText is created per call and captured by the positive listener, which reads its
		// text at click time.
		final EditText txtInput = new EditText(context);
		if (defVal != null) {
			txtInput.setText(defVal);
		}
		dlg.setView(txtInput);
		dlg.setPositiveButton(yesStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.callback(true, txtInput.getText().toString());
			}
		});

		dlg.setNegativeButton(noStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel always reports an empty string, never the typed text.
				callback.callback(false, "");
			}
		});
		dlg.show();
	}

	public static void prompt(Context context, String title, String defVal, String msg, PromptCallback callback) {
		prompt(context, title, defVal, msg, defaultOK, defaultCancel, callback);
	}

	/**
	 * Starts the input empty because defVal is passed as null.
	 */
	public static void prompt(Context context, String title, String msg, PromptCallback callback) {
		prompt(context, title, null, msg, callback);
	}

}
