/*
 * Runs each public WPManager call once against a throwaway 1024-bit RSA public key: a SHA-256
 * hash, a PIN encryption with MAC, a message encryption, and the decryption of a reply. The reply
 * stands in for the other side by encrypting under the key hex that WP_encryptMsg returns as its
 * second element. Modulus and exponent go in as the lower-case hex, without leading zeros, that
 * BigInteger.toString(16) gives.
 */
import com.valravel.webpin.WPManager;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Hashes data, encrypts a PIN with its MAC and a message, and decrypts a reply under the returned key. */
public class Example {
	public static void main(String[] args) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		RSAPublicKey rsa = (RSAPublicKey) generator.generateKeyPair().getPublic();
		String modulus = rsa.getModulus().toString(16);
		String exponent = rsa.getPublicExponent().toString(16);

		System.out.println("version: " + WPManager.WP_getVersion());
		System.out.println("SHA-256: " + WPManager.WP_hashData(4, 0, WPManager.DIGEST_SHA256, "some data".getBytes()));
		System.out.println("PIN with MAC: " + WPManager.WP_encryptAlphaPINAndGenerateMAC(4, 0, 6,
				WPManager.AES_MODE_CBC, modulus, exponent, "654321", "123456789012", "mac key", "order 42"));

		String[] message = WPManager.WP_encryptMsg(4, 0, modulus, exponent, WPManager.ENV_PS_RSA_PKCS,
				WPManager.AES_MODE_CBC, null, "a message".getBytes(), "segment");
		System.out.println("message: " + message[0]);
		System.out.println("reply key: " + message[1]);

		// the other side answers under the returned key
		byte[] iv = new byte[16];
		// NoPadding accepts only whole 16-byte blocks, so the reply text is exactly 16 characters.
		// The same all-zero 16-byte IV is handed to WP_decryptMsgWithIV as hex.
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(message[1]), "AES"), new IvParameterSpec(iv));
		byte[] reply = aes.doFinal("a reply of 16 b.".getBytes());
		byte[] plain = WPManager.WP_decryptMsgWithIV(4, 0, WPManager.AES_MODE_CBC, reply, HexFormat.of().formatHex(iv), message[1]);
		System.out.println("reply: " + new String(plain));
	}
}
