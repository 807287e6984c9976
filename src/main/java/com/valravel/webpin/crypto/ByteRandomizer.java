package com.valravel.webpin.crypto;

import java.security.DrbgParameters;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Random bytes from the JDK's DRBG, reseeded every given number of requests.
 */
public class ByteRandomizer {
	private static SecureRandom random;
	private static int rounds = 0;
	private static int requests = 0;

	static {
		setStrength(128);
	}

	// instantiates a new DRBG of the given security strength in bits
	public static synchronized void setStrength(int strength) {
		try {
			random = SecureRandom.getInstance("DRBG",
					DrbgParameters.instantiation(strength, DrbgParameters.Capability.RESEED_ONLY, null));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// the number of requests after which the generator reseeds; 0 never reseeds
	public static synchronized void setRounds(int count) {
		rounds = count;
		requests = 0;
	}

	// mixes the seed into the generator's state
	public static synchronized void addSeed(byte[] seed) {
		random.setSeed(seed);
	}

	public static void randomize(byte[] array) {
		randomize(array, 0, array.length);
	}

	public static synchronized void randomize(byte[] array, int off, int len) {
		if (rounds > 0 && ++requests >= rounds) {
			random.reseed();
			requests = 0;
		}
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		ArrayUtil.copy(bytes, 0, array, off, len);
	}

	// random non-zero bytes, as PKCS#1 block type 2 needs
	public static void randomizePadding(byte[] array, int off, int len) {
		randomize(array, off, len);
		for (int i = off; i < off + len; i++) {
			while (array[i] == 0) {
				randomize(array, i, 1);
			}
		}
	}
}
