/*
 * Holds a public key (modulus and exponent) used to encipher a formatted PIN block by modular
 * exponentiation, plus five hex key strings cut from digests of fresh random data. setKeyHex or
 * setKey must run before getKeyPair or encryptPin, and deriveKeys must run before encryptBlock or
 * computeCheck, which read the third, fourth and fifth keys. A static initializer fills the
 * messages table when the class loads, and the table supplies error texts, the hex pattern used in
 * validation and the suffixes hashed during derivation.
 */
package com.valravel.webpin.cipher2;

import com.valravel.webpin.crypto.ArrayUtil;
import com.valravel.webpin.crypto.ByteRandomizer;
import com.valravel.webpin.crypto.HashUtil;
import com.valravel.webpin.crypto.PinCipher;
import com.valravel.webpin.crypto.WPException;

import java.math.BigInteger;

public class PinKeys {
    public String firstKey;
    public String secondKey;
    public String thirdKey;
    public String fourthKey;
    public String fifthKey;
    /**
     * Concatenation of the uppercase digests from the latest deriveKeys call; the five key strings
     * are slices of it.
     */
    public String derivedHex;
    /**
     * Filled once by the static initializer; entry 8 is the pattern both key strings must match,
     * and entries 1, 3, 6 and 10 are the derivation suffixes.
     */
    private static final String[] messages;
    protected BigInteger modulus = null;
    protected BigInteger exponent = null;

    public static final int TAG_ONE = 0x01;
    public static final int TAG_TWO = 0x02;
    /**
     * Number of random bytes toHexBlock appends after its two header bytes.
     */
    public static final int BLOCK_LENGTH = 96;

    public static int counter = 0;

    public PinKeys () {

    }

    /**
     * Leaves modulus and exponent untouched, so encryptPin still works, while encryptBlock and
     * computeCheck would then receive empty key strings.
     */
    public void clear () {
        this.firstKey = "";
        this.secondKey = "";
        this.thirdKey = "";
        this.fourthKey = "";
        this.fifthKey = "";
        this.derivedHex = "";
    }

    public void setKey (BigInteger p_Modulus, BigInteger p_Exponent) {
        this.modulus = p_Modulus;
        this.exponent = p_Exponent;
    }

    /**
     * Checks run in order: null or empty input gives code 30, then modulus length, hex pattern and
     * exponent value give code 13.
     */
    public void setKeyHex (String p_Modulus, String p_Exponent) throws WPException {
        if ((p_Modulus == null) || (p_Exponent == null)) {
            throw new WPException(30, messages[4]);
        }
        else {
            int modLen = p_Modulus.length();
            int expLen = p_Exponent.length();
            if ((modLen == 0) || (expLen == 0)) {
                throw new WPException(30, messages[4]);
            }
            else {
                // Accepts only moduli of 256, 512 or 1024 hex digits, that is 1024, 2048 or 4096
                // bits when the top digit is nonzero.
                if ((256 != modLen) && (512 != modLen) && (1024 != modLen)) {
                    throw new WPException(13, messages[2]);
                }
                if (!p_Modulus.matches(messages[8])) {
                    throw new WPException(13, messages[5]);
                }

                if (!p_Exponent.matches(messages[8])) {
                    throw new WPException(13, messages[9]);
                }

                // The int form is used only for the parity and equals-one checks; the stored
                // exponent is parsed again from the full string below.
                int exponent = PinCipher.parseHex(p_Exponent);

                if (0 == (exponent % 2)) {
                    throw new WPException(13, messages[0]);
                }

                if (exponent == 1) {
                    throw new WPException(13, messages[7]);
                }

                // Fields change only after every check passes, so a rejected call keeps the
                // previous key.
                this.modulus = new BigInteger(p_Modulus, 16);
                this.exponent = new BigInteger(p_Exponent, 16);
            }
        }
    }

    public BigInteger[] getKeyPair() throws WPException {
        if ((this.modulus == null) || (this.exponent == null)) {
            throw new WPException(30, messages[4]);
        }
        return new BigInteger[] {this.modulus, this.exponent};
    }

