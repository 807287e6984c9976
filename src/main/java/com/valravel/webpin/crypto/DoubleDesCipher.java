package com.valravel.webpin.crypto;

/**
 * Two-key triple DES (K1, K2, K1) on a 16-byte key.
 */
public class DoubleDesCipher extends BlockCipher {

	public DoubleDesCipher(byte[] key) {
		super(key);
	}
}
