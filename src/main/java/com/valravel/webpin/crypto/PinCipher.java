/*
 * Builds fixed-layout hex blocks and MACs by padding input and passing it to AesCipher, and offers
 * RSA modPow and hex, decimal and byte conversion helpers that those routines share. A static
 * initializer fills a string table once, and later methods take the IV, format patterns, digit
 * table, block template and error messages from it by index. Flags.state is shared: several
 * converters read it to decide whether their first loop pass runs before the bound check, and
 * encryptData increments it whenever Settings.flag is non-zero.
 */
package com.valravel.webpin.crypto;

import java.math.BigInteger;
import java.util.Formatter;

public class PinCipher {
	/**
	 * Filled once by the static initializer; indexes 0 to 6 are read by the methods below.
	 */
	private static final String[] strings;

	static {
		// unpacks the string table: each chunk is prefixed by its length and XOR-masked
		String[] decoded = new String[7];
		int count = 0;
		// The first chunk's length comes from the initial chunkLength, and each later length is
		// the char right after the previous chunk.
		String packed = "Xq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>\012&.\013\134Fy^\003$R\004Mq\031V\004Mq\031j\020Xp\031=!\015H_y\022OW{:-\007";
		int packedLength = "Xq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>\012&.\013\134Fy^\003$R\004Mq\031V\004Mq\031j\020Xp\031=!\015H_y\022OW{:-\007".length();
		// The char literal gives 32 as the length of the first chunk.
		int chunkLength = ' ';
		int pos = -1;
		boolean lastPart = false;

		while(true) {
			// Starting pos at -1 makes the first chunk begin at 0, and later increments step past
			// the length char.
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int mask;
				// The mask cycles with period 7 over the position inside the current chunk and
				// restarts at each chunk.
				switch(k % 7) {
					case 0:
						mask = 104;
						break;
					case 1:
						mask = 65;
						break;
					case 2:
						mask = 43;
						break;
					case 3:
						mask = 14;
						break;
					case 4:
						mask = 21;
						break;
					case 5:
						mask = 56;
						break;
					default:
						mask = 126;
						break;
				}
				chars[k] = (char)(chars[k] ^ mask);
				k++;
			} while(k < chars.length);

			decoded[count++] = new String(chars).intern();
			// While unread data remains, the char at pos holds the next chunk's length.
			if((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}

			// The second source is read only once, so the loop ends when it is used up.
			if(lastPart) {
				break;
			}

			packed = "Xq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NX0, _o5Q\015H/^by\024^\015,[zl\030\021\032aGa{_\033\032a_ftV^Zv\013m}Y\014\011\042_kgK";
			packedLength = "Xq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NXq\033>%\010NX0, _o5Q\015H/^by\024^\015,[zl\030\021\032aGa{_\033\032a_ftV^Zv\013m}Y\014\011\042_kgK".length();
			chunkLength = '@';
			pos = -1;
			lastPart = true;
		}

		strings = decoded;
	}

	public static String encryptData(String data, String key, String iv, int mode) throws WPException {
		int state = Flags.state;
		if(data == null) {
			throw new WPException(71, strings[6]);
		}

		// The limit of 27 keeps the data's hex digits within positions 10 to 63 (10 + 27 * 2 =
		// 64).
		if(data.length() > 27 || data.length() == 0) {
			throw new WPException(71, strings[6]);
		}

		String block = strings[5];
		int dataLength = data.length();
		// Positions 0 to 7 of the template get fixed header digits.
		block = replaceCharAt(block, 0, '3');
		block = replaceCharAt(block, 1, '1');
		block = replaceCharAt(block, 2, '3');
		block = replaceCharAt(block, 3, '0');
		block = replaceCharAt(block, 4, '3');
		block = replaceCharAt(block, 5, '0');
		block = replaceCharAt(block, 6, '0');
		block = replaceCharAt(block, 7, '0');
		// Only the first two characters of the formatted length are used, at positions 8 and 9.
		String chunk = String.format(strings[3], Integer.valueOf(dataLength));
		block = replaceCharAt(block, 8, chunk.charAt(0));
		block = replaceCharAt(block, 9, chunk.charAt(1));
		chunk = toHexChars(data);

		// Copies exactly two digits per char, so chars at or above 0x100 would be cut short.
		for(int i = 0; i < dataLength * 2; ++i) {
			block = replaceCharAt(block, 10 + i, chunk.charAt(i));
		}

		// Puts an '8' marker right after the data, for example at position 18 for 4 chars; 27
		// chars leave no room for it.
		if(dataLength != 27) {
			block = replaceCharAt(block, 10 + dataLength * 2, '8');
		}

		String result = AesCipher.encrypt(block, key, iv, mode);
		if(Settings.flag != 0) {
			state++;
			Flags.state = state;
		}

		return result;
	}

