/*
 * Checks Util's file name helpers, its pseudo device id and model, and the SD card path, which
 * follows Robolectric's external storage state.
 */
package com.dalmenix.smssync.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void fileNameParts() {
		assertEquals("photo", Util.getFileNameWithoutExt("/sd/dcim/photo.jpg", "x"));
		// A dot in a directory name is not taken as an extension, and an empty path yields the
		// given default.
		assertEquals("photo", Util.getFileNameWithoutExt("/sd/v1.2/photo", "x"));
		assertEquals("x", Util.getFileNameWithoutExt("", "x"));
		assertEquals(".jpg", Util.getFileNameExt("photo.jpg", "none"));
		assertEquals("none", Util.getFileNameExt("photo", "none"));
		// Strips the characters \ / : * ? " < > | and the outer spaces but keeps the extension's
		// dot; null gives an empty name.
		assertEquals("abc.txt", Util.formatFileName(" a\\b/c:*?\"<>|.txt "));
		assertEquals("", Util.formatFileName(null));
	}

	@Test
	public void deviceIdentity() {
		String id = Util.PseudoID();
		assertEquals(15, id.length());
		assertTrue(id.startsWith("35"));
		assertTrue(Util.getDeviceModel().length() > 0);
	}

	@Test
	public void sdCardDirNeedsAMountedCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(Util.getSDCardDir(RuntimeEnvironment.getApplication()).endsWith("/"));
		// With no card mounted, getSDCardDir throws AbsSyncThread.LocalException instead of
		// returning a path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		try {
			Util.getSDCardDir(RuntimeEnvironment.getApplication());
			fail();
		} catch (AbsSyncThread.LocalException expected) {
		}
	}
}
