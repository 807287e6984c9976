/*
 * Checks KeyExchange in four parts: RSA parameters loaded from hex, a session key with odd parity
 * and no weak half, a 4-byte MAC under that key, and the RSA exchange block that carries the key.
 * Every operation that needs the RSA key gives code 30 before setParametersHex is called.
 */
package com.valravel.webpin.crypto;

import static com.valravel.webpin.TestKeys.code;
import static com.valravel.webpin.TestKeys.crypt;
import static com.valravel.webpin.TestKeys.unpadType2;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.valravel.webpin.TestKeys;

import java.math.BigInteger;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;

import org.junit.jupiter.api.Test;

class KeyExchangeTest {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final TestKeys KEYS = TestKeys.RSA1024;

	@Test
	void retailMacAndKeyBlockUnderRsa() throws Exception {
		KeyExchange exchange = new KeyExchange();
		exchange.setParametersHex(KEYS.modulus, KEYS.exponent);
		// The first parameter is the modulus, and the key length matches the test key's length.
		assertEquals(new BigInteger(KEYS.modulus, 16), exchange.getParameters()[0]);
		assertEquals(KEYS.length, exchange.getKeyLength());
		exchange.resetKey();
		byte[] key = exchange.sessionKey;
		assertFalse(DESKeySpec.isWeak(key, 0) || DESKeySpec.isWeak(key, 8));
		for (byte b : key) {
			assertEquals(1, Integer.bitCount(b & 0xff) % 2);
		}

		// single DES CBC under K1, then decryption under K2 and encryption under K1 of the last block
		byte[] data = "retail MAC, 21 bytes.".getBytes();
		// Worked: 21 bytes are zero-padded to 24 and chained under the first 8 key bytes with a
		// zero IV. The last block is decrypted under bytes 8 to 16, encrypted again under K1, and
		// cut to 4 bytes.
		byte[] k1 = Arrays.copyOf(key, 8);
		byte[] chain = crypt("DES", Cipher.ENCRYPT_MODE, k1, new byte[8], Arrays.copyOf(data, 24));
		byte[] last = crypt("DES", Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), null, Arrays.copyOfRange(chain, 16, 24));
		byte[] mac = Arrays.copyOf(crypt("DES", Cipher.ENCRYPT_MODE, k1, null, last), 4);
		assertArrayEquals(mac, exchange.encrypt(data));
		assertEquals(HEX.formatHex(mac), exchange.encryptHex(data));

		byte[] block = unpadType2(KEYS.open(exchange.computeExchange()));
		// Worked: the block is 30 1C, then 04 10 with the 16 key bytes, then 04 08 with 8 zero
		// bytes. 0x1C is 28, the 2+16+2+8 bytes that follow it.
		assertEquals("301C0410" + HEX.formatHex(key) + "0408" + "00".repeat(8), HEX.formatHex(block));

		// under exponent 1 the result is the block itself, its leading zero digits kept
		String padded = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> KeyExchange.modPowHex(
				new BigInteger(KEYS.modulus, 16), BigInteger.ONE, KeyExchange.MODE_PKCS, key, new byte[8]));
		// Worked: 2 + 95 + 1 + 30 bytes make up the 128-byte block, and its leading 00 stays in
		// the hex result.
		assertEquals("0001" + "FF".repeat(95) + "00301C0410" + HEX.formatHex(key) + "0408" + "00".repeat(8), padded);
	}

	@Test
	void errors() {
		KeyExchange exchange = new KeyExchange();
		// getParameters, getKeyLength and computeExchange each give code 30 on a fresh instance.
		assertEquals(30, code(exchange::getParameters));
		assertEquals(30, code(exchange::getKeyLength));
		assertEquals(30, code(exchange::computeExchange));
	}
}