	public static String hexMac(int mode, String data, String key) {
		// nPadLen is from 2 to 32: 5 chars give 10 hex digits and 22 pad digits, so 32 digits in
		// total with '8' at index 10.
		int nDataHexLen = data.length() * 2;
		int nPadLen = 32 - nDataHexLen % 32;
		String sPaddedDataHex = toHex(data);

		String sPadding = "";
		for(int n = 0; n < nPadLen; ++n) {
			sPadding = sPadding + "0";
		}

		sPaddedDataHex = sPaddedDataHex + sPadding;
		if(nPadLen > 0) {
			sPaddedDataHex = replaceCharAt(sPaddedDataHex, nDataHexLen, '8');
		}

		String sResult = AesCipher.encrypt(sPaddedDataHex, key, strings[0], mode);
		String sHex = "";

		// Takes the first 16 hex chars of the last 32-char block; for a 32-digit input these are
		// indexes 0 to 15.
		for(int i = 0; i < 16; ++i) {
			sHex = sHex + sResult.charAt(nDataHexLen + nPadLen + i - 32);
		}

		return sHex;
	}

	public static String hexMacPadded(int nCipherMode, String sData, String sKey) {
		int nDataHexLen = sData.length() * 2;
		int nPadLen = 32 - nDataHexLen % 32;
		String sPaddedDataHex = toHex(sData);
		StringBuilder sbtemp = new StringBuilder();
		sbtemp.append(sPaddedDataHex);
		// Appends an '8' and then zeros up to a multiple of 32 digits.
		if(nPadLen > 1) {
			sbtemp.append("8");

			for(int i = 1; i < nPadLen; ++i) {
				sbtemp.append("0");
			}
		}

		String result = AesCipher.encrypt(sbtemp.toString(), sKey, strings[0], nCipherMode);
		String MAC = "";

		for(int i = 0; i < 16; ++i) {
			MAC = MAC + result.charAt(nDataHexLen + nPadLen + i - 32);
		}

		return MAC;
	}

	public static String cbcMacHex(int mode, String msg, String key) {
		// getBytes uses the platform default charset, so the MAC depends on it.
		byte[] message = msg.getBytes();
		int msglen = message.length;
		int nPadLen = 16 - msglen % 16;
		byte[] pad = new byte[nPadLen];

		for(int i = 0; i < nPadLen; ++i) {
			pad[i] = 0;
		}

		byte[] newmsg = new byte[message.length + pad.length];
		System.arraycopy(message, 0, newmsg, 0, message.length);
		System.arraycopy(pad, 0, newmsg, message.length, pad.length);
		// Byte 0x80 marks the end of the message, for example at index 20 of a 32-byte buffer for
		// 20 bytes.
		newmsg[msglen] = -128;
		byte[] last16 = AesCipher.encryptBytes(newmsg, key, strings[0], mode);

		byte[] mac = new byte[8];
		for(int i = 0; i < 8; ++i) {
			// Copies the first 8 bytes of the last 16-byte block, which is indexes 16 to 23 when
			// the buffer holds 32 bytes.
			mac[i] = last16[msglen + nPadLen + i - 16];
		}

		String MAC = bytesToHex(mac).toUpperCase();
		return MAC;
	}

	public static String toHex(String s) {
		// Each char below 0x100 becomes two lowercase digits, so '\n' gives "0a" and 'A' gives
		// "41".
		char[] chars = s.toCharArray();
		int state = Flags.state;
		StringBuffer hex = new StringBuffer();

		// a non-zero state runs the first pass before the bound is checked
		boolean skipCheck = state != 0;
		for(int i = 0; skipCheck || i < chars.length; ++i) {
			skipCheck = false;
			hex.append(chars[i] < 0x10 ? "0" : "").append(Integer.toHexString(chars[i]));
		}

		return hex.toString();
	}

	public static byte[] cbcMac(int mode, byte[] data, String key) {
		int originalLength = data.length;
		// Same padding scheme as cbcMacHex, but the filler bytes are ASCII '0' (48) and the 8 MAC
		// bytes are returned raw.
		int paddingLength = 16 - originalLength % 16;
		byte[] padding = new byte[paddingLength];

		for(int i = 0; i < paddingLength; ++i) {
			padding[i] = 48;
		}

		byte[] input = new byte[data.length + padding.length];
		System.arraycopy(data, 0, input, 0, data.length);
		System.arraycopy(padding, 0, input, data.length, padding.length);
		input[originalLength] = -128;
		byte[] bytesAfterLast16 = AesCipher.encryptBytes(input, key, strings[0], mode);

		byte[] bytes = new byte[8];
		for(int i = 0; i < 8; ++i) {
			bytes[i] = bytesAfterLast16[originalLength + paddingLength + i - 16];
		}

		return bytes;
	}

	public static String rsaModPowHex(String dataStr, BigInteger modulus, BigInteger exponent) throws WPException {
		if(modulus == null || exponent == null) {
			throw new WPException(30, strings[1]);
		}

		// A 1024-bit modulus gives 1025 / 8 = 128 bytes, so the result is left-padded to 256 hex
		// digits.
		int nBytes = (modulus.bitLength() + 1) / 8;
		byte[] dataBytes = hexToBytes(dataStr);
		// The data bytes are read as an unsigned number before exponentiation.
		String encryptedHex = (new BigInteger(1, dataBytes)).modPow(exponent, modulus).abs().toString(16).toUpperCase();

		while(encryptedHex.length() < nBytes * 2) {
			encryptedHex = "0" + encryptedHex;
		}

		return encryptedHex;
	}

