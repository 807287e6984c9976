/*
 * Tests WPManager's static API with the standard JDK providers. Hashes are compared with known
 * digests. Every encryption output is taken apart at fixed hex offsets: its RSA envelopes are
 * opened with the TestKeys private key, and its AES parts are decrypted with javax.crypto.
 * WebPinCipher's steps are called in the order the PIN job uses them. The error tests map single
 * bad arguments to the WPException code they must raise.
 */
package com.valravel.webpin;

import static com.valravel.webpin.TestKeys.code;
import static com.valravel.webpin.TestKeys.crypt;
import static com.valravel.webpin.TestKeys.unpadType2;
import static com.valravel.webpin.WPManager.AES_MODE_CBC;
import static com.valravel.webpin.WPManager.AES_MODE_ECB;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valravel.webpin.cipher.WebPinCipher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class WPManagerTest {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final TestKeys KEYS = TestKeys.RSA1024;
	private static final String PAN = "123456789012";

	@Test
	void versionsComeFromTheStringTables() {
		assertTrue(WPManager.WP_getVersion().matches("\\d+(\\.\\d+)+"));
		assertEquals(WPManager.WP_getVersion(), new WPCrypto().getVersion());
	}

	@Test
	void hashDataGivesTheStandardDigests() throws Exception {
		byte[] data = "abc".getBytes();
		// The expected values are the standard MD5, SHA-1 and SHA-256 digests of "abc", in
		// upper-case hex.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", WPManager.WP_hashData(4, 0, WPManager.DIGEST_MD5, data));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", WPManager.WP_hashData(4, 0, WPManager.DIGEST_SHA1, data));
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
				WPManager.WP_hashData(4, 0, WPManager.DIGEST_SHA256, data));
	}

	@Test
	void hashDataErrors() {
		byte[] data = { 1 };
		// First argument 3 gives 75 and second argument 1 gives 76. Null data gives 31, empty data
		// 61, and digest id 4 gives 40.
		assertEquals(75, code(() -> WPManager.WP_hashData(3, 0, 1, data)));
		assertEquals(76, code(() -> WPManager.WP_hashData(4, 1, 1, data)));
		assertEquals(31, code(() -> WPManager.WP_hashData(4, 0, 1, null)));
		assertEquals(61, code(() -> WPManager.WP_hashData(4, 0, 1, new byte[0])));
		assertEquals(40, code(() -> WPManager.WP_hashData(4, 0, 4, data)));
	}

	// the random key block that the envelope of a PIN output opens to
	private static byte[] keyBlock(TestKeys keys, String out, int envelopeEnd) {
		// The envelope is 2 * key length hex characters ending at envelopeEnd, which is 256
		// characters for the 1024-bit key. It opens to a 98-byte block starting with two 0x20
		// bytes.
		int start = envelopeEnd - 2 * keys.length;
		assertTrue(out.startsWith("4") && start > 1);
		byte[] block = unpadType2(keys.open(out.substring(start, envelopeEnd)));
		assertEquals(98, block.length);
		assertEquals(0x20, block[0]);
		assertEquals(0x20, block[1]);
		return block;
	}

	@Test
	void pinWithMacCarriesTheEnvelopeOfARandomKeyBlock() throws Exception {
		Set<String> blocks = new HashSet<>();
		for (TestKeys keys : new TestKeys[] { TestKeys.RSA1024, TestKeys.RSA2048 }) {
			for (int type = 5; type <= 7; type++) {
				String out = WPManager.WP_encryptAlphaPINAndGenerateMAC(4, 0, type, AES_MODE_CBC, keys.modulus,
						keys.exponent, "654321", PAN, "mac key", "msg");
				// The output ends with the three message characters and then 16 hex characters.
				// Before the message come 128 characters, and before those come the type and mode
				// digits, which directly follow the envelope.
				int msg = out.length() - 16 - 3;
				assertEquals("msg", out.substring(msg, msg + 3));
				assertEquals("" + type + AES_MODE_CBC, out.substring(msg - 130, msg - 128));
				blocks.add(HEX.formatHex(keyBlock(keys, out, msg - 130)));
			}
		}
		// Six calls must give six different key blocks, so each call draws a fresh random block.
		assertEquals(6, blocks.size());
	}

	@Test
	void pinChangeCarriesBothPinsUnderTheEnvelope() throws Exception {
		String out = WPManager.WP_encryptChangeAlphaPINAndGenerateMAC(4, 0, 6, AES_MODE_CBC, KEYS.modulus,
				KEYS.exponent, "111111", "222222", PAN, "mac key", "msg");
		int msg = out.length() - 16 - 3;
		// The change output has 192 characters before the message. The first two 64-character
		// fields must differ, as the two PINs do. The type and mode digits and the envelope come
		// before all of them.
		assertEquals("6" + AES_MODE_CBC, out.substring(msg - 194, msg - 192));
		assertNotEquals(out.substring(msg - 192, msg - 128), out.substring(msg - 128, msg - 64));
		keyBlock(KEYS, out, msg - 194);
	}

	@Test
	void webPinCipherCallsInTheOrderOfThePinJob() throws Exception {
		WebPinCipher cipher = new WebPinCipher();
		cipher.setKeysFromHex(KEYS.modulus, KEYS.exponent);
		cipher.deriveKeys();
		assertEquals(cipher.prefix, HEX.formatHex(unpadType2(KEYS.open(cipher.encrypt()))));

		// the SHA-1 of the PIN with its first 12 digits XORed with the PAN's, its SHA-256, its hex
		String pin = "654321";
		String[] expected = { padded("CF6BB9E48C0FA1394D6D34B248C51BE2AD740840", 64),
				"481F6CC0511143CCDD7E2D1B1B94FAF0A700A8B49CD13922A70B5AE28ACAA8C5",
				padded(HEX.formatHex(pin.getBytes()), 64) };
		// Each formatByMode result must come back when decrypted under encKey with ivSeed as the
		// IV, so encodeWithKeyA is AES-CBC under those two values.
		for (int type = 5; type <= 7; type++) {
			String formatted = cipher.formatByMode(type, pin, PAN);
			assertEquals(expected[type - 5], formatted);
			byte[] encrypted = HEX.parseHex(cipher.encodeWithKeyA(formatted, AES_MODE_CBC));
			assertEquals(formatted, HEX.formatHex(crypt("AES", Cipher.DECRYPT_MODE, HEX.parseHex(cipher.encKey),
					HEX.parseHex(cipher.ivSeed), encrypted)));
		}

		byte[] macKeyBlock = HEX.parseHex(cipher.encodeWithKeyB("mac key", AES_MODE_CBC));
		assertEquals(padded("3130300007" + HEX.formatHex("mac key".getBytes()), 64),
				HEX.formatHex(crypt("AES", Cipher.DECRYPT_MODE, HEX.parseHex(cipher.tagKey),
						HEX.parseHex(cipher.nonceKey), macKeyBlock)));

		String text = "text to be MACed";
		// The 16-byte text is padded to 64 hex characters, which is 32 bytes or two blocks, and
		// encrypted under macKey with a zero IV. buildSegment must return bytes 16 to 23, the
		// first half of the last block, as hex.
		byte[] mac = crypt("AES", Cipher.ENCRYPT_MODE, HEX.parseHex(cipher.macKey), new byte[16],
				HEX.parseHex(padded(HEX.formatHex(text.getBytes()), 64)));
		assertEquals(HEX.formatHex(mac, 16, 24), cipher.buildSegment(AES_MODE_CBC, text));
	}

	// hex digits followed by '8' and zeros up to the length
	static String padded(String hex, int length) {
		// Always appends '8', even when hex already fills the length. For example, padded("AB", 8)
		// is "AB800000", and a 40-character SHA-1 hex grows to 64.
		StringBuilder builder = new StringBuilder(hex).append('8');
		while (builder.length() < length) {
			builder.append('0');
		}
		return builder.toString();
	}

	@Test
	void pinErrors() {
		String mod = KEYS.modulus;
		// Type 5 with ECB gives 42 and type 4 gives 72. A 5-digit PIN for type 6 or a 31-character
		// PIN for type 7 gives 11. A PAN of 11 digits or with a letter gives 12. A shortened
		// modulus or the exponents "", "10000" and "1" give 13. A null modulus gives 30, and a
		// 28-character MAC key gives 71.
		assertEquals(42, code(() -> pin(5, AES_MODE_ECB, mod, "10001", "654321", PAN, "key")));
		assertEquals(75, code(() -> WPManager.WP_encryptAlphaPINAndGenerateMAC(3, 0, 5, 2, mod, "3", "654321", PAN, "k", "m")));
		assertEquals(76, code(() -> WPManager.WP_encryptChangeAlphaPINAndGenerateMAC(4, 1, 5, 2, mod, "3", "1", "2", PAN, "k", "m")));
		assertEquals(72, code(() -> pin(4, AES_MODE_CBC, mod, "10001", "654321", PAN, "key")));
		assertEquals(11, code(() -> pin(6, AES_MODE_CBC, mod, "10001", "54321", PAN, "key")));
		assertEquals(11, code(() -> pin(7, AES_MODE_CBC, mod, "10001", "1".repeat(31), PAN, "key")));
		assertEquals(12, code(() -> pin(5, AES_MODE_CBC, mod, "10001", "654321", "12345678901", "key")));
		assertEquals(12, code(() -> pin(5, AES_MODE_CBC, mod, "10001", "654321", "12345678901A", "key")));
		assertEquals(13, code(() -> pin(5, AES_MODE_CBC, mod.substring(1), "10001", "654321", PAN, "key")));
		assertEquals(13, code(() -> pin(5, AES_MODE_CBC, mod, "", "654321", PAN, "key")));
		assertEquals(13, code(() -> pin(5, AES_MODE_CBC, mod, "10000", "654321", PAN, "key")));
		assertEquals(13, code(() -> pin(5, AES_MODE_CBC, mod, "1", "654321", PAN, "key")));
		assertEquals(30, code(() -> pin(5, AES_MODE_CBC, null, "10001", "654321", PAN, "key")));
		assertEquals(71, code(() -> pin(5, AES_MODE_CBC, mod, "10001", "654321", PAN, "k".repeat(28))));
	}

	private static String pin(int type, int mode, String mod, String exp, String pin, String pan, String macKey)
			throws Exception {
		return WPManager.WP_encryptAlphaPINAndGenerateMAC(4, 0, type, mode, mod, exp, pin, pan, macKey, "msg");
	}

	@Test
	void messageOutputOpensToItsKeysAndMessage() throws Exception {
		byte[] message = "a message of 21 bytes".getBytes(StandardCharsets.US_ASCII);
		String given = "00112233445566778899AABBCCDDEEFF";
		int k = 2 * KEYS.length;
		for (int mode : new int[] { AES_MODE_ECB, AES_MODE_CBC }) {
			for (String sessionKey : new String[] { null, "", given }) {
				String[] result = WPManager.WP_encryptMsg(4, 0, KEYS.modulus, KEYS.exponent, WPManager.ENV_PS_RSA_PKCS,
						mode, sessionKey, message, "seg");
				String out = result[0];
				// Reading back from the end: 16 MAC hex characters, the MAC-key envelope, the
				// 64-character message cryptogram, the 64-character segment cryptogram, its
				// envelope, a 32-character encrypted session value, and the first envelope.
				int end = out.length() - 16;
				int msg = end - k - 64;
				int segment = msg - 64;
				int first = segment - k - 32 - k;
				assertTrue(out.startsWith("4") && first > 1);

				String keyBlock = HEX.formatHex(unpadType2(KEYS.open(out.substring(first, first + k))));
				// The first envelope opens to a fixed prefix, the returned 32-byte key in hex, and
				// a 16-byte session value. The 8 + 64 + 4 = 76 hex characters before the session
				// are checked here.
				assertEquals("30340420" + result[1] + "0410", keyBlock.substring(0, 76));
				String session = keyBlock.substring(76);
				// The caller's session key is kept only in CBC. A null or empty key, or ECB mode,
				// gives a different value.
				assertEquals(mode == AES_MODE_CBC && given.equals(sessionKey), session.equals(given));
				byte[] firstKey = HEX.parseHex(result[1]);
				// In CBC the session value is the message IV. The 32 characters after the first
				// envelope are that value encrypted under the returned key. The 21-byte message
				// decrypts to itself zero-padded to 32 bytes.
				byte[] iv = mode == AES_MODE_CBC ? HEX.parseHex(session) : null;
				assertEquals(session, HEX.formatHex(crypt("AES", Cipher.DECRYPT_MODE, firstKey,
						iv == null ? null : new byte[16], HEX.parseHex(out.substring(first + k, first + k + 32)))));
				assertArrayEquals(Arrays.copyOf(message, 32), crypt("AES", Cipher.DECRYPT_MODE, firstKey, iv,
						HEX.parseHex(out.substring(msg, msg + 64))));

				// The segment envelope opens to a block whose hex characters 8 to 71 are an AES
				// key. In CBC, its characters from 76 onward are the IV of the segment cryptogram.
				String segmentKeys = HEX.formatHex(unpadType2(KEYS.open(out.substring(segment - k, segment))));
				byte[] segmentIv = iv == null ? null : HEX.parseHex(segmentKeys.substring(76));
				assertEquals(padded("3130300003" + HEX.formatHex("seg".getBytes()), 64),
						HEX.formatHex(crypt("AES", Cipher.DECRYPT_MODE, HEX.parseHex(segmentKeys.substring(8, 72)),
								segmentIv, HEX.parseHex(out.substring(segment, segment + 64)))));

				String macKeys = HEX.formatHex(unpadType2(KEYS.open(out.substring(end - k, end))));
				// The MAC input is the ASCII of everything before the MAC. It gets 0x80 and then
				// zeros up to the next multiple of 16, and at least one byte is always added. For
				// example, an end of 1000 gives 1008 bytes with 0x80 at index 1000. The MAC is the
				// first 8 bytes of the last AES-CBC block under a zero IV.
				byte[] macInput = Arrays.copyOf(out.substring(0, end).getBytes(), (end / 16 + 1) * 16);
				macInput[end] = (byte) 0x80;
				byte[] mac = crypt("AES", Cipher.ENCRYPT_MODE, HEX.parseHex(macKeys.substring(8, 72)), new byte[16], macInput);
				assertEquals(HEX.formatHex(mac, mac.length - 16, mac.length - 8), out.substring(end));
			}
		}
	}

	@Test
	void messageErrors() {
		String mod = KEYS.modulus;
		byte[] m = { 1 };
		// Envelope 5 gives 41 and mode 3 gives 42. First argument 5 gives 75 and second argument 2
		// gives 76. A null or empty message gives 31.
		assertEquals(41, code(() -> msg(5, 2, mod, "10001", null, m, "s")));
		assertEquals(42, code(() -> msg(6, 3, mod, "10001", null, m, "s")));
		assertEquals(75, code(() -> WPManager.WP_encryptMsg(5, 0, mod, "10001", 6, 2, null, m, "s")));
		assertEquals(76, code(() -> WPManager.WP_encryptMsg(4, 2, mod, "10001", 6, 2, null, m, "s")));
		assertEquals(31, code(() -> msg(6, 2, mod, "10001", null, null, "s")));
		assertEquals(31, code(() -> msg(6, 2, mod, "10001", null, new byte[0], "s")));
		// A 31-character session key gives 50, and a 32-character non-hex one gives 64. A null
		// exponent or empty modulus gives 30. A modulus one digit too long or starting with 'X',
		// and the exponents "1000X", "10000" and "1", give 13. A 28-character segment gives 71.
		assertEquals(50, code(() -> msg(6, 2, mod, "10001", "1".repeat(31), m, "s")));
		assertEquals(64, code(() -> msg(6, 2, mod, "10001", "G".repeat(32), m, "s")));
		assertEquals(30, code(() -> msg(6, 2, mod, null, null, m, "s")));
		assertEquals(30, code(() -> msg(6, 2, "", "10001", null, m, "s")));
		assertEquals(13, code(() -> msg(6, 2, mod + "0", "10001", null, m, "s")));
		assertEquals(13, code(() -> msg(6, 2, "X" + mod.substring(1), "10001", null, m, "s")));
		assertEquals(13, code(() -> msg(6, 2, mod, "1000X", null, m, "s")));
		assertEquals(13, code(() -> msg(6, 2, mod, "10000", null, m, "s")));
		assertEquals(13, code(() -> msg(6, 2, mod, "1", null, m, "s")));
		assertEquals(71, code(() -> msg(6, 2, mod, "10001", null, m, "s".repeat(28))));
	}

	private static String[] msg(int envelope, int mode, String mod, String exp, String key, byte[] m, String segment)
			throws Exception {
		return WPManager.WP_encryptMsg(4, 0, mod, exp, envelope, mode, key, m, segment);
	}

	@Test
	void replyDecryptsUnderTheReturnedKey() throws Exception {
		// Element 1 of the result is the hex AES key for replies. The 32-byte reply is two whole
		// blocks, so it needs no padding.
		String key = WPManager.WP_encryptMsg(4, 0, KEYS.modulus, KEYS.exponent, 6, 2, null, new byte[] { 1 }, "s")[1];
		byte[] reply = "a reply of thirty-two bytes long".getBytes();
		byte[] iv = HEX.parseHex("0F0E0D0C0B0A09080706050403020100");
		byte[] cbc = crypt("AES", Cipher.ENCRYPT_MODE, HEX.parseHex(key), iv, reply);
		assertArrayEquals(reply, WPManager.WP_decryptMsgWithIV(4, 0, AES_MODE_CBC, cbc, HEX.formatHex(iv), key));
		byte[] zeroIv = crypt("AES", Cipher.ENCRYPT_MODE, HEX.parseHex(key), new byte[16], reply);
		// An empty IV string decrypts as a zero IV, and ECB accepts a null IV.
		assertArrayEquals(reply, WPManager.WP_decryptMsgWithIV(4, 0, AES_MODE_CBC, zeroIv, "", key));
		byte[] ecb = crypt("AES", Cipher.ENCRYPT_MODE, HEX.parseHex(key), null, reply);
		assertArrayEquals(reply, WPManager.WP_decryptMsgWithIV(4, 0, AES_MODE_ECB, ecb, null, key));
	}

	@Test
	void replyErrors() {
		byte[] c = new byte[16];
		String iv = "1".repeat(32);
		String key = "1".repeat(64);
		// First argument 5 gives 75, second argument 9 gives 76, and mode 0 gives 42. A null
		// cryptogram gives 33, and an empty or 15-byte one gives 61.
		assertEquals(75, code(() -> WPManager.WP_decryptMsgWithIV(5, 0, 2, c, iv, key)));
		assertEquals(76, code(() -> WPManager.WP_decryptMsgWithIV(4, 9, 2, c, iv, key)));
		assertEquals(42, code(() -> WPManager.WP_decryptMsgWithIV(4, 0, 0, c, iv, key)));
		assertEquals(33, code(() -> WPManager.WP_decryptMsgWithIV(4, 0, 2, null, iv, key)));
		assertEquals(61, code(() -> WPManager.WP_decryptMsgWithIV(4, 0, 2, new byte[0], iv, key)));
		assertEquals(61, code(() -> WPManager.WP_decryptMsgWithIV(4, 0, 2, new byte[15], iv, key)));
		// In CBC, a null IV gives 63, a 2-character IV gives 50, and a non-hex IV gives 64. A null
		// key gives 32, a 2-character key gives 51, and a non-hex key gives 65.
		assertEquals(63, code(() -> WPManager.WP_decryptMsgWithIV(4, 0, 2, c, null, key)));
		assertEquals(50, code(() -> WPManager.WP_decryptMsgWithIV(4, 0, 2, c, "00", key)));
		assertEquals(64, code(() -> WPManager.WP_decryptMsgWithIV(4, 0, 2, c, "Z".repeat(32), key)));
		assertEquals(32, code(() -> WPManager.WP_decryptMsgWithIV(4, 0, 2, c, iv, null)));
		assertEquals(51, code(() -> WPManager.WP_decryptMsgWithIV(4, 0, 2, c, iv, "00")));
		assertEquals(65, code(() -> WPManager.WP_decryptMsgWithIV(4, 0, 2, c, iv, "Z".repeat(64))));
	}
}
