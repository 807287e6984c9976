/*
 * Exercises the static helpers of PinCipher, HashUtil and PaddingEncoder, and the TripleDesCipher
 * block cipher. Each is checked against the JDK ciphers through TestKeys.crypt or against fixed
 * hex. RSA output is checked by opening it with the private half of TestKeys.RSA1024.
 */
package com.valravel.webpin.crypto;

import static com.valravel.webpin.TestKeys.code;
import static com.valravel.webpin.TestKeys.crypt;
import static com.valravel.webpin.TestKeys.unpadType2;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valravel.webpin.TestKeys;
import com.valravel.webpin.cipher2.TripleDesCipher;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class BuildingBlocksTest {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final TestKeys KEYS = TestKeys.RSA1024;
	private static final String KEY = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F";
	private static final String IV = "F0E0D0C0B0A090807060504030201000";

	// the first 8 bytes of the last block of AES-CBC under KEY with a zero IV
	private static byte[] lastHalfBlock(byte[] padded) throws Exception {
		// Takes the bytes from 16 to 8 before the end, which is the first half of the final
		// 16-byte block.
		byte[] encrypted = crypt("AES", Cipher.ENCRYPT_MODE, HEX.parseHex(KEY), new byte[16], padded);
		return Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length - 8);
	}

	@Test
	void pinCipherEncryptsAndMacs() throws Exception {
		// Mode 2 encrypts under the IV. The plaintext is 31 30 30, a two-byte length, the text,
		// then 80 and zero fill up to 32 bytes.
		byte[] block = crypt("AES", Cipher.DECRYPT_MODE, HEX.parseHex(KEY), HEX.parseHex(IV),
				HEX.parseHex(PinCipher.encryptData("abc", KEY, IV, 2)));
		assertEquals("3130300003616263" + "8" + "0".repeat(47), HEX.formatHex(block));
		String full = "x".repeat(27);
		block = crypt("AES", Cipher.DECRYPT_MODE, HEX.parseHex(KEY), null, HEX.parseHex(PinCipher.encryptData(full, KEY, IV, 1)));
		// Worked: 27 characters plus the 5-byte prefix fill 32 bytes exactly, so no 80 is added.
		// The length 27 is stored as the digits 00 27, not as 0x1B. Mode 1 decrypts with no IV.
		assertEquals("3130300027" + "78".repeat(27), HEX.formatHex(block));

		// The 80 marker is always added, so the padded length is (length/16+1)*16: 5 characters
		// give 16 bytes, and 16 characters give a whole extra block, 32 bytes.
		for (String text : new String[] { "short", "sixteen chars ok" }) {
			byte[] padded = Arrays.copyOf(text.getBytes(), (text.length() / 16 + 1) * 16);
			padded[text.length()] = (byte) 0x80;
			String mac = HEX.formatHex(lastHalfBlock(padded));
			assertEquals(mac, PinCipher.hexMac(2, text, KEY));
			assertEquals(mac, PinCipher.hexMacPadded(2, text, KEY));
			assertEquals(mac, PinCipher.cbcMacHex(2, text, KEY));
			// The byte-array cbcMac differs only in its fill after the 80 marker, which is ASCII 0
			// rather than zero bytes.
			Arrays.fill(padded, text.length() + 1, padded.length, (byte) '0');
			assertArrayEquals(lastHalfBlock(padded), PinCipher.cbcMac(2, text.getBytes(), KEY));
		}
	}

	@Test
	void pinCipherRsaAndConversions() throws Exception {
		BigInteger modulus = new BigInteger(KEYS.modulus, 16);
		BigInteger exponent = new BigInteger(KEYS.exponent, 16);
		// The result is left-padded to 256 hex digits, the modulus length, and 1 raised to any
		// power is 1.
		assertEquals("0".repeat(255) + "1", PinCipher.rsaModPowHex("01", modulus, exponent));
		String data = "0002" + "11".repeat(77) + "00" + "ABCD".repeat(24);
		// Opening with the private half returns the input unchanged, so rsaModPowHex applies the
		// bare public operation and adds no padding of its own.
		assertEquals(data, HEX.formatHex(KEYS.open(PinCipher.rsaModPowHex(data, modulus, exponent))));
		// A two-byte input comes back as 128 bytes with 126 leading zeros.
		assertEquals("00".repeat(126) + "FF01", HEX.formatHex(KEYS.open(PinCipher.rsaModPowHex("FF01", modulus, exponent))));

		// bytesToHex output is upper-cased before the comparison, so its case is not checked.
		// hexToBytes accepts mixed case.
		assertEquals("0AFF", PinCipher.bytesToHex(new byte[] { 10, -1 }).toUpperCase());
		assertArrayEquals(new byte[] { 10, -1 }, PinCipher.hexToBytes("0aFF"));
		// Each pair of decimal digits becomes one byte, giving 12 and 99.
		assertArrayEquals(new byte[] { 12, 99 }, PinCipher.decimalPairsToBytes("1299"));
		assertEquals("Hi", PinCipher.bytesToString("Hi".getBytes()));
		assertEquals("4869", PinCipher.toHex("Hi"));
		assertEquals("4869", PinCipher.toHexChars("Hi"));
		assertEquals(0x1f2e, PinCipher.parseHex("1f2E"));
		// Hex digits are XORed by value: A is 10, and 10 XOR 5 is 15, which gives F.
		assertEquals('F', PinCipher.xorChar('A', '5'));
		assertEquals("aXc", PinCipher.replaceCharAt("abc", 1, 'X'));
		assertEquals("aXc", PinCipher.setCharAt("abc", 1, 'X'));
		// An index at the end of the string leaves it unchanged.
		assertEquals("abc", PinCipher.setCharAt("abc", 3, 'X'));
		// randomHex(n) gives 2n upper-case hex digits and differs between calls.
		String random = PinCipher.randomHex(8);
		assertTrue(random.matches("[0-9A-F]{16}"));
		assertNotEquals(random, PinCipher.randomHex(8));
		assertEquals(8, PinCipher.randomBytes(8).length);
	}

	@Test
	void pinCipherErrors() {
		// Text that is null, empty or longer than 27 characters is refused with code 71. A null
		// modulus gives code 30.
		assertEquals(71, code(() -> PinCipher.encryptData(null, KEY, IV, 2)));
		assertEquals(71, code(() -> PinCipher.encryptData("", KEY, IV, 2)));
		assertEquals(71, code(() -> PinCipher.encryptData("x".repeat(28), KEY, IV, 2)));
		assertEquals(30, code(() -> PinCipher.rsaModPowHex("01", null, BigInteger.TWO)));
	}

	@Test
	void hashUtilDigests() throws Exception {
		String sha256 = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
		// The same 32-byte digest is reached from hex input, from a string and from raw bytes.
		// digestAltHex instead yields a 20-byte digest of the same bytes.
		assertEquals(sha256, HashUtil.digestHex("616263"));
		assertEquals(sha256, HashUtil.digestTransformedHex("abc"));
		assertEquals(sha256, HashUtil.digestBytesHex("abc".getBytes()));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", HashUtil.digestAltHex("616263"));
	}

	@Test
	void paddingEncoderModes() {
		byte[] data = HEX.parseHex("0102030405060708090A0B0C0D0E0F1011121314151617");
		// Worked: 23 data bytes in a 65-byte block leave 42 bytes. Zero mode fills them with 2
		// header bytes and 40 zero bytes. PKCS mode uses 00 01, then 39 FF bytes and a 00
		// separator.
		assertEquals("0000" + "00".repeat(40) + HEX.formatHex(data),
				HEX.formatHex(PaddingEncoder.encodePadded(KeyExchange.MODE_ZERO, 65, data)));
		assertEquals("0001" + "FF".repeat(39) + "00" + HEX.formatHex(data),
				HEX.formatHex(PaddingEncoder.encodePadded(KeyExchange.MODE_PKCS, 65, data)));
		// The raw mode builds a type 2 block, which unpadType2 strips back to the data.
		byte[] type2 = PaddingEncoder.encodePadded(KeyExchange.MODE_RAW, 65, data);
		assertArrayEquals(data, unpadType2(type2));
		// Mode 4 fills 128 bytes with a non-negative first byte and the data at the end, and two
		// calls give different results.
		byte[] masked = PaddingEncoder.encodePadded(4, 128, data);
		assertEquals(128, masked.length);
		assertTrue(masked[0] >= 0);
		assertArrayEquals(data, Arrays.copyOfRange(masked, 128 - data.length, 128));
		assertNotEquals(HEX.formatHex(masked), HEX.formatHex(PaddingEncoder.encodePadded(4, 128, data)));
	}

	@Test
	void tripleDesMatchesDesEde() throws Exception {
		// A 24-byte key in hex. Both constructors must agree with the JDK DESede on one 8-byte
		// block, in both directions.
		String key = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567";
		byte[] plain = "8 bytes!".getBytes();
		byte[] expected = crypt("DESede", Cipher.ENCRYPT_MODE, HEX.parseHex(key), null, plain);
		for (TripleDesCipher cipher : new TripleDesCipher[] { new TripleDesCipher(key), new TripleDesCipher(HEX.parseHex(key)) }) {
			byte[] out = new byte[8];
			cipher.encryptBlock(plain, 0, out, 0);
			assertArrayEquals(expected, out);
			cipher.decryptBlock(expected, 0, out, 0);
			assertArrayEquals(plain, out);
		}
	}
}
