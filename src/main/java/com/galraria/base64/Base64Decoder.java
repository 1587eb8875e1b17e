/*
 * Decodes standard Base64 text into bytes, or into a string in a named charset. A 256-entry table,
 * built once, gives each character its 6-bit value, marks '=' as padding and marks every other
 * character to be skipped. decode pads the input to a multiple of four, sizes its buffer with
 * getValidLen, then turns each group of four characters into up to three bytes.
 */
package com.galraria.base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Base64 解码
 *
 */
public class Base64Decoder {

	/**
	 * Indexed by character code: 0 to 63 for alphabet characters, 254 for '=', 0xFF for characters
	 * to skip.
	 */
	private final static int[] MAP;

	static {
		MAP = new int[256];
		for (int i = 0; i < 256; i++) {
			MAP[i] = 0xFF;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			MAP[i] = i - 'A';
		}
		for (int i = 'a'; i <= 'z'; i++) {
			MAP[i] = i - 'a' + 26;
		}
		for (int i = '0'; i <= '9'; i++) {
			MAP[i] = i - '0' + 52;
		}
		MAP['+'] = 62;
		MAP['/'] = 63;
		MAP['='] = 254;
	}

	/**
	 * 计算解码后的字节长度
	 * 
	 * @param src
	 *            BASE64编码格式字符串
	 * @return 解码后的字节数，长度不是4的倍数时返回0
	 */
	public static int getValidLen(String src) {
		int len = 0;
		if (src != null) {
			int sLen = src.length();
			if (sLen > 0 && sLen % 4 == 0) {
				// Four characters carry three bytes, less one for each '=' found; "QQ==" gives
				// 4*3/4 - 2 = 1.
				len = sLen * 3 / 4;
				for (int i = sLen - 1; i >= 0; i--) {
					if (src.charAt(i) == '=')
						len--;
				}
			}
		}
		return len;
	}

	/**
	 * Base64 解码
	 * 
	 * @param src
	 *            BASE64编码格式字符串
	 * @return 解码后的字节数组
	 */
	public static byte[] decode(String src) {
		byte[] buf = null;
		if (src != null) {
			int len = src.length();
			// Adds '=' up to a multiple of four, so "QQ" becomes "QQ==" and getValidLen does not
			// return 0 for it.
			int rem = (4 - len % 4) % 4;
			for (int i = 0; i < rem; i++) {
				src = src + '=';
			}
			len += rem;
			int outLen = getValidLen(src);
			if (outLen > 0) {
				// Drops by one for each '=' in a group and sets how many bytes that group writes:
				// 3, 2 or 1.
				int padCount = 3;
				buf = new byte[outLen];
				int val = 0;
				int charCount = 0;
				int idx = 0;
				int outPos = 0;
				while (idx < len) {
					int b = src.charAt(idx) & 0xFF;
					int map = MAP[b];
					if (map != 0xff) {
						if (map == 254) {
							padCount--;
							map = 0;
						}
						// Collects 24 bits per group; for "QQ==" val is 16<<18 | 16<<12, whose top
						// byte is 65.
						val = (val << 6) | map;
						charCount++;
						if (charCount == 4) {
							// A group that would write past outLen ends decoding rather than
							// overrunning buf.
							if (outPos + padCount <= outLen) {
								buf[outPos++] = (byte) ((val >>> 16) & 0xFF);
								if (padCount > 1)
									buf[outPos++] = (byte) ((val >>> 8) & 0xFF);
								if (padCount > 2)
									buf[outPos++] = (byte) (val & 0xFF);
								charCount = 0;
								val = 0;
							} else {
								break;
							}
						}
					}
					idx++;
				}
				// Skipped characters such as line breaks count in outLen but give no bytes.
				if (outPos < outLen)
					buf = Arrays.copyOf(buf, outPos);
			}
		}
		return buf;
	}

	/**
	 * Base64 解码
	 * 
	 * @param src
	 *            BASE64编码格式字符串
	 * @param charEncoding
	 *            字符编码
	 * @return 解码后的字符串
	 */
	public static String decode(String src, String charEncoding) {
		String res = "";
		byte[] buf = decode(src);
		if (buf != null) {
			try {
				res = new String(buf, charEncoding);
			} catch (UnsupportedEncodingException e) {
				res = new String(buf);
			}
		}
		return res;
	}
}
