/*
 * Starts the home activity under Robolectric and checks the text of the version label and of the
 * Backup and Exit buttons once the main looper has run.
 */
package com.dalmenix.smssync;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SMSSyncTest {
	@Test
	public void launchShowsHomeScreen() {
		SMSSync activity = Robolectric.buildActivity(SMSSync.class).setup().get();
		// Runs whatever the activity posted during setup before its views are read.
		ShadowLooper.idleMainLooper();
		assertEquals("Version: 3.0", ((TextView) activity.findViewById(R.id.lbVersion)).getText().toString());
		assertEquals("Backup", ((TextView) activity.findViewById(R.id.btnBackup)).getText().toString());
		assertEquals("Exit", ((TextView) activity.findViewById(R.id.btnExit)).getText().toString());
	}
}
