/*
 * Checks WPCrypto's DES message envelopes from the receiver's side. Each case opens the RSA key
 * envelope with the test private key and strips the PKCS#1 type 2 padding. javax.crypto then shows
 * that the recovered key decrypts the message and encrypts the IV as reported. Further tests
 * round-trip the message through the same instance's decrypt calls and response getters, and map
 * bad inputs to WPException codes.
 */
package com.valravel.webpin;

import static com.valravel.webpin.TestKeys.code;
import static com.valravel.webpin.TestKeys.crypt;
import static com.valravel.webpin.TestKeys.unpadType2;
import static com.valravel.webpin.WPCrypto.DES_MODE_CBC;
import static com.valravel.webpin.WPCrypto.DES_MODE_ECB;
import static com.valravel.webpin.WPCrypto.ENV_PKCS1;
import static com.valravel.webpin.WPCrypto.ENV_SET_OAEP;
import static com.valravel.webpin.WPCrypto.ENV_WS_RSA_PKCS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class WPCryptoTest {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final TestKeys KEYS = TestKeys.RSA1024;
	private static final byte[] MESSAGE = "eleven byte".getBytes();
	private static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8 };

	/**
	 * Every case gets a fresh instance, so a traffic key or IV left by an earlier encryptMsg
	 * cannot leak into the next assertion.
	 */
	private static WPCrypto crypto(int keyBits) {
		WPCrypto crypto = new WPCrypto();
		crypto.setRSAPKey(KEYS.modulus, KEYS.exponent);
		crypto.setDESKeyLengthInBits(keyBits);
		crypto.setRandomSeed("a seed of the caller");
		return crypto;
	}

	@Test
	void envelopeOpensToTheTrafficKeyThatEncryptsTheMessage() throws Exception {
		// Each pair is an envelope type and a DES key length in bits. ENV_PKCS1 is paired only
		// with 128, because 64 is rejected with code 51.
		int[][] cases = { { ENV_PKCS1, 128 }, { ENV_WS_RSA_PKCS, 64 }, { ENV_WS_RSA_PKCS, 128 }, { ENV_WS_RSA_PKCS, 192 } };
		for (int[] c : cases) {
			for (int mode : new int[] { DES_MODE_ECB, DES_MODE_CBC }) {
				for (byte[] iv : new byte[][] { null, IV }) {
					WPCrypto crypto = crypto(c[1]);
					String out = crypto.encryptMsg(c[0], mode, iv, MESSAGE);
					assertEquals(crypto.getEncryptedKey() + crypto.getEncryptedMessage(), out);
					// The RSA cryptogram is as long as the modulus: 1024 bits is 128 bytes, or 256
					// hex characters.
					assertEquals(2 * KEYS.length, crypto.getEncryptedKey().length());
					if (iv != null) {
						assertArrayEquals(iv, crypto.getIV());
					}
					byte[] opened = unpadType2(KEYS.open(crypto.getEncryptedKey()));
					byte[] key = opened;
					// ENV_PKCS1 wraps the key in a fixed structure. The 16 key bytes sit at
					// offsets 4 to 19, and the whole block must equal the fixed prefix, the key,
					// 0408 and the IV hex.
					if (c[0] == ENV_PKCS1) {
						key = Arrays.copyOfRange(opened, 4, 20);
						assertEquals("301C0410" + HEX.formatHex(key) + "0408" + crypto.getIVHex(), HEX.formatHex(opened));
					}
					// The key is bits / 8 bytes long, so 192 gives a 24-byte three-key triple DES
					// key. Every byte of it must have odd parity.
					assertEquals(c[1] / 8, key.length);
					for (byte b : key) {
						assertEquals(1, Integer.bitCount(b & 0xff) % 2);
					}
					String algorithm = key.length == 8 ? "DES" : "DESede";
					// The 11-byte message decrypts to itself zero-padded to the next multiple of
					// 8, which is 16 bytes. getIV also holds an IV when none was passed in.
					assertArrayEquals(Arrays.copyOf(MESSAGE, 16), crypt(algorithm, Cipher.DECRYPT_MODE, key,
							mode == DES_MODE_CBC ? crypto.getIV() : null, HEX.parseHex(crypto.getEncryptedMessage())));
					assertEquals(crypto.getEncryptedIVHex(),
							HEX.formatHex(crypt(algorithm, Cipher.ENCRYPT_MODE, key, null, crypto.getIV())));
				}
			}
		}
		// The OAEP envelope is checked only for its length and by decrypting through the same
		// instance, because TestKeys opens only PKCS#1 type 2 blocks.
		WPCrypto oaep = crypto(64);
		oaep.encryptMsg(ENV_SET_OAEP, DES_MODE_CBC, null, MESSAGE);
		assertEquals(2 * KEYS.length, oaep.getEncryptedKey().length());
		assertArrayEquals(Arrays.copyOf(MESSAGE, 16), oaep.decryptMsg(DES_MODE_CBC, oaep.getEncryptedMessage()));

		// a message of whole blocks is left as the caller gave it
		byte[] whole = "sixteen bytes ok".getBytes();
		crypto(128).encryptMsg(ENV_WS_RSA_PKCS, DES_MODE_ECB, null, whole);
		assertEquals("sixteen bytes ok", new String(whole));
	}

	@Test
	void replyDecryptsUnderTheLastTrafficKey() throws Exception {
		for (int bits : new int[] { 64, 128, 192 }) {
			for (int mode : new int[] { DES_MODE_ECB, DES_MODE_CBC }) {
				WPCrypto crypto = crypto(bits);
				crypto.encryptMsg(ENV_WS_RSA_PKCS, mode, null, MESSAGE);
				byte[] padded = Arrays.copyOf(MESSAGE, 16);
				byte[] cryptogram = HEX.parseHex(crypto.getEncryptedMessage());
				assertArrayEquals(padded, crypto.decryptMsg(mode, crypto.getEncryptedMessage()));
				assertArrayEquals(padded, crypto.decryptMsg(mode, cryptogram));
				assertArrayEquals(padded, crypto.decryptMsgWithIV(mode, cryptogram, crypto.getIV()));
				assertArrayEquals(padded, crypto.getResponse());
				assertEquals(new String(padded), crypto.getResponseString());
				assertEquals(HEX.formatHex(padded), crypto.getResponseHex());
			}
		}
	}

	@Test
	void errors() {
		WPCrypto crypto = crypto(128);
		assertEquals(41, code(() -> crypto.encryptMsg(3, DES_MODE_ECB, null, MESSAGE)));
		assertEquals(42, code(() -> crypto.encryptMsg(ENV_PKCS1, 3, null, MESSAGE)));
		assertEquals(50, code(() -> crypto.encryptMsg(ENV_PKCS1, DES_MODE_CBC, new byte[7], MESSAGE)));
		assertEquals(51, code(() -> crypto.encryptMsg(ENV_SET_OAEP, DES_MODE_ECB, null, MESSAGE)));
		assertEquals(51, code(() -> crypto(64).encryptMsg(ENV_PKCS1, DES_MODE_ECB, null, MESSAGE)));

		// No encryptMsg on this instance has succeeded, so there is no traffic key, and decrypting
		// gives 32. Even so, an empty or null cryptogram gives 33 and a bad mode gives 42, so
		// those checks run before the key check.
		assertEquals(32, code(() -> crypto.decryptMsg(DES_MODE_ECB, new byte[8])));
		assertEquals(32, code(() -> crypto.decryptMsgWithIV(DES_MODE_ECB, new byte[8], null)));
		assertEquals(33, code(() -> crypto.decryptMsg(DES_MODE_ECB, new byte[0])));
		assertEquals(33, code(() -> crypto.decryptMsgWithIV(DES_MODE_ECB, null, null)));
		assertEquals(42, code(() -> crypto.decryptMsg(0, new byte[8])));
		assertEquals(42, code(() -> crypto.decryptMsgWithIV(3, new byte[8], null)));
		assertEquals(50, code(() -> {
			crypto.encryptMsg(ENV_PKCS1, DES_MODE_CBC, null, MESSAGE);
			crypto.decryptMsgWithIV(DES_MODE_CBC, new byte[8], null);
		}));
	}
}
