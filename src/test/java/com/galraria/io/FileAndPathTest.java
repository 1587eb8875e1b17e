/*
 * Checks FileHelper and PathHelper on real files under the app's cache directory. It covers
 * writing, appending, reading and copying, the view intent chosen by extension, path splitting,
 * recursive create and delete, and which external directory is offered in each SD card state.
 */
package com.galraria.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileAndPathTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private File dir(String name) {
		// Creates the directory when needed, so several calls can share "io".
		File d = new File(context.getCacheDir(), name);
		d.mkdirs();
		return d;
	}

	@Test
	public void writeAppendReadAndCopyRealFiles() throws Exception {
		String path = new File(dir("io"), "a.txt").getPath();
		FileHelper.WriteAllText(path, "héllo", "utf-8", false);
		FileHelper.WriteAllText(path, " world", "utf-8", true);
		assertEquals("héllo world", FileHelper.ReadAllText(path, "utf-8"));
		// false overwrites, so the two bytes replace the earlier text.
		FileHelper.WriteAllBytes(path, new byte[] { 1, 2 }, false);
		assertArrayEquals(new byte[] { 1, 2 }, FileHelper.ReadAllBytes(path));
		assertArrayEquals(new byte[] { 7, 8, 9 }, FileHelper.ReadAllBytes(new ByteArrayInputStream(new byte[] { 7, 8, 9 })));
		// a pipe or a socket may tell of no bytes before it has them
		assertArrayEquals(new byte[] { 4, 5, 6 }, FileHelper.ReadAllBytes(new FilterInputStream(new ByteArrayInputStream(new byte[] { 4, 5, 6 })) {
			// ReadAllBytes must read to the end of the stream rather than size its result from
			// available().
			@Override
			public int available() {
				return 0;
			}
		}));

		String copy = new File(dir("io"), "b.txt").getPath();
		// A one-byte buffer still copies the whole file.
		FileHelper.copyFile(new File(path), copy, 1);
		assertArrayEquals(new byte[] { 1, 2 }, FileHelper.ReadAllBytes(copy));
		String none = new File(dir("io"), "none.txt").getPath();
		// A missing source creates no target and throws nothing.
		FileHelper.copyFile(new File(dir("io"), "missing"), none, 8192);
		assertFalse(new File(none).exists());
	}

	@Test
	public void openIntentTypesByExtension() {
		Intent pdf = FileHelper.getSysOpenFileIntent(context, "/sd/Doc.PDF");
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		// The data is a file URI of the unchanged path, and the upper-case extension still maps to
		// the PDF type.
		assertEquals("file:///sd/Doc.PDF", pdf.getDataString());
		assertEquals("image/*", FileHelper.getSysOpenFileIntent(context, "/a.jpeg").getType());
		assertEquals("*/*", FileHelper.getSysOpenFileIntent(context, "/a.xyz").getType());
		// A path without an extension gives no intent, and sysOpenFile then throws
		// ActivityNotFoundException.
		assertNull(FileHelper.getSysOpenFileIntent(context, "/noext"));
		assertThrows(ActivityNotFoundException.class, () -> FileHelper.sysOpenFile(context, "/noext"));
	}

	@Test
	public void pathNamesAndExtensions() {
		// The extension comes back in lower case with its dot.
		assertEquals(".txt", PathHelper.getFileExt("/a/b.TXT"));
		assertEquals("", PathHelper.getFileExt("/a/b"));
		assertEquals("b.txt", PathHelper.getFileName("/a/b.txt"));
		assertEquals("", PathHelper.getFileName("/a/"));
		assertEquals("b", PathHelper.getFileNameWithoutExt("/a/b.txt"));
		// A name that is only an extension has an empty base name.
		assertEquals("", PathHelper.getFileNameWithoutExt("/a/.txt"));
		// getDir keeps the trailing slash, and a bare name has no directory.
		assertEquals("/a/", PathHelper.getDir("/a/b.txt"));
		assertEquals("", PathHelper.getDir("b.txt"));
	}

	@Test
	public void createAndDeleteATree() throws Exception {
		File root = new File(dir("tree"), "x");
		assertTrue(PathHelper.createDirectory(new File(root, "y/z").getPath()));
		// Creating a directory that already exists still reports true.
		assertTrue(PathHelper.createDirectory(root.getPath()));
		FileHelper.WriteAllText(new File(root, "y/z/f.txt").getPath(), "f", "utf-8", false);
		FileHelper.WriteAllText(new File(root, "g.txt").getPath(), "g", "utf-8", false);
		assertTrue(PathHelper.deleteFileOrDirectory(root));
		assertFalse(root.exists());
		// Deleting a tree that is already gone also reports true.
		assertTrue(PathHelper.deleteFileOrDirectory(root));
	}

	@Test
	public void externalDirsFollowTheSdCardState() {
		String ext = Environment.getExternalStorageDirectory().getPath() + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(ext, PathHelper.getFirstExternDir(true));
		// The subdirectory loses its leading slash, gains a trailing one and is created on the
		// card.
		assertEquals(ext + "app/", PathHelper.getAppSaveDir(context, "/app", true));
		assertTrue(new File(ext + "app").isDirectory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// true asks for a writable card, which a read-only mount cannot give.
		assertNull(PathHelper.getFirstExternDir(true));
		assertEquals(ext, PathHelper.getFirstExternDir(false));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(PathHelper.getFirstExternDir(false));
		// With no card, the save directory falls back to the app's files directory.
		assertEquals(context.getFilesDir().getPath() + "/", PathHelper.getAppSaveDir(context, "/app", false));
	}
}
