/*
 * Holds one encrypting and one decrypting JCE cipher for a DES-family key and processes exactly
 * blockSize bytes per call. Subclasses override encryptBlock or decryptBlock to add chaining or
 * key switching. processBlock goes through encryptBlock, so those overrides apply to it as well.
 * The (keySize, blockSize) constructor leaves both ciphers unset, so setKey must run before any
 * block call that reaches run.
 */
package com.valravel.webpin.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES family block cipher in ECB, one block at a time: single DES on an 8-byte key,
 * two-key triple DES (K1, K2, K1) on a 16-byte key, three-key triple DES on a 24-byte key.
 */
public class BlockCipher {
	protected byte[] key;
	protected final int blockSize;
	private Cipher encryptor;
	private Cipher decryptor;

	public BlockCipher(int keySize, int blockSize) {
		this.key = new byte[keySize];
		this.blockSize = blockSize;
	}

	public BlockCipher(byte[] key) {
		this(key.length, 8);
		setKey(key);
	}

	public void setKey(byte[] key) {
		this.key = key.clone();
		byte[] material = this.key;
		// A 16-byte key is expanded to the 24 bytes K1 K2 K1 that DESede takes: bytes 0 to 15,
		// then bytes 0 to 7 again.
		if (key.length == 16) {
			material = new byte[24];
			ArrayUtil.copy(key, 0, material, 0, 16);
			ArrayUtil.copy(key, 0, material, 16, 8);
		}
		// Any length other than 8 selects DESede. A length that JCE rejects fails at init and
		// becomes IllegalArgumentException.
		String algorithm = key.length == 8 ? "DES" : "DESede";
		SecretKeySpec spec = new SecretKeySpec(material, algorithm);
		try {
			encryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			encryptor.init(Cipher.ENCRYPT_MODE, spec);
			decryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			decryptor.init(Cipher.DECRYPT_MODE, spec);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void setKeyHex(String key) {
		setKey(PinCipher.hexToBytes(key));
	}

	public void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
		run(encryptor, in, inOffset, out, outOffset);
	}

	public void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
		run(decryptor, in, inOffset, out, outOffset);
	}

	// encrypts one block
	public void processBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
		encryptBlock(in, inOffset, out, outOffset);
	}

	private void run(Cipher cipher, byte[] in, int inOffset, byte[] out, int outOffset) {
		try {
			// Each call is a complete ECB doFinal over one block, so nothing stays buffered
			// between calls and blocks can be handled in any order.
			cipher.doFinal(in, inOffset, blockSize, out, outOffset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void wipe() {
		ArrayUtil.clear(key);
	}

	public void clear() {
		wipe();
	}
}
