package com.valravel.webpin.crypto;

/**
 * SHA-1 digest of the data given to update.
 */
public class Sha1Digest extends Md5Digest {

	public Sha1Digest() {
		super("SHA-1");
	}

	public byte[] finish() {
		return digest();
	}

	public void reset() {
		md.reset();
	}
}
