/*
 * Builds and splits Android file system paths: it picks a storage directory, splits a
 * slash-separated path into directory, name and extension, and creates or recursively deletes
 * directories. The storage methods check the external storage state, accept a read-only mount only
 * when forWrite is false, and return directories that end with '/'. The string methods treat only
 * '/' as a separator and return an empty string when a part is absent.
 */
package com.galraria.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 路径帮助类
 * 
 *  
 */
public class PathHelper {

	/**
	 * 获取APP 存储路径
	 * 
	 * @param sdCardSubPath
	 *            SD卡上面的子目录
	 * @return 最终目录
	 */
	public static String getAppSaveDir(Context context, String sdCardSubPath,
			boolean forWrite) {
		String dir;
		String sdcardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			dir = Environment.getExternalStorageDirectory().getPath();
			// 默认把文件存在sdcard的根目录下
			if (sdCardSubPath != null && sdCardSubPath.length() > 0) {
				// Appended as is, so it needs its own leading '/': a root of "/sdcard" with
				// "/myapp" gives "/sdcard/myapp/".
				dir += sdCardSubPath;
				File fdir = new File(dir);
				// The mkdirs result is not checked; the path is returned whether or not the
				// directory was created.
				fdir.mkdirs();
			}
			// Adds '/' only when missing, so callers can append a file name directly.
			if (!dir.substring(dir.length() - 1).equals("/"))
				dir += "/";
		} else if (!forWrite && Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdcardState)) {
			dir = Environment.getExternalStorageDirectory().getPath();
			if (sdCardSubPath != null && sdCardSubPath.length() > 0) {
				dir += sdCardSubPath;
				File fdir = new File(dir);
				fdir.mkdirs();
			}
			if (!dir.substring(dir.length() - 1).equals("/"))
				dir += "/";
		} else {
			// 获取不到SD卡时使用应用的私有目录 (/data/data/包名/files)
			dir = context.getFilesDir().getPath() + "/";
		}
		return dir;
	}
	/**
	 * 获取第一个外部目录
	 * @return 外部存储根目录，不可用时返回null
	 */
	public static String getFirstExternDir(boolean forWrite) {
		String dir = null;
		String sdcardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			dir = Environment.getExternalStorageDirectory().getPath();
			if (!dir.substring(dir.length() - 1).equals("/"))
				dir += "/";
		} else if (!forWrite && Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdcardState)) {
			dir = Environment.getExternalStorageDirectory().getPath();
			if (!dir.substring(dir.length() - 1).equals("/"))
				dir += "/";
		}
		// Null, unlike getAppSaveDir which falls back to the app's files directory, when no
		// suitable mount exists.
		return dir;
	}
	/**
	 * 获取文件后缀名
	 * 
	 * @param path
	 *            文件路径
	 * @return 包含.的后缀名
	 */
	public static String getFileExt(String path) {
		if (path == null)
			return "";
		// "/a/b.TXT" gives ".txt", "/a.b/c" gives "".
		int pos = path.lastIndexOf('.');
		if (pos == -1 || pos < path.lastIndexOf('/'))
			return "";
		return path.substring(pos).toLowerCase();
	}
	/**
	 * 获取文件名称
	 * 
	 * @param path
	 *            文件路径
	 * @return 包含后缀的文件名
	 */
	public static String getFileName(String path) {
		if (path == null)
			return "";
		// A path without '/' or ending in '/' has no name: "b.txt" and "/a/" both give "".
		int pos = path.lastIndexOf('/');
		if (pos != -1) {
			if (pos + 1 < path.length())
				return path.substring(pos + 1);
		}
		return "";
	}
	/**
	 * 获取文件名称，不包含.和后缀
	 * 
	 * @param path
	 *            文件路径
	 * @return 不含后缀的文件名
	 */
	public static String getFileNameWithoutExt(String path) {
		if (path == null)
			return "";
		int pos1 = path.lastIndexOf('/');
		int pos2 = path.lastIndexOf('.');
		// "/a/b.txt" gives "b", while "b.txt", "/a/.txt" and "/a.b/c" give "", since a '/' must
		// come before the name and the dot must follow its first character.
		if (pos1 != -1 && pos2 != -1) {
			if(pos2>pos1+1)
				return path.substring(pos1+1, pos2);
		}
		return "";
	}
	/**
	 * 获取路径的目录
	 * 
	 * @param path
	 *            文件路径
	 * @return 以/结尾的目录，无目录时返回空串
	 */
	public static String getDir(String path) {
		int lastDirTag = path.lastIndexOf('/');
		if (lastDirTag < 0)
			return "";
		// "/a/b.txt" gives "/a/", and "/b.txt" gives "/".
		return path.substring(0, lastDirTag) + '/';
	}

	/**
	 * 创建目录
	 * 
	 * @param dirPath
	 *            目录地址
	 */
	public static boolean createDirectory(String dirPath) {
		File dir = new File(dirPath);
		// Any existing path counts as success, even a regular file.
		if(dir.exists())
			return true;
		return dir.mkdirs();
	}
	/**
	 * 删除文件或目录。
	 * 
	 * @param file
	 */
	public static boolean deleteFileOrDirectory(File file) {
		// A missing path counts as already deleted.
		if (!file.exists())
			return true;
		if (file.isDirectory()) {
			File files[] = file.listFiles();
			// A directory that cannot be listed cannot be emptied.
			if (files == null)
				return false;
			// Children are deleted depth first, and the first failure stops the walk, leaving the
			// rest in place.
			for (File f : files) {
				if(!deleteFileOrDirectory(f))
					return false;
			}
			return file.delete();
		} else {
			return file.delete();
		}
		
	}
}
