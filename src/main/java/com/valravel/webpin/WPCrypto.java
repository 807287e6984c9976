package com.valravel.webpin;

import com.valravel.webpin.cipher2.TripleDesCipher;
import com.valravel.webpin.crypto.ArrayUtil;
import com.valravel.webpin.crypto.BlockCipher;
import com.valravel.webpin.crypto.ByteRandomizer;
import com.valravel.webpin.crypto.CbcCipher;
import com.valravel.webpin.crypto.DesCipher;
import com.valravel.webpin.crypto.DoubleDesCipher;
import com.valravel.webpin.crypto.KeyExchange;
import com.valravel.webpin.crypto.PaddingEncoder;
import com.valravel.webpin.crypto.PinCipher;
import com.valravel.webpin.crypto.WPException;

import java.math.BigInteger;

public class WPCrypto {

	// Public Fields
	private static final int DES_MODE_NONE = 0;
	// selects the ECB mode
	public static final int DES_MODE_ECB = 1;
	// selects the CBC mode
	public static final int DES_MODE_CBC = 2;
	private static final int CIPHER_MODE_FLAG = 3;

	private static final int CIPHER_ENCRYPT = 0;
	private static final int CIPHER_DECRYPT = 1;
	// selects a standard RSA envelope followed by the flags value and the key length
	private static final int ENV_WS_RSA_HASH = 3;
	public static final int ENV_PKCS1 = 2;
	public static final int ENV_SET_OAEP = 4;
	public static final int ENV_WS_RSA_PKCS = 5;
	private static final int ENV_TYPE_LIMIT = 7;

	// Private fields
	// version number
	private static final String version;
	// decoded string table
	private static final String[] strings;

	// length in bytes of the DES key to be generated (8, 16 or 24)
	private int keyLength = 16;
	// an RSA public or private modulus (arbitrary precision unsigned integer)
	private BigInteger modulus = null;
	// an RSA public or private exponent (arbitrary precision unsigned integer)
	private BigInteger exponent = null;
	// traffic DES key
	private byte[] desKey = null;	
	// internal random initialization vector
	private byte[] iv = new byte[8];
	// decrypted response message
	private byte[] response = null;

	// encrypted message in upper case hex
	private String  encryptedMessage;

	// encrypted key
	private String encryptedKey;
	// encrypted internal initialization vector
	private byte[] encryptedIV=new byte[8];

