/*
 * Shows a horizontal ProgressDialog driven by IProgressUpdate callbacks. onStart and onUpdate
 * store values in volatile fields, and a background thread started by Show polls them every two
 * seconds to set the percentage until onStop sets the stop flag. Show must be called once, before
 * onStop clears the thread reference.
 */
package com.galraria.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressUpdater implements IProgressUpdate {
	volatile boolean m_isCancel = false;
	volatile long m_total = 0;
	volatile long m_cur = 0;
	volatile boolean m_stopFlag = false;

	ProgressDialog m_dlg;
	UpdateThread m_thread;

	public ProgressUpdater(Context context, String title) {
		m_dlg = new ProgressDialog(context);
		m_dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_dlg.setTitle(title);
		m_dlg.setMax(100);
		m_thread = new UpdateThread(this);
	}

	public ProgressDialog getDlg() {
		return m_dlg;
	}

	public void setCancel() {
		m_isCancel = true;
	}

	public void UpdateVal() {
		if (m_total != 0) {
			// The percentage is cur*100/total in long arithmetic, so 250 of 1000 gives 25; a zero
			// total leaves the bar untouched.
			m_dlg.setProgress((int) (m_cur * 100 / m_total));
		}
	}

	public boolean CheckAndStop() {
		if (m_stopFlag) {
			m_dlg.setProgress(100);
			return true;
		}
		return false;
	}

	public void Show() {
		m_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog only sets a flag, and the worker must poll isCancel to
				// stop.
				setCancel();
			}
		});

		m_dlg.show();

		m_thread.start();
	}

	class UpdateThread extends Thread {
		ProgressUpdater m_updater;

		public UpdateThread(ProgressUpdater updater) {
			m_updater = updater;
		}

		@Override
		public void run() {
			while (true) {
				if (m_updater.CheckAndStop()) {
					break;
				}
				m_updater.UpdateVal();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {

				}
			}
		}
	}

	@Override
	public void onStart(long totalVal) {
		m_total = totalVal;
	}

	@Override
	public void onUpdate(long curVal, long totalVal) {
		// The total passed here is ignored, and only the onStart value is used.
		m_cur = curVal;
	}

	@Override
	public void onStop(boolean isErr) {
		m_stopFlag = true;
		m_dlg.dismiss();
		m_thread = null;
	}

	@Override
	public boolean isCancel() {
		return m_isCancel;
	}

	public void dismiss() {
		m_dlg.dismiss();
	}
}
