/*
 * Thin wrapper over MessageDigest for MD5, or for whatever algorithm name a subclass passes.
 * digest returns the hash and resets the state for new data. The String update uses the platform
 * default charset.
 */
package com.valravel.webpin.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of the data given to update.
 */
public class Md5Digest {
	protected final MessageDigest md;

	public Md5Digest() {
		this("MD5");
	}

	protected Md5Digest(String algorithm) {
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data) {
		md.update(data);
	}

	public void update(String data) {
		md.update(data.getBytes());
	}

	public byte[] digest() {
		return md.digest();
	}
}
