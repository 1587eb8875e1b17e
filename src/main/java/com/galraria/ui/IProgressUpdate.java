package com.galraria.ui;

/**
 * Receives the progress of a long operation; ProgressUpdater shows it in a dialog.
 */
public interface IProgressUpdate {
	void onStart(long totalVal);

	void onUpdate(long curVal, long totalVal);

	void onStop(boolean isErr);

	boolean isCancel();
}
