/*
 * Reads and writes whole streams or files as bytes or text, copies files, and opens a file in an
 * installed app through a view intent. Path-based methods open a file stream, pass it to the
 * matching stream-based method and close it in finally, while the stream-based methods leave the
 * caller's stream open. Text methods convert through the byte methods with a named charset. The
 * view intent takes its MIME type from the extension that PathHelper.getFileExt returns.
 */
package com.galraria.io;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 文件操作帮助类
 *  
 */
public class FileHelper {

	/**
	 * 从输入流读全部字节
	 * 
	 * @param is
	 *            输入流
	 * @return 所有字节数组
	 */
	public static byte[] ReadAllBytes(InputStream is) throws IOException {
		// Not closed here, since closing it would also close the caller's stream.
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] resBuf = new byte[0];
		while (true) {
			// Each chunk is sized by available(), and at least 8192 bytes, since a stream may report
			// 0 before the end of its data; the loop ends when a read yields -1.
			byte[] buf = new byte[Math.max(bis.available(), 8192)];
			int readed = bis.read(buf, 0, buf.length);
			if (readed <= 0) {
				break;
			}
			if (resBuf.length == 0 && readed == buf.length) {
				// A first chunk that fills its buffer becomes the result without copying.
				resBuf = buf;
			} else {
				// Otherwise grows the result by exactly the bytes read, copying all earlier bytes;
				// 8192 bytes then 100 bytes give an 8292-byte array.
				byte[] resizeBuf = new byte[resBuf.length + readed];
				System.arraycopy(resBuf, 0, resizeBuf, 0, resBuf.length);
				System.arraycopy(buf, 0, resizeBuf, resBuf.length, readed);
				resBuf = resizeBuf;
			}
		}
		return resBuf;
	}

	/**
	 * 获取文件全部字节
	 * 
	 * @param fileName
	 *            文件名称
	 * @return 字节数组
	 */
	public static byte[] ReadAllBytes(String fileName) throws IOException {
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(fileName);
			return ReadAllBytes(fs);
		} catch (FileNotFoundException e) {
			throw e;
		} finally {
			// Runs even when reading throws, so the file is always closed.
			if (fs != null) {
				fs.close();
				fs = null;
			}
		}
	}

	/**
	 * 读全部文本
	 * 
	 * @param is
	 *            输入流
	 * @param encoding
	 *            文本编码
	 * @return 读取的文本
	 */
	public static String ReadAllText(InputStream is, String encoding)
			throws IOException {
		String text = "";
		byte[] bytes = ReadAllBytes(is);
		// A null encoding decodes with the platform default charset; an unknown charset name
		// throws UnsupportedEncodingException, which is an IOException.
		if (encoding == null) {
			text = new String(bytes);
		} else {
			text = new String(bytes, encoding);
		}
		return text;
	}

	/**
	 * 读取全部文本
	 * 
	 * @param filePath
	 *            文件名称
	 * @param encoding
	 *            文本编码
	 * @return 读取的文本
	 */
	public static String ReadAllText(String filePath, String encoding)
			throws IOException {
		String text = "";
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(filePath);
			text = ReadAllText(fs, encoding);
			return text;
		} catch (FileNotFoundException e) {
			throw e;
		} finally {
			if (fs != null) {
				fs.close();
				fs = null;
			}
		}
	}

	/**
	 * 写二进制到输出流
	 * 
	 * @param os
	 *            输出流
	 * @param data
	 *            数据缓冲
	 */
	public static void WriteAllBytes(OutputStream os, byte[] data)
			throws IOException {
		// Flushing pushes the buffered bytes into os without closing it; the caller still owns os.
		BufferedOutputStream bos = new BufferedOutputStream(os);
		bos.write(data, 0, data.length);
		bos.flush();
	}

	/**
	 * 写二进制到文件
	 * 
	 * @param filePath
	 *            文件路径
	 * @param data
	 *            数据缓冲
	 * @param isAppend
	 *            是否追加
	 */
	public static void WriteAllBytes(String filePath, byte[] data,
			boolean isAppend) throws IOException {
		FileOutputStream fs = null;
		try {
			// With isAppend false an existing file is truncated; a path that cannot be opened
			// raises FileNotFoundException.
			fs = new FileOutputStream(filePath, isAppend);
			WriteAllBytes(fs, data);
		} catch (FileNotFoundException e) {
			throw e;
		} finally {
			if (fs != null) {
				fs.close();
				fs = null;
			}
		}
	}

	/**
	 * 写全部文本到输出流
	 * 
	 * @param os
	 *            输出流
	 * @param text
	 *            文本
	 * @param encoding
	 *            编码
	 */
	public static void WriteAllText(OutputStream os, String text,
			String encoding) throws IOException {
		byte[] buf = null;
		try {
			// Unlike ReadAllText, an unknown charset name falls back to the platform default
			// charset instead of failing.
			buf = text.getBytes(encoding);
		} catch (UnsupportedEncodingException ex) {
			buf = text.getBytes();
		}
		WriteAllBytes(os, buf);
	}

	/**
	 * 写文本到文件
	 * 
	 * @param filePath
	 *            文件路径
	 * @param text
	 *            文本
	 * @param encoding
	 *            文本编码
	 * @param isAppend
	 *            是否追加
	 */
	public static void WriteAllText(String filePath, String text,
			String encoding, boolean isAppend) throws IOException {
		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(filePath, isAppend);
			WriteAllText(fs, text, encoding);
		} catch (FileNotFoundException e) {
			throw e;
		} finally {
			if (fs != null) {
				fs.close();
				fs = null;
			}
		}
	}

	/**
	 * 获取系统可打开文件的intent类
	 * 
	 * @param fileName
	 *            文件名称
	 * @return 返回意图类，无后缀名时返回null
	 */
	public static Intent getSysOpenFileIntent(Context context, String fileName) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		String ext = PathHelper.getFileExt(fileName);
		// A null result tells sysOpenFile that the file has no extension.
		if (ext == null || ext.length() == 0) {
			return null;
		}
		ext = ext.toLowerCase();
		String type = "";
		if (ext.equals(".txt")) {
			type = "text/plain";
		} else if (ext.equals(".doc")) {
			type = "application/msword";
		} else if (ext.equals(".xls")) {
			type = "application/vnd.ms-excel";
		} else if (ext.equals(".ppt")) {
			type = "application/mspowerpoint";
		} else if (ext.equals(".zip")) {
			type = "application/zip";
		} else if (ext.equals(".htm") || ext.equals(".html")) {
			type = "text/html";
		} else if (ext.equals(".xml")) {
			type = "text/xml";
		} else if (ext.equals(".pdf")) {
			type = "application/pdf";
		} else if (ext.equals(".m4a") || ext.equals(".mp3") || ext.equals(".mid")
				|| ext.equals(".xmf") || ext.equals(".ogg")
				|| ext.equals(".wav")) {
			type = "audio/*";
		} else if (ext.equals(".3gp") || ext.equals(".mp4") || ext.equals(".rm")) {
			type = "video/*";
		} else if (ext.equals(".jpg") || ext.equals(".gif") || ext.equals(".png")
				|| ext.equals(".jpeg") || ext.equals(".bmp")) {
			type = "image/*";
		} else if (ext.equals(".apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*/*";
		}
		intent.setDataAndType(Uri.parse("file://" + fileName), type);
		return intent;
	}

	/**
	 * 通过系统打开文件
	 * 
	 * @param fileName
	 *            文件名称
	 * @throws Exception
	 */
	public static void sysOpenFile(Context context, String fileName)
			throws Exception {
		Intent intent = getSysOpenFileIntent(context, fileName);
		if (intent == null)
			throw new ActivityNotFoundException("No application can open " + fileName);
		// Needed so that a context which is not an activity, such as the application context, can
		// start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	/**
	 * 
	 * 文件复制
	 * @param srcFile
	 *            源文件
	 * @param desc
	 *            目标路径
	 * @param bufferSize
	 *            最大缓冲大小
	 * @throws IOException
	 */
	public static void copyFile(File srcFile, String desc,int bufferSize) throws IOException {
		if(!srcFile.exists()) {
			return ;
		}
		String srcPath = srcFile.getPath();
		// The buffer is never larger than the file: a 100-byte file with bufferSize 8192 uses 100
		// bytes, and an empty file gives a zero-length buffer whose first read returns 0 and ends
		// the loop, leaving an empty copy.
		int bufLen = (int)Math.min(srcFile.length(), bufferSize);
		// Opening the target would truncate it, so a target equal to the source path, like a null
		// or empty target, returns before any stream is opened.
		if (srcPath.equals(desc) || desc == null || desc.length() == 0)
			return;
		BufferedInputStream sin = null;
		BufferedOutputStream sout = null;
		try {
			sin = new BufferedInputStream(new FileInputStream(srcPath));
			// Creates or truncates the target; missing parent directories are not created, so
			// opening then fails with FileNotFoundException.
			sout = new BufferedOutputStream(new FileOutputStream(desc));
			byte[] buf = new byte[bufLen];
			int readed = 0;
			while (true) {
				readed = sin.read(buf);
				if (readed <= 0)
					break;
				sout.write(buf, 0, readed);
			}
			sout.flush();
		} catch (IOException ioex) {
			throw ioex;
		} finally {
			if (sin != null) {
				sin.close();
				sin = null;
			}
			if (sout != null) {
				sout.close();
				sout = null;
			}
		}
	}
}
