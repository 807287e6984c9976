/*
 * Produces key material and RSA-encrypted blocks for PIN data. deriveKeys makes a random
 * 196-hex-char prefix, hashes it with four table suffixes and slices the result into five keys.
 * encrypt then wraps that prefix in a padded block under the RSA key set through setKeysFromHex or
 * setModulusAndExponent. formatByMode turns a PIN into mode-specific data, and encodeWithKeyA,
 * encodeWithKeyB and buildSegment process data with the derived keys, so deriveKeys must run
 * before encrypt and before those three. Message texts and suffixes come from a table built once
 * in the static initializer.
 */
package com.valravel.webpin.cipher;

import com.valravel.webpin.crypto.AesCipher;
import com.valravel.webpin.crypto.ByteRandomizer;
import com.valravel.webpin.crypto.HashUtil;
import com.valravel.webpin.crypto.PinCipher;
import com.valravel.webpin.crypto.WPException;

import java.math.BigInteger;

public class WebPinCipher
{
	public String encKey;
	public String ivSeed;
	public String macKey;
	public String tagKey;
	public String nonceKey;

	public String prefix;
	public String derivedKey;

	protected BigInteger modulus = null;
	protected BigInteger exponent = null;

	public static final int MODE_SIMPLE = 1;
	public static final int MODE_DOUBLE = 2;

	public static final int BLOCK_LENGTH = 96;

	private static final int KEY_SIZE_SHORT = 4;
	private static final int KEY_SIZE_LONG = 8;

	/**
	 * Array of 15 entries indexed by the methods below, filled once by the static initializer.
	 */
	private static final String[] strings;

	// Decodes the packed string table: each chunk is XOR-masked with a 7-char key,
	// chunk lengths are stored between the chunks, and the table spans two packed strings.
	static
	{
		String[] s = new String[15];
		int i = 0;

		String ptr = "EZO~rM\026MZO~rM\026MZO~rM\026MZO\002M[\035;\005\015##\011\006\011\023\017+b\020S\016\036_,']\023QJIn-\017\006J";
		int end = ptr.length();
		int pos = -1;
		// The first chunk is 24 chars long; after each chunk, the next char gives the following
		// chunk's length and pos steps over it.
		char end1 = 24;
		boolean secondPart = false;
		while (true)
		{
			pos++;
			String str = ptr.substring(pos, pos + end1);

			char[] end2 = str.toCharArray();
			int j = 0;
			do
			{
				char ain = end2[j];
				char end4 = (char) (ain ^ (j % 7 == 0 ? 0x7D : (j % 7 == 1 ? 0x6A : (j % 7 == 2 ? 0x7F : (j % 7 == 3 ? 0x4E : (j % 7 == 4 ? 0x42 : (j % 7 == 5 ? 0x7D : 0x26)))))));

				end2[j] = end4;
				j++;
			} while (j < end2.length);

			String end5 = new String(end2);
			end5 = end5.intern();
			s[i++] = end5;

			pos += end1;
			if (pos < end)
			{
				end1 = ptr.charAt(pos);
				continue;
			}
			if (secondPart)
				break;

			// When the first packed string runs out, decoding continues with the second one, whose
			// first chunk is 26 chars; the loop ends once that string is used up too.
			ptr = ")\002\032n'\005V\022\004\032 6]K\010\031\013n,\022R]\010\032ns <\011\034!7\023R]\004\012# \030T]\007\012=6]D\030JN|b\031O\032\003\013=)6\017\006n+\016\006\030\007\017:;]I\017J\022!&\010J\010\031_\042'\023A\011\002_'1]O\023\034\036\042+\031\030)\002\032n'\005V\022\004\032 6]K\010\031\013n \030\006\022\016\033\002M^\002MZ@MZO~rM\026MZO~rM\026MZO~rM\026MZO~rM\026MZO~rM\026MZO~rM\026MZO~rM\026MZO~rM\026MZO~rM\026M\002MX\002MY\006&ZRw\037V\0166\017\006n+\016\006\020\003\014=+\023A&-#1n+\016\006\023\037\023\042n]U\025\005\015:'\017\006\011\002\036 bK\006\022\030_!4\030T]YO";
			end = ptr.length();
			pos = -1;
			end1 = 26;
			secondPart = true;
		}
		strings = s;
	}