	public static byte[] hexToBytes(String s) {
		int state = Flags.state;
		int len = s.length();
		byte[] data = new byte[len / 2];

		// a non-zero state runs the first pass before the bound is checked
		boolean skipCheck = state != 0;
		for(int i = 0; skipCheck || i < len; i += 2) {
			skipCheck = false;
			// An odd-length string makes charAt(i + 1) throw on the last char.
			data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}

		return data;
	}

	public static byte[] decimalPairsToBytes(String s) {
		int state = Flags.state;
		int len = s.length();
		byte[] data = new byte[len / 2];

		// a non-zero state runs the first pass before the bound is checked
		boolean skipCheck = state != 0;
		for(int i = 0; skipCheck || i < len; i += 2) {
			skipCheck = false;
			// Each two decimal digits become one byte, so "4865" gives 48 and 65; values above 127
			// wrap to negative bytes.
			data[i / 2] = (byte)Integer.parseInt(String.valueOf(s.charAt(i)) + String.valueOf(s.charAt(i + 1)), 10);
		}

		return data;
	}

	public static String bytesToHex(byte[] bytes) {
		int state = Flags.state;
		Formatter formatter = new Formatter();
		int length = bytes.length;

		// a non-zero state runs the first pass before the bound is checked
		boolean skipCheck = state != 0;
		for(int i = 0; skipCheck || i < length; ++i) {
			skipCheck = false;
			byte b = bytes[i];
			// Each byte goes through the format pattern from the string table.
			formatter.format(strings[2], Byte.valueOf(b));
		}

		String result = formatter.toString();
		formatter.close();
		return result;
	}

	public static String bytesToString(byte[] bytes) {
		int state = Flags.state;
		String barray = "";

		// a non-zero state runs the first pass before the bound is checked
		boolean skipCheck = state != 0;
		for(int i = 0; skipCheck || i < bytes.length; ++i) {
			skipCheck = false;
			barray = barray + (char)bytes[i];
		}

		return barray;
	}

	/**
	 * Returns the input unchanged for null or an index outside the string, while replaceCharAt
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String setCharAt(String hexdata, int i, char value) {
		try {
			if(hexdata == null) {
				return hexdata;
			}

			if(i >= 0 && i < hexdata.length()) {
				char[] dataChars = hexdata.toCharArray();
				dataChars[i] = value;
				return String.valueOf(dataChars);
			} else {
				return hexdata;
			}
		} catch(NumberFormatException e) {
			throw e;
		}
	}

	public static String replaceCharAt(String hexdata, int index, char value) {
		return hexdata.substring(0, index) + value + hexdata.substring(index + 1);
	}

	// the hex digit of the XOR of two hex digits
	public static char xorChar(char a, char b) {
		// For example '9' and 'A' give 9 ^ 10 = 3, so the result is '3'.
		return Character.toUpperCase(Character.forDigit(Character.digit(a, 16) ^ Character.digit(b, 16), 16));
	}

	public static String randomHex(int s) {
		byte[] bytes = new byte[s];
		ByteRandomizer.randomize(bytes);
		// Returns the bytesToHex text of s random bytes in upper case.
		String hexStr = bytesToHex(bytes).toUpperCase();
		return hexStr;
	}

	public static byte[] randomBytes(int s) {
		byte[] bytes = new byte[s];
		ByteRandomizer.randomize(bytes);
		return bytes;
	}

	/**
	 * Gives the same digits as toHex, but returns the input unchanged if a NumberFormatException
	 * occurs.
	 */
	public static String toHexChars(String s) {
		int state = Flags.state;
		String phex = "";

		try {
			char[] p = s.toCharArray();

			// a non-zero state runs the first pass before the bound is checked
			boolean skipCheck = state != 0;
			for(int i_hex = 0; skipCheck || i_hex < p.length; ++i_hex) {
				skipCheck = false;
				phex = phex + (p[i_hex] < 0x10 ? "0" : "") + Integer.toHexString(p[i_hex]);
			}

			return phex;
		} catch(NumberFormatException e) {
			return s;
		}
	}

	public static int parseHex(String digits) {
		String mychars = strings[4];
		int state = Flags.state;
		digits = digits.toUpperCase();
		int val = 0;

		// a non-zero state runs the first pass before the bound is checked
		boolean skipCheck = state != 0;
		for(int i = 0; skipCheck || i < digits.length(); ++i) {
			skipCheck = false;
			// Each digit's value is its index in the table string; a char not found adds -1, and
			// more than eight digits overflow the int.
			val = 16 * val + mychars.indexOf(digits.charAt(i));
		}

		return val;
	}
}
