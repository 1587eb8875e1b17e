/*
 * Base activity that routes lifecycle callbacks to four abstract hooks. It gives each subclass the
 * global StateBag plus a StateBag shared by its class. finish discards the class bag, while
 * finishWithoutClearViewState keeps it for the next instance.
 */
package com.galraria.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class AbsShcActivity extends Activity {
	protected StateBag application = StateBag.application();
	protected StateBag viewState = StateBag.viewState(this);

	public void clearViewState() {
		StateBag.removeViewState(this);
	}

	public void finishWithoutClearViewState() {
		super.finish();
	}

	@Override
	public void finish() {
		clearViewState();
		super.finish();
	}

	public <T extends View> T findViewById(int rid, Class<T> clss) {
		return (T) super.findViewById(rid);
	}

	protected abstract void initialActivity();

	protected abstract void saveData();

	protected abstract void restoreData();

	protected abstract void destoryActivity();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initialActivity runs before super.onCreate and restoreData runs before super.onStart,
		// while saveData and destoryActivity run after their super calls.
		initialActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		restoreData();
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destoryActivity();
	}
}