	public WebPinCipher()
	{
	}

	public String buildKeyHex(byte start, byte end)
	{
		// 2 header bytes plus 96 random bytes make 196 uppercase hex chars, the exact prefix width
		// that encrypt writes into its block.
		byte[] buffer = new byte[2 + BLOCK_LENGTH];
		buffer[0] = start;
		buffer[1] = end;
		ByteRandomizer.randomize(buffer, 2, BLOCK_LENGTH);

		return PinCipher.bytesToHex(buffer).toUpperCase();
	}

	public void clearFields()
	{
		// Blanks only the derived keys; prefix, modulus and exponent keep their values.
		encKey = "";
		ivSeed = "";
		macKey = "";
		tagKey = "";
		nonceKey = "";
		derivedKey = "";
	}

	public void setModulusAndExponent(BigInteger modulus, BigInteger exponent)
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}

	public void setKeysFromHex(String modulusHex, String exponentHex)
			throws WPException
	{
		if (modulusHex == null || exponentHex == null)
			throw new WPException(30, strings[13]);

		if (modulusHex.length() == 0 || exponentHex.length() == 0)
		{
			throw new WPException(13, strings[5]);
		}

		int modulusLen = modulusHex.length();
		// A hex length of 256, 512 or 1024 means a 1024-, 2048- or 4096-bit modulus.
		if ((modulusLen != 256) && (modulusLen != 512)
				&& (modulusLen != 1024))
		{
			throw new WPException(13, strings[5]);
		}

		int exponentValue = PinCipher.parseHex(exponentHex);

		// The exponent must be odd and not 1; for example, hex 10001 (65537) passes both checks.
		if (exponentValue % 2 == 0)
			throw new WPException(13, strings[6]);

		if (exponentValue == 1)
		{
			throw new WPException(13, strings[3]);
		}

		modulus = new BigInteger(modulusHex, 16);
		exponent = new BigInteger(exponentHex, 16);
	}

	public BigInteger[] getKeys() 
			throws WPException
	{
		if ((modulus == null) || (exponent == null))
		{
			throw new WPException(30, strings[13]);
		}

		return new BigInteger[] { modulus, exponent };
	}

	public void deriveKeys() 
	{
		byte left = 32;
		byte right = 32;

		WebPinCipher cipher = new WebPinCipher();
		String pv = cipher.buildKeyHex(left, right);
		pv = pv.toUpperCase();

		String s = pv;
		prefix = s.toUpperCase();

		String part1 = s + strings[1];
		String part2 = s + strings[10];
		String part3 = s + strings[11];
		String part4 = s + strings[7];

		derivedKey = HashUtil.digestHex(part1).toUpperCase();
		derivedKey = derivedKey + HashUtil.digestHex(part2).toUpperCase();
		derivedKey = derivedKey + HashUtil.digestHex(part3).toUpperCase();
		derivedKey = derivedKey + HashUtil.digestHex(part4).toUpperCase();

		// Slices 256 hex chars: encKey 0-63, ivSeed 64-95, macKey 96-159, tagKey 160-223 and
		// nonceKey 224-255; substring throws if the four digests together give fewer chars.
		encKey = derivedKey.substring(0, 64);
		ivSeed = derivedKey.substring(64, 96);
		macKey = derivedKey.substring(96, 160);
		tagKey = derivedKey.substring(160, 224);
		nonceKey = derivedKey.substring(224, 256);

	}

	public String encrypt() 
			throws WPException
	{
		// This is the block size in hex digits: a 1024-bit modulus gives (1024+1)/4 = 256.
		int cipherSize = (modulus.bitLength() + 1) / KEY_SIZE_SHORT;

		String s = PinCipher.randomHex(cipherSize / 2);
		// filler must not contain '0'
		for (int i = 0; i < cipherSize; i++)
		{
			if (s.charAt(i) == '0')
			{
				s = PinCipher.replaceCharAt(s, i, 'F');
			}
		}

		// block layout: 0002 | filler | 00 | prefix
		s = PinCipher.replaceCharAt(s, 0, '0');
		s = PinCipher.replaceCharAt(s, 1, '0');
		s = PinCipher.replaceCharAt(s, 2, '0');
		s = PinCipher.replaceCharAt(s, 3, '2');

		// With 256 digits, the 00 separator sits at 58-59 and the 196-char prefix fills 60-255.
		s = PinCipher.replaceCharAt(s, cipherSize - 198, '0');
		s = PinCipher.replaceCharAt(s, cipherSize - 197, '0');

		for (int i = cipherSize - 196; i < cipherSize; i++)
		{
			s = PinCipher.replaceCharAt(s, i,
					this.prefix.charAt(i - (cipherSize - 196)));
		}

		return PinCipher.rsaModPowHex(s, this.modulus, this.exponent);
	}

	public String xorWithMask(String str, String mask)
	{
		String s = "";
		String hashed = PinCipher.toHexChars(str);
		String hashResult = HashUtil.digestAltHex(hashed);

		// Only the first 12 hash chars are XORed with mask chars; chars 12 to 39 are appended
		// unchanged, so the hash must have at least 40 chars.
		for (int i=0; i<12; i++)
		{
			s = s + PinCipher.xorChar(hashResult.charAt(i), mask.charAt(i));
		}
		s = s + hashResult.substring(12, 40);

		s = s + strings[0];

		return s;
	}

	public String digest(String str)
	{
		return HashUtil.digestTransformedHex(str);
	}

	public String expandPadding(String pin)
	{
		// Each PIN char becomes two hex chars written over the start of the template, then '8'
		// marks the end; for example, a 6-char PIN fills 0-11 and puts '8' at 12.
		int maxLength = 2 * pin.length();

		String pinString = PinCipher.toHexChars(pin);

		String pinData = strings[9];
		for (int i = 0; i < maxLength; i++)
		{
			pinData = PinCipher.replaceCharAt(pinData, i, pinString.charAt(i));
		}
		
		pinData = PinCipher.replaceCharAt(pinData, maxLength, '8');

		return pinData;
	}

	private boolean isValidMode(int mode)
	{
		// Only modes 5, 6 and 7 pass.
		if (((mode > 4) && (mode < 8)))
			return true;
		return false;
	}

	public String formatByMode(int mode, String pin, String bankNo)
			throws WPException
	{
		// The mode is checked before the PIN, so an invalid mode is reported even when the PIN is
		// also bad.
		if (!isValidMode(mode))
			throw new WPException(72, strings[2]);

		if (pin == null || pin.length() < 6)
			throw new WPException(11, strings[14]);

		String pinData = "";

		if (mode == 5) 
		{
			// Mode 5 needs a 12-char bankNo matching the table pattern, since xorWithMask reads 12
			// mask chars from it.
			if (bankNo == null || bankNo.length() != 12 || !bankNo.matches(strings[12]))
			{
				throw new WPException(12, strings[4]);
			}

			pinData = xorWithMask(pin, bankNo);
		} else
		{
			if (mode == 6) 
			{
				pinData = digest(pin);
			} else
			{
				if (mode == 7) 
				{
					// Mode 7 caps the PIN at 30 chars, which is at most 60 hex chars plus the
					// marker.
					if (pin.length() > 30)
						throw new WPException(11, strings[14]);
					pinData = expandPadding(pin);
				}
			}
		}
		return pinData;
	}

	public String encodeWithKeyA(String pinData, int mode)
	{
		// Uses the trimmed encKey and ivSeed set by deriveKeys.
		return AesCipher.encrypt(pinData.trim(), this.encKey.trim(), this.ivSeed.trim(), mode);
	}

	public String encodeWithKeyB(String data, int mode) 
			throws WPException
	{
		// Uses tagKey and nonceKey from deriveKeys.
		return PinCipher.encryptData(data, this.tagKey, this.nonceKey, mode);
	}

	public String buildSegment(int mode, String data)
	{
		// Computes the MAC with macKey from deriveKeys.
		return PinCipher.hexMac(mode, data, macKey);
	}
}
