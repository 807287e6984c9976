package com.valravel.webpin;

import com.valravel.webpin.cipher.WebPinCipher;
import com.valravel.webpin.crypto.AesCipher;
import com.valravel.webpin.crypto.HashUtil;
import com.valravel.webpin.crypto.Md5Digest;
import com.valravel.webpin.crypto.PinCipher;
import com.valravel.webpin.crypto.Sha1Digest;
import com.valravel.webpin.crypto.WPException;
import com.valravel.webpin.cipher2.PinKeys;

import java.util.Arrays;

/**
 * WebPIN entry points for hashing data, encapsulating PINs with a MAC and
 * encrypting or decrypting messages.
 */
public class WPManager {
	private static final String version;
	public final static int AES_MODE_ECB = 1;
	public final static int AES_MODE_CBC = 2;
	public final static int WP_Major_Version_4 = 4;
	public final static int WP_Minor_Version_0 = 0;
	public final static int DIGEST_MD5 = 1;
	public final static int DIGEST_SHA1 = 2;
	public final static int DIGEST_SHA256 = 3;
	public final static int ENV_PS_RSA_PKCS = 6;
	private static final String[] strings;

	// Decodes the string table: every entry is XOR-masked, and each entry after
	// the first of a part is preceded by a character holding its length.
	static {
		final String[] decoded = new String[25];
		int count = 0;
		final String[] packed = { "w\030X\023>+*\036\033G\034=0nH\023\134\001;- \036\014eF\003K\023o\010_[H/y\034m\023]\001;- \036\035K\013r-<\036?xR;1nP\031ZR:'6\014eF\003K\023o\010_[H/y\023w\030X\023>+*\036\035K\013r.+P\021Z\032r\030s\023]\0013%+\036\037]R<7\042RVA\000r'#N\002W\013u\023WR;1nP\003B\036\003n?`\030k\030]\007\0422!L\002K\026r&'Y\023]\006r67N\023\016\026w \016\033!b K\032BR;,n}4mR?-*[-}\037^\03270nW\005\016\027?2:GVA\000r,!JVOR?7\042J\037^\0367b!XV\037Dr 7J\023] \016F\036Bbr~\016F\036Bbr~\016F\036Bbr~\016F\036Bbr~\016F\036B", "z\027Z\023r6!\036\036O\001:b'MV@\007>.\016u\023WR;1nP\031ZR:'6\003s%i\032k\030]\007\0422!L\002K\026r' H\023B\035\042'nJ\017^\027r\037q\030B\013r\001\014}VC\0356'nW\005\016\0231!+N\002K\026~b Q\002\016\003}&`\015z\027Z\023r+=\036\023C\002&;\025k\030]\007\0422!L\002K\026r\003\013mVC\0356'n\005\012X\036\134b\031w\030X\023>+*\036\035K\013r-<\036?xR>' Y\002FR\032k\030]\007\0422!L\002K\026r//T\031\134R$'<M\037A\034r\016\036^\030Fr'6N\023M\0067&g\016}\037^\03270nW\005\016\034'.\042" };
		final int[] firstLengths = { 22, 20 };
		for (int part = 0; part < packed.length; part++) {
			final String data = packed[part];
			final int dataLength = data.length();
			int limit = firstLengths[part];
			int offset = 0;
			while (true) {
				final char[] chars = data.substring(offset, offset + limit).toCharArray();
				int index = 0;
				do {
					int key;
					switch (index % 7) {
						case 0 :
							key = 62;
							break;
						case 1 :
							key = 118;
							break;
						case 2 :
							key = 46;
							break;
						case 3 :
							key = 114;
							break;
						case 4 :
							key = 82;
							break;
						case 5 :
							key = 66;
							break;
						default :
							key = 78;
							break;
					}
					chars[index] = (char) (chars[index] ^ key);
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				offset += limit;
				if (offset >= dataLength) {
					break;
				}
				limit = data.charAt(offset);
				offset++;
			}
		}
		strings = decoded;
		version = strings[20];
	}
	
	/**
	 * Returns the library version.
	 * @return version string
	 */
	public final static String WP_getVersion() {
		return version;
	}


	/**
	 * Computes the MD5, SHA-1 or SHA-256 hash of the data.
	 * @param wpMajorVersion  Major version of WebPIN.<br/>
	 *                             Only 4 is supported<br/>
	 * @param wpMinorVersion  Minor version of WebPIN.<br/>
	 * 							   Only 0 is supported<br/>
	 * @param digestType	Hashing algorithm to be performed on data.<br/>
	 * 							 Valid values are:<br/>
	 * 	    				     DIGEST_MD5<br/>
	 *                           DIGEST_SHA1<br/>
	 *                           DIGEST_SHA256<br/>
	 * @param data 		    Data to be hashed (byte array)
	 * @return Hash of the data; MD5 and SHA-1 hashes are upper-case hex
	 * @throws WPException
	 */
	public final static String WP_hashData(final int wpMajorVersion,final int wpMinorVersion, final int digestType, final byte data[]) throws WPException {
		final boolean flowFlag = WPTransact.flowFlag;
		try{
			if (!isMajorVersion(wpMajorVersion)) {
				throw new WPException(75, strings[22] + wpMajorVersion);
			}

			if (!isMinorVersion(wpMinorVersion)) {
				throw new WPException(76, strings[0] + wpMinorVersion);
			}

			// Validate recv data.
			if (data==null) {
				throw new WPException(31, strings[12]);
			}
			if (data.length==0) {
				throw new WPException(61, strings[18]);
			}

			// Compute digest.
			if (digestType==DIGEST_MD5) {
				final Md5Digest md5 = new Md5Digest();
				md5.update(data);
				final String hash = PinCipher.bytesToHex(md5.digest()).toUpperCase();
				if (!flowFlag) {
					return hash;
				}
			}
			if (digestType==DIGEST_SHA1) {
				final Sha1Digest sha1=new  Sha1Digest();
				sha1.update(data);
				final String hash = PinCipher.bytesToHex(sha1.digest()).toUpperCase();
				if (!flowFlag) {
					return hash;
				}
			}
			if (digestType==DIGEST_SHA256) {
				final String hash = HashUtil.digestBytesHex(data);
				if (!flowFlag) {
					return hash;
				}
			}
			throw new WPException(40, strings[8] + digestType);
		}catch (final WPException e){
			throw e;
		}
	}

	/**
	 * Validates the Major version of WebPIN requested by the client
	 * @param majorVersion Requested by client
	 * @return true or false
	 */
	private static final boolean isMajorVersion(final int majorVersion) {
		boolean valid = false;

		if (WP_Major_Version_4==majorVersion) {
			valid = true;
		}

		return(valid);
	}

	/**
	 * Validates the minor version of WebPIN requested by the client
	 * @param minorVersion Requested by client
	 * @return true or false
	 */
	private static final boolean isMinorVersion(final int minorVersion) {
		boolean valid = false;
		if (WP_Minor_Version_0==minorVersion) {
			valid = true;
		}

		return(valid);
	}

	private static final boolean isAesMode(final int aesMode) {
		boolean valid = false;

		if (AES_MODE_ECB==aesMode || AES_MODE_CBC==aesMode) {
			valid=true;
		}

		return valid;
	}

	/**
	 * Encapsulates the PIN and appends a MAC segment over the whole output.
	 * @param wpMajorVersion  Major version of WebPIN.<br/>
	 *                             Only 4 is supported<br/>
	 * @param wpMinorVersion  Minor version of WebPIN.<br/>
	 * 							   Only 0 is supported<br/>
	 * @param type 			PIN format type
	 * @param aesMode 		Encryption mode; only AES_MODE_CBC is accepted
	 * @param firstKey 		First key (hex)
	 * @param secondKey 	Second key (hex)
	 * @param fixedPIN 		The raw PIN
	 * @param pan 			PAN used when formatting the PIN
	 * @param macKey 		Session key used to generate the MAC
	 * @param msgToMAC 		Data included in the MAC
	 * @return Encoded PIN block followed by its MAC segment
	 * @throws WPException
	 */
	public final static String WP_encryptAlphaPINAndGenerateMAC(	final int wpMajorVersion,
                                                                    final int wpMinorVersion,
																	final int type,
																	final int aesMode,
																	final String firstKey,
																	final String secondKey,
																	final String fixedPIN,
																	final String pan,
																	final String macKey,
																	final String msgToMAC) throws WPException {
		String output = "";
		try{
			if (AES_MODE_CBC != aesMode) {
				throw new WPException(42, strings[16] + aesMode);
			}

			if (!isMajorVersion(wpMajorVersion)) {
				throw new WPException(75, strings[22] + wpMajorVersion);
			}

			if (!isMinorVersion(wpMinorVersion)) {
				throw new WPException(76, strings[0] + wpMinorVersion);
			}

			final WebPinCipher webpinc = new WebPinCipher();
			webpinc.setKeysFromHex(firstKey,secondKey);
			webpinc.deriveKeys();
			final String derivedKey = webpinc.encrypt();
			final String envelopePIN = webpinc.formatByMode(type,fixedPIN,pan);
			final String encPIN = webpinc.encodeWithKeyA(envelopePIN, aesMode);
			final String strMACKey = webpinc.encodeWithKeyB(macKey,aesMode);

			final StringBuilder buffer = new StringBuilder();
			buffer.append(wpMajorVersion).append(strings[7]);

			// encode all fields
			buffer.append(derivedKey);
			buffer.append(type);
			buffer.append(aesMode);
			buffer.append(encPIN);
			buffer.append(strMACKey);
			buffer.append(msgToMAC);

			final String segment = webpinc.buildSegment(aesMode,buffer.toString());
			buffer.append(segment);

			output = buffer.toString();
		}catch (final WPException e){
			throw e;
		}
		return output;
	}

	/**
	 * Encapsulates the old and the new PIN for a PIN change and appends a MAC segment.
	 * @param wpMajorVersion  Major version of WebPIN.<br/>
	 *                             Only 4 is supported<br/>
	 * @param wpMinorVersion  Minor version of WebPIN.<br/>
	 * 							   Only 0 is supported<br/>
	 * @param envelopeType 		PIN format type
	 * @param aesMode			Encryption mode; only AES_MODE_CBC is accepted
	 * @param firstKey  		First key (hex)
	 * @param secondKey 		Second key (hex)
	 * @param oldPIN        	Old PIN value (raw PIN)<br/>
	 * @param newPIN    		New PIN value (raw PIN)<br/>
	 * @param panData  			PAN used when formatting both PINs
	 * @param macKey  			Session key used to generate the MAC
	 * @param msgToMAC  		Data included in the MAC
	 * @return Encoded PIN block followed by its MAC segment
	 */
	public static String WP_encryptChangeAlphaPINAndGenerateMAC( final int wpMajorVersion,
			                                                final int wpMinorVersion,
                                                                final int envelopeType,
																final int aesMode,
																final String firstKey,
																final String secondKey,
																final String oldPIN,
			                                                    final String newPIN,
																final String panData,
																final String macKey,
																final String msgToMAC) 
            throws WPException {
		
          try {
			if(AES_MODE_CBC != aesMode) {
				throw new WPException(42, strings[16] + aesMode);
		  }
			if(!isMajorVersion(wpMajorVersion)) {
				throw new WPException(75, strings[22] + wpMajorVersion);
		  }

			if(!isMinorVersion(wpMinorVersion)) {
				throw new WPException(76, strings[0] + wpMinorVersion);
		  }
			final WebPinCipher webpinc = new WebPinCipher();
			webpinc.setKeysFromHex(firstKey,secondKey);
			webpinc.deriveKeys();
		
			final String derivedKey = webpinc.encrypt();
			final String strOldPIN = webpinc.formatByMode(envelopeType,oldPIN,panData);
			final String strNewPIN = webpinc.formatByMode(envelopeType,newPIN,panData);
			
            final StringBuilder builder = new StringBuilder();
			builder.append(wpMajorVersion).append(strings[17]);
			builder.append(derivedKey);
			// encode all fields
			builder.append(envelopeType);
			builder.append(aesMode);
			builder.append(webpinc.encodeWithKeyA(strOldPIN, aesMode));
			builder.append(webpinc.encodeWithKeyA(strNewPIN, aesMode));
			builder.append(webpinc.encodeWithKeyB(macKey, aesMode));
			builder.append(msgToMAC);
			
            final String segment = webpinc.buildSegment(aesMode, builder.toString());
			builder.append(segment);
			return builder.toString();
		} 
          catch (final WPException e) {
			throw e;
		}
		
	}
	
    private static final boolean isEnvPsRsaPkcs(final int envelopeType) {
		boolean valid=false;
		
		if (ENV_PS_RSA_PKCS==envelopeType) {
			valid=true;
		}
		
		return valid;
	}
	
	/**
	 * Encrypts a message with a session key and builds the WebPIN output string.
	 * @param wpMajorVersion  Major Version of WebPIN.<br/>
	 * 			            Only 4 is supported<br/>
	 * @param wpMinorVersion	Minor Version of WebPIN.<br/>
	 * 						Only 0 is supported
	 * @param firstKey 		First key (hex)
	 * @param secondKey 	Second key (hex)
	 * @param envelopeType 	Only ENV_PS_RSA_PKCS is accepted
	 * @param aesMode 		AES_MODE_ECB or AES_MODE_CBC
	 * @param sessionKeyHex	Session key as 32 hex characters; in CBC mode a random one is generated
	 * 						when this is null or empty, in ECB mode a random one is always generated
	 * @param message 		Data to be encrypted with the session key
	 * @param strSegment	Segment encrypted into the output
	 * @return The output string and the first derived key
	 * @throws WPException 
	 * */
	public final static String[] WP_encryptMsg(	final int wpMajorVersion,
                                                final int wpMinorVersion, 
                                                final String firstKey,
												final String secondKey, 
                                                final int envelopeType,
												final int aesMode, 
                                                final String sessionKeyHex,
                                                final byte message[],
												final String strSegment)
            throws WPException {

		// Check inputs.
		try{
			if (!isEnvPsRsaPkcs(envelopeType))	{
				throw new WPException(41, strings[15] + envelopeType);
			}

			if (!isAesMode(aesMode)) {
				throw new WPException(42, strings[19] + aesMode);
			}
			
			if (!isMajorVersion(wpMajorVersion))	{ 
				throw new WPException(75, strings[22] + wpMajorVersion);
			}

			if (!isMinorVersion(wpMinorVersion))	{
				throw new WPException(76, strings[0] + wpMinorVersion);
			}

			if ((message==null) || (message.length==0))	{
				throw new WPException(31, strings[5]);
			}

			// Get the session key.
			String sessionKey = sessionKeyHex;
			if (AES_MODE_CBC == aesMode) {
				if ((sessionKeyHex==null) || (sessionKeyHex.length()==0)) {
					sessionKey = PinCipher.randomHex(16);
				}
				else if (32 != sessionKeyHex.length()) {
					throw new WPException(50, strings[21] + sessionKeyHex.length());
				}
				else if (!sessionKeyHex.matches(strings[1])) {
					throw new WPException(64, strings[2]);
				}
			}
			if (AES_MODE_ECB == aesMode) {
				sessionKey = PinCipher.randomHex(16);
			}

			// Processing PIN Block
			final PinKeys pinKeys = new PinKeys();
			pinKeys.setKeyHex(firstKey, secondKey);
			pinKeys.deriveKeys();

			// Processing message body
			final String encMessage = AesCipher.encrypt(sessionKey, pinKeys.firstKey, strings[11], aesMode);

			final byte[] paddedMessage = pad(message);


			// Rebuild output string
			final StringBuilder builder = new StringBuilder();
			builder.append(wpMajorVersion).append(strings[14]);
			// encode all fields
			builder.append(pinKeys.encryptPin(pinKeys.firstKey, sessionKey));
			builder.append(encMessage);
			builder.append(pinKeys.encryptPin(pinKeys.fourthKey, pinKeys.fifthKey));
			builder.append(pinKeys.encryptBlock(strSegment,aesMode));			  
			builder.append(PinCipher.bytesToHex(AesCipher.encryptBytes(paddedMessage, pinKeys.firstKey, sessionKey, aesMode)).toUpperCase());			  
			builder.append(pinKeys.encryptPin(pinKeys.thirdKey, strings[11]));
			builder.append(pinKeys.computeCheck(2, builder.toString()));

			return new String[] {builder.toString(),pinKeys.firstKey};
		}catch (final WPException e){
			throw e;
		}
	}

	/*
	Pads the message with zero bytes to a multiple of 16 bytes.
	*/
	private static byte[] pad(final byte message[]) {
		// pad to block min length.
		int modulus=message.length%16;
		if (0==modulus && !WPTransact.flowFlag) {
			return message;
		}

		final int newLength = message.length + (16-modulus);
		return Arrays.copyOf(message, newLength);
	}

	/**
	 * Decrypts a message with the given hex key and, in CBC mode, the given IV.
	 * @param wpMajorVersion  Major version of WebPIN; only 4 is supported
	 * @param wpMinorVersion  Minor version of WebPIN; only 0 is supported
	 * @param aesMode         AES_MODE_ECB or AES_MODE_CBC
	 * @param cipher          Encrypted data; its length must be a non-zero multiple of 16
	 * @param ivCBC           IV as 32 hex characters, required in CBC mode
	 * @param hexKeyAAT       Key as 64 hex characters
	 * @return decrypted data
	 * @throws WPException
	 */
	public final static byte[] WP_decryptMsgWithIV(	final int wpMajorVersion,
													final int wpMinorVersion, 
													final int aesMode, 
													final byte cipher[],
													final String ivCBC,
													final String hexKeyAAT
													)throws WPException {
		try{
			if (!isMajorVersion(wpMajorVersion)) {
				throw new WPException(75, strings[22] + wpMajorVersion);
			}

			if (!isMinorVersion(wpMinorVersion)) {
				throw new WPException(76, strings[0] + wpMinorVersion);
			}

			if (!isAesMode(aesMode)) {
				throw new WPException(42, strings[19] + aesMode);
			}

			//Validate data to be decrypted.
			if(cipher == null) {
				throw new WPException(33, strings[24]);
			}
			int length = cipher.length;
			if ((length==0) || (length%16!=0)) {
				throw new WPException(61, strings[10]);
			}

			if (aesMode == AES_MODE_CBC) {
				if ((ivCBC == null)) {
					throw new WPException(63, strings[9]);
				}
				if (!ivCBC.isEmpty()) {
					if (ivCBC.length() != 32) {
						throw new WPException(50, strings[21] + ivCBC.length());
					}
					if (!ivCBC.matches(strings[3])) {
						throw new WPException(64, strings[2]);
					}
				}
			}
			//Validate Encrypted AAT key KEY
			if (hexKeyAAT == null) {
				throw new WPException(32, strings[6]);
			}
			if (64 != hexKeyAAT.length()) {
				throw new WPException(51,strings[4] + hexKeyAAT.length()+ strings[23]);
			}
			if (!hexKeyAAT.matches(strings[3])) {
				throw new WPException(65, strings[13]);
			}		
			//Decrypt message.
			return AesCipher.decrypt(cipher,hexKeyAAT,ivCBC,aesMode);
		}catch (final WPException e){
			throw e;
		}

		
	}

}
