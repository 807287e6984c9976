/*
 * Checks PinEncryptor, a KeyExchange subclass, against the JDK DESede cipher: its keys, its three
 * padding choices under two chaining choices, and the RSA-wrapped seed it emits. Private key
 * fields are read by reflection. computeExchange needs setParametersHex to have been called first.
 */
package com.valravel.webpin.cipher;

import static com.valravel.webpin.TestKeys.code;
import static com.valravel.webpin.TestKeys.crypt;
import static com.valravel.webpin.TestKeys.unpadType2;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valravel.webpin.TestKeys;
import com.valravel.webpin.crypto.KeyExchange;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;

import org.junit.jupiter.api.Test;

class PinEncryptorTest {
	private static final TestKeys KEYS = TestKeys.RSA1024;

	/**
	 * Reads a private byte-array field by reflection. The owner argument names the declaring
	 * class, which lets the inherited sessionKey be read from a PinEncryptor.
	 */
	private static byte[] field(Class<?> owner, String name, Object target) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return (byte[]) field.get(target);
	}

	@Test
	void keysFromTheSeededPoolEncryptAndTheSeedGoesUnderRsa() throws Exception {
		byte[] data = "thirteen byte".getBytes();
		byte[] iv = { 8, 7, 6, 5, 4, 3, 2, 1 };
		// Both initializations must yield keys with odd parity in every byte and no weak DES key
		// in either 8-byte half.
		for (boolean byDefault : new boolean[] { false, true }) {
			PinEncryptor encryptor = new PinEncryptor();
			if (byDefault) {
				encryptor.initializeDefault();
			} else {
				encryptor.resetKey();
			}
			byte[] key = field(PinEncryptor.class, "key", encryptor);
			for (byte[] k : new byte[][] { key, field(KeyExchange.class, "sessionKey", encryptor) }) {
				for (byte b : k) {
					assertEquals(1, Integer.bitCount(b & 0xff) % 2);
				}
				assertFalse(DESKeySpec.isWeak(k, 0) || DESKeySpec.isWeak(k, 8));
			}

			encryptor.setIv(iv);
			byte[] zeroPadded = Arrays.copyOf(data, 16);
			byte[] lengthPadded = Arrays.copyOf(data, 16);
			Arrays.fill(lengthPadded, 13, 16, (byte) 3);
			// A second argument of 1 matches DESede with no IV and the 13 bytes zero-padded to 16.
			// A value of 2 uses the IV set above.
			assertArrayEquals(crypt("DESede", Cipher.ENCRYPT_MODE, key, null, zeroPadded), encryptor.transform(data, 1, 0));
			// Padding choice 1 fills the 3 missing bytes with the value 3.
			assertArrayEquals(crypt("DESede", Cipher.ENCRYPT_MODE, key, iv, lengthPadded), encryptor.transform(data, 2, 1));
			// Padding choice 2 is not checked byte by byte, so after decryption only the first 13
			// bytes are compared.
			byte[] random = crypt("DESede", Cipher.DECRYPT_MODE, key, iv, encryptor.transform(data, 2, 2));
			assertArrayEquals(data, Arrays.copyOf(random, 13));
			assertEquals(HexFormat.of().withUpperCase().formatHex(encryptor.transform(data, 1, 0)),
					encryptor.transformHex(data, 1, 0));

			encryptor.setParametersHex(KEYS.modulus, KEYS.exponent);
			// The exchange is opened with the private key and its type 2 padding is stripped.
			// After initializeDefault the seed is 98 bytes starting 20, 20. After resetKey it is
			// 50 bytes starting 1, 1.
			byte[] seed = unpadType2(KEYS.open(encryptor.computeExchange()));
			assertEquals(byDefault ? 98 : 50, seed.length);
			assertEquals(byDefault ? 20 : 1, seed[0]);
			assertEquals(byDefault ? 20 : 1, seed[1]);
		}
	}

	@Test
	void errors() {
		PinEncryptor encryptor = new PinEncryptor();
		encryptor.resetKey();
		// Chaining choice 3 gives code 42. A 7-byte or null IV gives 50. computeExchange without
		// RSA parameters gives 30.
		assertEquals(42, code(() -> encryptor.transform(new byte[8], 3, 0)));
		assertEquals(50, code(() -> encryptor.setIv(new byte[7])));
		assertEquals(50, code(() -> encryptor.setIv(null)));
		assertEquals(30, code(() -> encryptor.computeExchange()));
	}
}
