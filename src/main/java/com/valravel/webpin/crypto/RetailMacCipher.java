package com.valravel.webpin.crypto;

import java.util.Arrays;

/**
 * The key of the retail MAC: single DES under the first 8 bytes of a 16-byte key for each
 * block until setFinal(true), then two-key triple DES.
 */
public class RetailMacCipher extends BlockCipher {
	private final DesCipher single;
	private boolean finalBlock = false;

	public RetailMacCipher(byte[] key) {
		super(key);
		single = new DesCipher(Arrays.copyOf(key, 8));
	}

	public void setFinal(boolean finalBlock) {
		this.finalBlock = finalBlock;
	}

	@Override
	public void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
		if (finalBlock) {
			super.encryptBlock(in, inOffset, out, outOffset);
		} else {
			single.encryptBlock(in, inOffset, out, outOffset);
		}
	}

	@Override
	public void wipe() {
		super.wipe();
		single.wipe();
	}
}