    /**
     * Returns 98 bytes as 196 uppercase hex digits: tag, format, then 96 random bytes.
     */
    public String toHexBlock(byte tag, byte fmt) {
        byte[] buffer = new byte[(BLOCK_LENGTH + 2)];
        buffer[0] = tag;
        buffer[1] = fmt;
        ByteRandomizer.randomize(buffer, 2, BLOCK_LENGTH);
        return PinCipher.bytesToHex(buffer).toUpperCase();
    }

    public void deriveKeys () {
        String rootString = new String();
        String block1 = new String();
        String block2 = new String();
        String block3 = new String();
        String block4 = new String();

        int ctr = counter;

        byte pinBlockTag = 32;
        byte masterKeyFmt = 32;

        // A new random root is drawn on each call and shared by all four blocks, so the blocks
        // differ only in their suffix.
        rootString = toHexBlock(pinBlockTag,masterKeyFmt).toUpperCase();

        block1 = rootString + messages[1];
        block2 = rootString + messages[3];
        block3 = rootString + messages[6];
        block4 = rootString + messages[10];

        // four digests concatenated, then split into the five key parts
        this.derivedHex = HashUtil.digestHex(block1).toUpperCase();
        this.derivedHex = this.derivedHex + HashUtil.digestHex(block2).toUpperCase();
        this.derivedHex = this.derivedHex + HashUtil.digestHex(block3).toUpperCase();
        this.derivedHex = this.derivedHex + HashUtil.digestHex(block4).toUpperCase();

        // Slices of 64, 32, 64, 64 and 32 digits cover positions 0 to 256, so the four digests
        // together must give at least 256 hex digits, for example four 64-digit digests.
        firstKey = this.derivedHex.substring(0,64);
        secondKey = this.derivedHex.substring(64,96);
        thirdKey = this.derivedHex.substring(96,160);
        fourthKey = this.derivedHex.substring(160,224);
        if (ArrayUtil.opCount != 0)
            counter = ctr + 1;

        fifthKey = this.derivedHex.substring(224,256);
    }

