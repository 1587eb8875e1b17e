package com.galraria.base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 编码, Base64Decoder 的对应类: 标准字母表, '=' 补齐, 不换行
 *
 */
public class Base64Encoder {

	private final static char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Base64 编码
	 * 
	 * @param buf
	 *            字节数组
	 * @param offset
	 *            起始位置
	 * @param length
	 *            编码的字节数
	 * @return BASE64编码格式字符串
	 */
	public static String encode(byte[] buf, int offset, int length) {
		StringBuilder sb = new StringBuilder((length + 2) / 3 * 4);
		int end = offset + length;
		for (int i = offset; i < end; i += 3) {
			int n = end - i;
			int val = (buf[i] & 0xFF) << 16;
			if (n > 1)
				val |= (buf[i + 1] & 0xFF) << 8;
			if (n > 2)
				val |= buf[i + 2] & 0xFF;
			sb.append(ALPHABET[(val >>> 18) & 0x3F]);
			sb.append(ALPHABET[(val >>> 12) & 0x3F]);
			sb.append(n > 1 ? ALPHABET[(val >>> 6) & 0x3F] : '=');
			sb.append(n > 2 ? ALPHABET[val & 0x3F] : '=');
		}
		return sb.toString();
	}

	/**
	 * Base64 编码
	 * 
	 * @param src
	 *            字符串, null 编码为 ""
	 * @param charEncoding
	 *            字符编码
	 * @return BASE64编码格式字符串
	 */
	public static String encode(String src, String charEncoding) {
		if (src == null) {
			return "";
		}
		byte[] buf;
		try {
			buf = src.getBytes(charEncoding);
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset, as Base64Decoder does.
			buf = src.getBytes();
		}
		return encode(buf, 0, buf.length);
	}
}
