/*
 * Implements the RC4 stream cipher. reset runs key scheduling over a 256-byte permutation, and
 * each block call XORs the input with the next keystream bytes, so the same call sequence both
 * encrypts and decrypts.
 */
package com.galraria.security;

public class ShcRC4 {
	private byte[] m_state = new byte[256];
	private int m_i, m_j;

	public ShcRC4(byte[] key) {
		reset(key);
	}

	private void swap(int i, int j) {
		byte tmp = m_state[i];
		m_state[i] = m_state[j];
		m_state[j] = tmp;
	}

	private byte next() {
		m_i = m_i + 1 & 0xff;
		m_j = m_j + m_state[m_i] & 0xff;
		swap(m_i, m_j);
		return m_state[m_state[m_i] + m_state[m_j] & 0xff];
	}

	public void reset(byte key[]) {
		int keyLen = key.length;
		for (int i = 0; i < 256; i++) {
			m_state[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// Masking after the signed-byte add keeps j in 0..255. An empty key fails here with an
			// ArithmeticException from the modulo.
			j = j + key[i % keyLen] + m_state[i] & 0xff;
			swap(i, j);
		}
		m_j = 0;
		m_i = 0;
	}

	public byte[] block(byte[] srcBuf, int pos, int len) {
		byte[] buf = new byte[len];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) (srcBuf[pos + i] ^ next());
		}
		return buf;
	}

	public byte[] block(byte[] srcBuf) {
		return block(srcBuf, 0, srcBuf.length);
	}
}