    public String encryptPin (String pin, String panPart) throws WPException {
        // Requires a key from setKey or setKeyHex; with a null modulus this throws
        // NullPointerException.
        int keyBitLen = modulus.bitLength();
        // Counts hex digits of the modulus: a 1024-bit modulus gives (1024 + 1) / 4 = 256.
        int keyByteLen = (keyBitLen + 1) / 4;
        int i;
        int ctr = counter;
        if (ctr != 0) {
            ArrayUtil.opCount++;
        }
        // block layout in hex digits:
        // 0002 | random pad without '0' digits | 0030340420 | pin | 0410 | pan part
        String ranPad = PinCipher.randomHex(keyByteLen / 2);

        // The pad must have at least keyByteLen characters; zero digits become F so filler digits
        // are never 0, and fixed fields overwrite their positions afterwards.
        for (i = 0; i < keyByteLen; ++i) {
            if (ranPad.charAt(i) == '0') {
                ranPad = PinCipher.replaceCharAt(ranPad,i,'F');
            }
        }
        ranPad = PinCipher.replaceCharAt(ranPad,0,'0');
        ranPad = PinCipher.replaceCharAt(ranPad,1,'0');
        ranPad = PinCipher.replaceCharAt(ranPad,2,'0');
        ranPad = PinCipher.replaceCharAt(ranPad,3,'2');
        // For keyByteLen 256 this marker fills positions 146 to 155, leaving random filler at 4 to
        // 145.
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 110),'0');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 109),'0');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 108),'3');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 107),'0');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 106),'3');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 105),'4');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 104),'0');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 103),'4');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 102),'2');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 101),'0');
        // Copies the first 64 characters of pin, so pin needs at least 64; for 256 digits they
        // land at 156 to 219.
        for (i = keyByteLen - 100; i < keyByteLen - 36; ++i) {
            ranPad = PinCipher.replaceCharAt(ranPad,i,pin.charAt(i-(keyByteLen - 100)));
        }
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 36),'0');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 35),'4');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 34),'1');
        ranPad = PinCipher.replaceCharAt(ranPad,(keyByteLen - 33),'0');

        // Copies the first 32 characters of panPart into the last 32 positions, 224 to 255 when
        // keyByteLen is 256.
        for (i = keyByteLen - 32; i < keyByteLen; i++) {
            ranPad = PinCipher.replaceCharAt(ranPad,i,panPart.charAt(i-(keyByteLen - 32)));
        }

        // now we go read the pin block as a RAW hex block
        // and encode it with our powmod()
        return PinCipher.rsaModPowHex(ranPad, modulus, exponent);
    }

    public String encryptBlock (String block, int level) throws WPException {
         // Uses the fourth and fifth keys, so deriveKeys must have run first.
         return PinCipher.encryptData(block, fourthKey, fifthKey, level);
    }

    public String computeCheck(int level, String block) {
        // Uses the third key, so it also depends on an earlier deriveKeys call.
        return PinCipher.cbcMacHex(level,block,thirdKey);
    }

    // decodes the message table: length-prefixed parts, each XORed with a 7-value key
    static
    {
        String[] decoded = new String[11];
        int buffPos = 0;
        String gibberish = "Hi5Jh>Bso5\004yf_ir$Jo#\022se4F-/F<h#Jh0Wr!8\017\177#\002,0";
        int gibberishLength = "Hi5Jh>Bso5\004yf_ir$Jo#\022se4F-/F<h#Jh0Wr!8\017\177#\002,0"
                .length();
        // Length of the first part; each later part's length is the character just before it.
        char currChar = 41;
        int gibberishPos = -1;
        boolean lastPart = false;

        while (true)
        {
            ++gibberishPos;
            // Takes currChar characters starting right after the length character.
            String encryptedStr = gibberish.substring(gibberishPos, gibberishPos + currChar);
            char[] chars = encryptedStr.toCharArray();
            int charPos = 0;
            do
            {
                int encryptionOffset;
                // Key position restarts at zero for each part, so every part is decoded
                // independently.
                switch (charPos % 7) {
                    case 0:
                        encryptionOffset = 28;
                        break;
                    case 1:
                        encryptionOffset = 1;
                        break;
                    case 2:
                        encryptionOffset = 80;
                        break;
                    case 3:
                        encryptionOffset = 106;
                        break;
                    case 4:
                        encryptionOffset = 13;
                        break;
                    case 5:
                        encryptionOffset = 70;
                        break;
                    default:
                        encryptionOffset = 50;
                        break;
                }
                chars[charPos] = (char) (chars[charPos] ^ encryptionOffset);
                charPos++;
            } while (charPos < chars.length);

            decoded[buffPos++] = new String(chars).intern();
            gibberishPos += currChar;
            // When characters remain, the one at this position is the next part's length.
            if (gibberishPos < gibberishLength) {
                currChar = gibberish.charAt(gibberishPos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // After the first string runs out, the second string is decoded the same way, starting
            // with length 'D', and lastPart ends the loop once it too runs out.
            gibberish = "Hi5J`)Vim%\031-+Goup\010hf\000)7|J8w\000<n\042J<v\000(!8\017ufVuf9\036~f^so7F-/F<h#Jc)F<i5\030h\002,3\027Wd)Jd5\022qh#\031d(U<n\042Jh+Bhx\026Hi5J`)Vim%\031-/A<o?\036-.Wd\002,2\032Hi5Jh>Bso5\004yf_ir$Jc)F<c5J<\014G1}SLkt},67&\027Hi5Jh>Bso5\004yf[o!>\005yfZyy\002,5";
            gibberishLength = "Hi5J`)Vim%\031-+Goup\010hf\000)7|J8w\000<n\042J<v\000(!8\017ufVuf9\036~f^so7F-/F<h#Jc)F<i5\030h\002,3\027Wd)Jd5\022qh#\031d(U<n\042Jh+Bhx\026Hi5J`)Vim%\031-/A<o?\036-.Wd\002,2\032Hi5Jh>Bso5\004yf_ir$Jc)F<c5J<\014G1}SLkt},67&\027Hi5Jh>Bso5\004yf[o!>\005yfZyy\002,5"
                    .length();
            currChar = 'D';
            gibberishPos = -1;
            lastPart = true;
        }

        messages = decoded;
    }
}
