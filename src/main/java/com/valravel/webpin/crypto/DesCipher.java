package com.valravel.webpin.crypto;

import java.security.InvalidKeyException;

import javax.crypto.spec.DESKeySpec;

/**
 * Single DES on an 8-byte key, and the DES key checks: odd parity and weak keys.
 */
public class DesCipher extends BlockCipher {

	public DesCipher(byte[] key) {
		super(key);
	}

	// sets odd parity on every byte of the key
	public static void setParity(byte[] key) {
		for (int i = 0; i < key.length; i++) {
			int high = key[i] & 0xfe;
			key[i] = (byte) (high | (Integer.bitCount(high) % 2 == 0 ? 1 : 0));
		}
	}

	// true when any 8-byte part of the key is a DES weak or semi-weak key
	public static boolean isWeakKey(byte[] key) {
		try {
			for (int off = 0; off + 8 <= key.length; off += 8) {
				if (DESKeySpec.isWeak(key, off)) {
					return true;
				}
			}
			return false;
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
