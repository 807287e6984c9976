/*
 * Chains 8-byte blocks through the wrapped cipher, keeping the previous ciphertext block in chain.
 * setIV must come first, and blocks must be passed one at a time in message order.
 */
package com.valravel.webpin.crypto;

import java.util.Arrays;

/**
 * CBC over any cipher of the DES family; it keeps a copy of the IV that it is given.
 */
public class CbcCipher extends BlockCipher {
	private final BlockCipher cipher;
	private final byte[] chain = new byte[8];

	public CbcCipher(BlockCipher cipher) {
		super(0, 8);
		this.cipher = cipher;
	}

	public void setIV(byte[] iv) {
		ArrayUtil.copy(iv, chain);
	}

	@Override
	public void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
		for (int i = 0; i < 8; i++) {
			chain[i] ^= in[inOffset + i];
		}
		cipher.encryptBlock(chain, 0, out, outOffset);
		ArrayUtil.copy(out, outOffset, chain, 0, 8);
	}

	@Override
	public void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
		// The ciphertext block is saved before decrypting because in and out may be the same
		// array. Without the copy, the next chain value would be overwritten.
		byte[] next = Arrays.copyOfRange(in, inOffset, inOffset + 8);
		cipher.decryptBlock(in, inOffset, out, outOffset);
		for (int i = 0; i < 8; i++) {
			out[outOffset + i] ^= chain[i];
		}
		ArrayUtil.copy(next, chain);
	}

	@Override
	public void wipe() {
		ArrayUtil.clear(chain);
	}
}
