/*
 * Acquires a PowerManager wake lock as soon as it is built through LockWake and holds it until
 * release. The default is a bright-screen lock tagged with the activity's class name.
 */
package com.galraria.ui;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

public final class ScreenWaker {
	private PowerManager.WakeLock m_locker;

	private ScreenWaker(PowerManager.WakeLock locker) {
		m_locker = locker;
	}

	public static ScreenWaker LockWake(Context context, String tag, int flag) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock locker = pm.newWakeLock(flag, tag);
		locker.acquire();
		return new ScreenWaker(locker);
	}
	public static ScreenWaker LockWake(Context context, String tag) {
		return LockWake(context, tag, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
	}

	public static ScreenWaker LockWake(Activity activity) {
		return LockWake(activity, activity.getClass().getName());
	}

	public void release() {
		try {
			// Any exception from release, such as releasing twice, is swallowed.
			m_locker.release();
		} catch (Exception e) {
		}
	}
}
