/*
 * Checks the Base64 encoder and decoder, the RC4 cipher and the string, regex and
 * exception-message helpers on fixed inputs, edge cases and round trips.
 */
package com.galraria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galraria.base64.Base64Decoder;
import com.galraria.base64.Base64Encoder;
import com.galraria.security.ShcRC4;
import com.galraria.util.ExceptionMessage;
import com.galraria.util.ShcRegex;
import com.galraria.util.StringUtil;

import org.junit.Test;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Base64, RC4 and the text helpers: plain Java, no Android. */
public class CodecAndTextTest {

	@Test
	public void base64EncodesWithPaddingAndRoundTrips() {
		assertEquals("TWFu", Base64Encoder.encode(new byte[] { 'M', 'a', 'n' }, 0, 3));
		// Offset 1 and length 2 encode only 'M' and 'a', two bytes, so a single '=' pads the last
		// group.
		assertEquals("TWE=", Base64Encoder.encode(new byte[] { 'x', 'M', 'a' }, 1, 2));
		assertEquals("TQ==", Base64Encoder.encode("M", "utf-8"));
		assertEquals("5Lit5paHIOKCrA==", Base64Encoder.encode("中文 €", "utf-8"));
		assertEquals("中文 €", Base64Decoder.decode("5Lit5paHIOKCrA==", "utf-8"));
		for (int len = 0; len < 7; len++) {
			byte[] data = new byte[len];
			// Byte values run 250, 213, 176 and on down by 37, cast to byte, so lengths 0 to 6 hit
			// every padding case and include bytes above 127.
			for (int i = 0; i < len; i++) data[i] = (byte) (250 - 37 * i);
			String enc = Base64Encoder.encode(data, 0, len);
			assertEquals(0, enc.length() % 4);
			// Empty input encodes to an empty string, which decodes to null rather than to an
			// empty array.
			assertArrayEquals(len == 0 ? null : data, Base64Decoder.decode(enc));
		}
	}

	@Test
	public void base64NullMissingPaddingAndLineBreaks() {
		assertEquals("", Base64Encoder.encode(null, "utf-8"));
		assertEquals("", Base64Decoder.decode(null, "utf-8"));
		assertNull(Base64Decoder.decode(null));
		// Groups that lack their '=' padding still decode.
		assertEquals("M", Base64Decoder.decode("TQ", "utf-8"));
		assertEquals("Ma", Base64Decoder.decode("TWE", "utf-8"));
		assertEquals(2, Base64Decoder.getValidLen("TWE="));
		// getValidLen gives 2 for the padded "TWE=" but 0 for the unpadded form.
		assertEquals(0, Base64Decoder.getValidLen("TWE"));
		// CR and LF between groups are skipped.
		assertArrayEquals("ABCDEF".getBytes(), Base64Decoder.decode("QUJD\r\nREVG\r\n"));
	}

	@Test
	public void rc4MatchesThePublishedVectorAndDecryptsWhatItEncrypted() throws Exception {
		byte[] plain = "Plaintext".getBytes("ascii");
		ShcRC4 rc4 = new ShcRC4("Key".getBytes("ascii"));
		byte[] cipher = rc4.block(plain);
		assertArrayEquals(new byte[] { (byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3 }, cipher);
		// reset returns the key stream to its start, so running the cipher text through again
		// gives the plain text back.
		rc4.reset("Key".getBytes("ascii"));
		assertArrayEquals(plain, rc4.block(cipher));
		// the key stream goes on between blocks
		ShcRC4 parts = new ShcRC4("Key".getBytes("ascii"));
		// The second call starts at offset 4 and takes 5 bytes, and its first byte must equal byte
		// 4 of the one-shot cipher, so the state carries over between calls.
		byte[] both = new byte[] { parts.block(plain, 0, 4)[3], parts.block(plain, 4, 5)[0] };
		assertArrayEquals(new byte[] { cipher[3], cipher[4] }, both);
	}

	@Test
	public void stringUtilTrimsOnlyTheEnds() {
		assertEquals("a/b", StringUtil.trim("//a/b//", '/'));
		assertEquals("", StringUtil.trim("///", '/'));
		assertEquals("a", StringUtil.trim("a", '/'));
		assertNull(StringUtil.trim(null, '/'));
	}

	@Test
	public void shcRegexReplacesEachMatchThroughTheCallback() {
		ShcRegex digits = new ShcRegex("\\d+", Pattern.CASE_INSENSITIVE);
		ShcRegex.OnReplace twice = new ShcRegex.OnReplace() {
			public String replace(String source, Matcher m) {
				// source is the matched digits, so "10" comes back as "20".
				return String.valueOf(2 * Integer.parseInt(source));
			}
		};
		assertEquals("a2b20c", digits.replace("a1b10c", twice));
		assertEquals("4x", digits.replace("2x", twice));
		assertEquals("x", digits.replace("x", twice));
		assertEquals("", digits.replace("", twice));
		assertEquals(true, digits.matcher("x9").find());
	}

	@Test
	public void exceptionMessageWalksTheCauseChain() {
		Exception ex = new RuntimeException("outer", new IOException("inner", new IllegalStateException()));
		// A cause with a null message is left out of fetchMessage but appears as "null" after its
		// class name.
		assertEquals("outer\ninner\n", ExceptionMessage.fetchMessage(ex));
		assertEquals("java.lang.RuntimeException:outer\njava.io.IOException:inner\njava.lang.IllegalStateException:null\n",
				ExceptionMessage.fetchMessageWithExName(ex));
		assertEquals("", ExceptionMessage.fetchMessage(null));
	}
}