	static {
		String[] decoded = new String[9];
		int count = 0;
		// the strings are packed in two blocks of length-prefixed, XOR-masked segments
		String packed = "c\134$^\036d+E>\011\033\026o<\000\177\011^:]oTqG\032\026h=Yn\023P\032up\024\013\003{ Rj\002\032Sn!V{\013\021\003noTg\027\033S\005\0240WPC(s[3^<J\012p>\002\020\005n#On\002^\035n*DmG\037S={\015|\016\012SO\012s>\014\033\012'pU$-P:oEp\021\033\037d?E>\011\033\026o<\000\177GOA3bBw\023^7N\034\000u\002\007\022nqG\012\001j)Fw\004^\030n6\000g\002\012\022ip\021\037\037b+\000W1^\037n!Gj\017^";
		int packedLength = "c\134$^\036d+E>\011\033\026o<\000\177\011^:]oTqG\032\026h=Yn\023P\032up\024\013\003{ Rj\002\032Sn!V{\013\021\003noTg\027\033S\005\0240WPC(s[3^<J\012p>\002\020\005n#On\002^\035n*DmG\037S={\015|\016\012SO\012s>\014\033\012'pU$-P:oEp\021\033\037d?E>\011\033\026o<\000\177GOA3bBw\023^7N\034\000u\002\007\022nqG\012\001j)Fw\004^\030n6\000g\002\012\022ip\021\037\037b+\000W1^\037n!Gj\017^".length();
		int segmentLength = ' ';
		int pos = -1;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for (int idx = 0; idx < chars.length; idx++) {
				int mask;
				switch (idx % 7) {
				case 0:
					mask = 32;
					break;
				case 1:
					mask = 30;
					break;
				case 2:
					mask = 103;
					break;
				case 3:
					mask = 126;
					break;
				case 4:
					mask = 115;
					break;
				case 5:
					mask = 11;
					break;
				default:
					mask = 79;
					break;
				}
				chars[idx] = (char) (chars[idx] ^ mask);
			}
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			lastBlock = true;
			packed = "cl\036\016\007d(R\177\012^\032xoEs\027\012\012\025up\024\013\003{ Rj\002\032SO\012s>\012\021\027no";
			packedLength = "cl\036\016\007d(R\177\012^\032xoEs\027\012\012\025up\024\013\003{ Rj\002\032SO\012s>\012\021\027no".length();
			segmentLength = '\u0013';
			pos = -1;
		}
		strings = decoded;
		version = strings[2];
	}

	/**
	* Creates an instance of <code>WPCrypto</code>
	*/
	public WPCrypto() {
		// initialize the byte randomizer
		ByteRandomizer.setStrength(112);
		ByteRandomizer.setRounds(201);
	}

	// Public Methods

	/**
	* Gets the version number of this WPCrypto class
	*/
	public String getVersion() {
		return strings[2];
	}

	/**
	* Changes the random seed
	* @param aString seed
	*/
	public void setRandomSeed(String aString) {
		ByteRandomizer.addSeed(aString.getBytes());
	}

	/**
	 * Set the length of the DES key to be generated
	 * @param length the default is 128 bits
	*/
	public void setDESKeyLengthInBits(long length) {
		switch ((int) length) { 
			case 56: 
			case 64: 
				keyLength = 8;
				break;
			case 112: 
			case 128: 
				keyLength = 16;
				break;
			case 168: 
			case 192: 
				keyLength = 24;
				break;
			default: 
				keyLength = 16;
			}
	}

	public byte[] getIV() {
		return iv;
	}
	public String getIVHex() {
		return PinCipher.bytesToHex(iv).toUpperCase();
	}
	public byte[] getEncryptedIV() {
		return encryptedIV;
	}
	public String getEncryptedIVHex() {
		return PinCipher.bytesToHex(encryptedIV).toUpperCase();
	}

	public String getEncryptedMessage() {
		return encryptedMessage;
	}

	public String getEncryptedKey() {
		return encryptedKey;
	}

	/**
	* Gets the last decrypted response
	* @return the decrypted response bytes
	*/
	public byte[] getResponse() {
		return response;
	}

	/**
	* Gets the last decrypted response
	* @return the decrypted response as a string
	*/
	public String getResponseString() {
		return PinCipher.bytesToString(response);
	}

	/**
	* Gets the last decrypted response
	* @return the decrypted response converted in upper case hex.
	*/
	public String getResponseHex() {
		return PinCipher.bytesToHex(response).toUpperCase();
	}
	
	/**
	* Sets the public components of the RSA key-pair used to create the digital envelope
	* @param modulusHex RSA modulus
	* @param exponentHex RSA exponent
	*/
	public void setRSAPKey(String modulusHex, String exponentHex) {
		modulus = new BigInteger(modulusHex, 16);
		exponent = new BigInteger(exponentHex, 16);
	}

	/**
	* Builds the RSA digital envelope of the given key
	* @param envelopeType the envelope type
	* @param data the key to be wrapped
	* @param iv the initialization vector
	* @return the envelope in upper case hex
	*/
	private String buildEnvelope(int envelopeType, byte[] data, byte[] iv) throws WPException {
		String result = "";
		byte[] pk = null;
		int modSize;

		modSize = (modulus.bitLength() + 1) / 8;
		switch (envelopeType) {
			case ENV_WS_RSA_HASH:
			case ENV_WS_RSA_PKCS:
				pk = PaddingEncoder.encodePadded(ENV_PKCS1, modSize, data);
				result = new BigInteger(pk).modPow(exponent, modulus).abs().toString(16).toUpperCase();

				if (envelopeType == ENV_WS_RSA_HASH) {
					// flags value, always 0
					result = result.concat(Integer.toString(0));
					// encryption key length in DES blocks
					result = result.concat(Long.toString(keyLength / 8));
				}

				break;
			default:
				result =  KeyExchange.modPowHex(modulus, exponent, envelopeType, data, iv);
				break;
		}
		while (result.length() < modSize*2) {
			result = "0" + result;
		}

		return result;
	}

	/**
	* Fills the key, and the second buffer if given, with random bytes until the key is not weak
	* @param key the key buffer
	* @param buffer the optional second buffer, may be null
	*/
	private void randomizeKey(byte[] key, byte[] buffer) {
		do {
			ByteRandomizer.randomize(key);
			if (buffer != null) {
				ByteRandomizer.randomize(buffer);
			}
			DesCipher.setParity(key);
		} while (DesCipher.isWeakKey(key));
	}
	
	/**
	* Check the validity of the DES operative mode
	* @param mode the operative mode (DES_MODE_ECB or DES_MODE_CBC)
	* @return true if mode is ECB or CBC
	*/
	private boolean isValidDesMode(int mode) {
		return ((mode > 0) && (mode < 3));
	}

	/**
	* Performs a DES encryption on the given message by using the specified operative mode
	* @param mode the operative mode (DES_MODE_ECB or DES_MODE_CBC)
	* @param desKey the traffic key used to encrypt the message
	* @param iv the initialization vector to be used only in CBC operative mode
	* @param data the message to be encrypted
	* @return the encrypted message
	*/
	private byte[] desProcess(int mode, byte[] desKey, byte[] iv, byte[] data) {
		BlockCipher desAlgo;
		CbcCipher desCbc; 
		// single, double or triple DES by key length
		if (desKey.length == 8) {
			desAlgo = new DesCipher(desKey);
			desCbc = new CbcCipher(desAlgo);
		} else if (desKey.length == 16) {
			desAlgo = new DoubleDesCipher(desKey);
			desCbc = new CbcCipher(desAlgo);
		} else {
			desAlgo = new TripleDesCipher(desKey);
			desCbc = new CbcCipher(desAlgo);
		}

		// DES algorithm runs for each block of data
		byte[] result = new byte[data.length];
		if (mode == DES_MODE_CBC) {
			// use CBC operative mode initializing the internal vector
			desCbc.setIV(iv);
			for (int off = 0; off < result.length; off += 8) {
				desCbc.encryptBlock(data, off, result, off);
			}
		} else {
			// use ECB operative mode otherwise
			for (int off = 0; off < result.length; off += 8) {
				desAlgo.encryptBlock(data, off, result, off);
			}
		}
		return result;
	}

	/**
	* Check the validity of the implemented envelope type
	* @param envelopeType the envelope type
	* @return true if the envelope type is implemented
	*/
	private boolean isValidEnvelopeType(int envelopeType) {
		return (envelopeType == ENV_PKCS1 || 
				envelopeType == ENV_SET_OAEP ||
				envelopeType == ENV_WS_RSA_PKCS);
	}

	/**
	* Performs a DES encryption on the given message using a randomly generated
	* traffic key and wraps the key in an RSA envelope
	* @param envelopeType the envelope type to be created
	* @param mode the DES operative mode (DES_MODE_ECB or DES_MODE_CBC)
	* @param iv the initialization vector to be used only in CBC operative mode. If not set an internal IV will be used.
	* @param message the clear message to be encrypted
	* @return the envelope followed by the encrypted message, in upper case hex
	*/
	public String encryptMsg(int envelopeType, int mode, byte[] iv, byte[] message) throws WPException {
		byte[] result = null;

		// check the validity of the implemented envelope type
		if (!isValidEnvelopeType(envelopeType)) {
			throw new WPException(41, strings[1] + envelopeType);
		}
		// check the validity of the operative mode
		if (!isValidDesMode(mode)) {
			throw new WPException(42, strings[8] + mode);
		}
		// check the validity of the external IV
		if (iv != null && iv.length != 8) {
			throw new WPException(50, strings[6] + iv.length);
		}
		// check the consistency of the key length and the envelope type
		switch (envelopeType) {
		case ENV_PKCS1:
			if (keyLength != 16) {
				throw new WPException(51, strings[4]);
			}
			break;
		case ENV_SET_OAEP:
			if (keyLength != 8) {
				throw new WPException(51, strings[3]);
			}
			break;
		default:
			break;
		}

		// allocates the traffic key, clearing the previous one when its length changed
		if (desKey == null) {
			desKey = new byte[keyLength];
		} else if (desKey.length != keyLength) {
			ArrayUtil.clear(desKey);
			desKey = new byte[keyLength];
		}

		if (iv != null) {
			// new random key, and copies to buffer the given IV
			randomizeKey(desKey, null);
			ArrayUtil.copy(iv,0,this.iv,0,this.iv.length);
		} else {
			// new random key and internal IV
			randomizeKey(desKey, this.iv);
		}   

		// adapts the message length for DES block processing
		byte[] msg = message;
		int len = message.length;
		int rest = len & 7;
		if (rest > 0) {
			msg = new byte[len + (8 - rest)];
			ArrayUtil.copy(message, 0, msg, 0, len);
			ArrayUtil.pad(msg, len, msg.length - len);
		}
		
		// encrypts with DES in ECB mode the internal IV
		encryptedIV = desProcess(DES_MODE_ECB, desKey, null, this.iv);
		// encrypts with DES in ECB/CBC mode the provided message
		result = desProcess(mode, desKey, this.iv, msg);
		if (msg != message) {
			ArrayUtil.clear(msg);
		}
		encryptedMessage = PinCipher.bytesToHex(result).toUpperCase();
		encryptedKey = buildEnvelope(envelopeType, desKey, this.iv);
		return encryptedKey + encryptedMessage;
	}
	
	/**
	* Performs a DES decryption on the given cryptogram
	* @param mode the DES operative mode (DES_MODE_ECB or DES_MODE_CBC)
	* @param cryptogram the cryptogram in hexadecimal format
	* @return the clear message decrypted in binary format
	*/
	public byte[] decryptMsg(int mode, String cryptogram) throws WPException {
		return decryptMsg(mode, PinCipher.hexToBytes(cryptogram));
	}
	
	/**
	* Performs a DES decryption on the given cryptogram with the internal IV
	* @param mode the DES operative mode (DES_MODE_ECB or DES_MODE_CBC)
	* @param cryptogram the cryptogram in binary format
	* @return the clear message decrypted in binary format
	*/
	public byte[] decryptMsg(int mode, byte[] cryptogram) throws WPException {
		// check that the cryptogram is not empty
		if (cryptogram == null || cryptogram.length == 0) {
			throw new WPException(33, strings[7]);
		}
		// check the validity of the operative mode
		if (!isValidDesMode(mode)) {
			throw new WPException(42, strings[8] + mode);
		}
		// check the validity of the traffic key
		if (desKey == null) {
			throw new WPException(32, strings[5]);
		}
		
		// single, double or triple DES by key length
		BlockCipher desAlgo;
		CbcCipher desCbc; 
		if (desKey.length == 8) {
			desAlgo = new DesCipher(desKey);
			desCbc = new CbcCipher(desAlgo);
		} else if (desKey.length == 16) {
			desAlgo = new DoubleDesCipher(desKey);
			desCbc = new CbcCipher(desAlgo);
		} else {
			desAlgo = new TripleDesCipher(desKey);
			desCbc = new CbcCipher(desAlgo);
		}
		
		//DES algorithm runs for each block of data
		if (cryptogram != null) {
			response = new byte[cryptogram.length];
			if (mode == DES_MODE_CBC) {
				// use CBC operative mode initializing the internal IV
				desCbc.setIV(iv);
				for (int off = 0; off < cryptogram.length; off += 8) {
					desCbc.decryptBlock(cryptogram, off, response, off);
				}
			} else {
				// use ECB operative mode otherwise
				for (int off = 0; off < cryptogram.length; off += 8) {
					desAlgo.decryptBlock(cryptogram, off, response, off);
				}
			}
		} else {
			response = null;
		}
		
		return response;
	}

	/**
	* Performs a DES decryption on the given cryptogram with the given IV
	* @param mode the DES operative mode (DES_MODE_ECB or DES_MODE_CBC)
	* @param cryptogram the cryptogram in binary format
	* @param iv the initialization vector. Mandatory in CBC operative mode.
	* @return the clear message decrypted in binary format
	*/
	public byte[] decryptMsgWithIV(int mode, byte[] cryptogram, byte[] iv) throws WPException {
		// check that the cryptogram is not empty
		if (cryptogram == null || cryptogram.length == 0) {
			throw new WPException(33, strings[7]);
		}
		// check the validity of the operative mode
		if (!isValidDesMode(mode)) {
			throw new WPException(42, strings[8] + mode);
		}
		// check the validity of the traffic key
		if (desKey == null) {
			throw new WPException(32, strings[5]);
		}
		// check the consistency of the external IV and the operative mode
		if (mode == DES_MODE_CBC && iv == null) {
			throw new WPException(50, strings[0]);
		}

		// single, double or triple DES by key length
		BlockCipher desAlgo;
		CbcCipher desCbc; 
		if (desKey.length == 8) {
			desAlgo = new DesCipher(desKey);
			desCbc = new CbcCipher(desAlgo);
		} else if (desKey.length == 16) {
			desAlgo = new DoubleDesCipher(desKey);
			desCbc = new CbcCipher(desAlgo);
		} else {
			desAlgo = new TripleDesCipher(desKey);
			desCbc = new CbcCipher(desAlgo);
		}

		//DES algorithm runs for each block of data
		if (cryptogram != null) {
			response = new byte[cryptogram.length];
			if (mode == DES_MODE_CBC) {
				// use CBC operative mode initializing the given IV
				desCbc.setIV(iv);
				for (int off = 0; off < cryptogram.length; off += 8) {
					desCbc.decryptBlock(cryptogram, off, response, off);
				}
			} else {
				// use ECB operative mode otherwise
				for (int off = 0; off < cryptogram.length; off += 8) {
					desAlgo.decryptBlock(cryptogram, off, response, off);
				}
			}
		} else {
			response = null;
		}
		
		return response;
	}

	/**
	* Clear the traffic key, the response buffer and the internal IV
	*/
	@Override
	protected void finalize() {
		// clears the traffic key
		if (desKey != null) {
			ArrayUtil.clear(desKey);
		}
		// clears the response
		if (response != null) {
			ArrayUtil.clear(response);
		}
		// clears the internal IV
		ArrayUtil.clear(iv);

		encryptedMessage = "";
		encryptedKey     = "";

		// recall the super class finalizer
		try {
			super.finalize();
		} catch (Throwable ignored) {
		}
	}

 }
