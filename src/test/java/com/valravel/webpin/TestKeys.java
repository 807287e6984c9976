package com.valravel.webpin;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valravel.webpin.crypto.WPException;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.function.Executable;

/**
 * Test helper: an RSA key pair made by the JDK, opening of RSA blocks with its private key,
 * and javax.crypto as a receiver would use it.
 */
public final class TestKeys {
	public static final TestKeys RSA1024 = new TestKeys(1024);
	public static final TestKeys RSA2048 = new TestKeys(2048);

	public final String modulus;
	public final String exponent;
	public final int length;
	private final RSAPrivateKey key;

	private TestKeys(int bits) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(bits);
			key = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		modulus = key.getModulus().toString(16);
		exponent = ((RSAPrivateCrtKey) key).getPublicExponent().toString(16);
		length = bits / 8;
	}

	/** The block that the private key opens from a hex RSA cryptogram, as many bytes as the key. */
	public byte[] open(String hex) {
		byte[] raw = new BigInteger(hex, 16).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
		byte[] block = new byte[length];
		System.arraycopy(raw, Math.max(0, raw.length - length), block, Math.max(0, length - raw.length), Math.min(raw.length, length));
		return block;
	}

	/** The data that follows the zero byte after the PKCS#1 type 2 padding, which must be non-zero. */
	public static byte[] unpadType2(byte[] block) {
		int end = 2;
		while (block[end] != 0) {
			end++;
		}
		if (block[0] != 0 || block[1] != 2 || end < 10) {
			throw new AssertionError("not a PKCS#1 type 2 block");
		}
		return Arrays.copyOfRange(block, end + 1, block.length);
	}

	/** javax.crypto with no padding; a null IV means ECB. */
	public static byte[] crypt(String algorithm, int direction, byte[] key, byte[] iv, byte[] data) throws Exception {
		if (algorithm.equals("DESede") && key.length == 16) {
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		Cipher cipher = Cipher.getInstance(algorithm + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
		SecretKeySpec spec = new SecretKeySpec(key, algorithm);
		if (iv == null) {
			cipher.init(direction, spec);
		} else {
			cipher.init(direction, spec, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	/** The code of the WPException that the call throws. */
	public static int code(Executable call) {
		return assertThrows(WPException.class, call).getCode();
	}
}
