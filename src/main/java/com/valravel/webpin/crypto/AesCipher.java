/*
 * Wraps javax.crypto AES for callers that work in hex. encrypt takes and returns hex, while
 * encryptBytes and decrypt work on byte arrays. All three go through run, which builds a fresh
 * Cipher on each call, so no chaining state carries from one call to the next.
 */
package com.valravel.webpin.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES without padding (the callers pad) in mode 1 = ECB or 2 = CBC, keys and IVs in hex.
 * An empty IV is a zero IV.
 */
public class AesCipher {

	public static String encrypt(String hexData, String hexKey, String hexIv, int mode) {
		return PinCipher.bytesToHex(encryptBytes(PinCipher.hexToBytes(hexData), hexKey, hexIv, mode));
	}

	public static byte[] encryptBytes(byte[] data, String hexKey, String hexIv, int mode) {
		return run(Cipher.ENCRYPT_MODE, data, hexKey, hexIv, mode);
	}

	public static byte[] decrypt(byte[] data, String hexKey, String hexIv, int mode) {
		return run(Cipher.DECRYPT_MODE, data, hexKey, hexIv, mode);
	}

	private static byte[] run(int direction, byte[] data, String hexKey, String hexIv, int mode) {
		SecretKeySpec key = new SecretKeySpec(PinCipher.hexToBytes(hexKey), "AES");
		try {
			// Any mode other than 1 takes the CBC branch. ECB never reads hexIv, so it may be null
			// there, but CBC needs a non-null hexIv.
			if (mode == 1) {
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(direction, key);
				return cipher.doFinal(data);
			}
			byte[] iv = hexIv.isEmpty() ? new byte[16] : PinCipher.hexToBytes(hexIv);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(direction, key, new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A key of the wrong length or data that is not whole 16-byte blocks surfaces here as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
