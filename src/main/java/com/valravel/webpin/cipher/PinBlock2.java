/*
 * Holds a PAN and a PIN, checks them in the setters, and turns them into a byte block in one of
 * five formats chosen by getPinBlock. Formats 0 and 4 hex-decode the padded PAN, format 1 is a
 * digest of the PAN alone, and formats 2 and 3 XOR the packed PIN into the tail of a PAN digest.
 * setPan and setPin, or reset, must run before getPinBlock, because it reads both fields. Error
 * texts and padding strings come from MESSAGES, which a static block unpacks once when the class
 * loads.
 */
package com.valravel.webpin.cipher;

import com.valravel.webpin.crypto.Md5Digest;
import com.valravel.webpin.crypto.PinCipher;
import com.valravel.webpin.crypto.Sha1Digest;
import com.valravel.webpin.crypto.WPException;

public class PinBlock2
{
    /**
     * Only setPan (at least 6 characters) or reset assign this; it stays null until one of them
     * runs.
     */
    String pan;
    /**
     * After setPin this is exactly 12 decimal digits; pinDigitAt reads it one character at a time.
     */
    String pin;
    
    /**
     * FORMAT_NONE and FORMAT_5 are the exclusive bounds in isValidFormat, so only formats 0 to 4
     * are accepted.
     */
    private static final int FORMAT_NONE = -1;
    public  static final int FORMAT_0    = 0;
    public  static final int FORMAT_1    = 1;
    public  static final int FORMAT_2    = 2;
    public  static final int FORMAT_3    = 3;
    public  static final int FORMAT_4    = 4;
    private static final int FORMAT_5    = 5;
    private static final int FORMAT_6    = 6;
    
    /**
     * Indices 0 to 10 are used as exception texts, as padding sources (5 and 7) and as the reset
     * PIN value (10).
     */
    private static final String[] MESSAGES;

    static
    {
        String[] s = new String[11];
        int i = 0;

        // Two packed sources; each segment is prefixed by its length, the first length is given here
        String[] packed = { "\011yV\042&%1-\020zgkapyTqe\042$1yGqv#p28T|k%7\034\014^kw; -+D}fk\000\013\027\020zn$3)yVwp&16\013\011yV\042\042#b7Etn\025\011yV\042\042#b7_l\042*<.yTqe\042$1\034\011qV\042\042#b*Xwp?50yDpc%ptyTqe\042$1\014i\000(2{`ri\000(2{0\011qV\042\042#b5_ve.\042b-XylkatyTqe\042$1yVwpk6-+]yvk`b;\134wa #\024\037v^D\015\026\004\037v^D\015\026\004\037v^D\015\026\013\011qV\042\042#b7Etn", "\015X}\042\033\021\014yYk\042'?,>Uj\042?8#7\020*2k4+>Ylqkx$6Buc?pvp\004i\000(2" };
        // These char values serve as the lengths of the first segment in each packed source.
        char[] firstLengths = { '"', '+' };

        for (int part = 0; part < packed.length; part++)
        {
            String source = packed[part];
            int length = firstLengths[part];
            int pos = 0;

            while (true)
            {
                // This relies on the encoded lengths matching the source exactly; a wrong length
                // throws StringIndexOutOfBoundsException while the class loads.
                char[] ab = source.substring(pos, pos + length).toCharArray();

                for (int i1 = 0; i1 < ab.length; i1++)
                {
                    int key;
                    // The key cycles over seven values by position and restarts at the start of
                    // each segment.
                    switch (i1 % 7)
                    {
                        case 0:
                            key = 89;
                            break;
                        case 1:
                            key = 48;
                            break;
                        case 2:
                            key = 24;
                            break;
                        case 3:
                            key = 2;
                            break;
                        case 4:
                            key = 75;
                            break;
                        case 5:
                            key = 80;
                            break;
                        default:
                            key = 66;
                            break;
                    }
                    ab[i1] = (char)(ab[i1] ^ key);
                }

                s[i++] = new String(ab).intern();

                pos += length;
                if (pos >= source.length())
                {
                    break;
                }
                // Each later segment's length is the raw char that follows the previous segment,
                // so that char is skipped before decoding resumes.
                length = source.charAt(pos);
                pos++;
            }
        }

        MESSAGES = s;
    }

    @Override
    protected void finalize()
    {
        try 
        {
            setPan("");
            setPin(MESSAGES[10]);

        } 
        catch (WPException ex) {}
    }
    
    private boolean isValidFormat(int format)
    {

        if (format > FORMAT_NONE && format < FORMAT_5)
        {
            return true;
        }
        return false;
    }

    /**
     * A null PAN or one shorter than 6 characters is rejected with code 11; the upper limits (16
     * or 20) are checked later, per format, in getPinBlock.
     */
    public void setPan(String pan) throws WPException
    {
        try
        {
            if (pan == null)
            {
                throw new WPException(11, MESSAGES[8]);
            }
        }
        catch (WPException e)
        {
            throw e;
        }
        try
        {
            if (pan.length() < 6)
            {
                throw new WPException(11, MESSAGES[4]);
            }
        }
        catch (WPException e)
        {
            throw e;
        }
        this.pan = pan;
    }

    public void setPin(String pin) throws WPException 
    {
        String padding = MESSAGES[5];
        try {
            if (pin == null) {
                throw new WPException(12, MESSAGES[2]);
            }
        } catch (WPException e) {
            throw e;
        }
        // The PIN is left-padded from MESSAGES[5] to 12 characters; for example, "1234" gets 8
        // padding characters in front. A short PIN passes the digit check below only if those
        // padding characters are digits.
        if (pin.length() < 12) {
            pin = padding.substring(0, 12 - pin.length()).concat(pin);
        }
        try
        {
            if (pin.length() != 12) {
                throw new WPException(12, MESSAGES[0]);
            }
        } catch (WPException e)
        {
            throw e;
        }
        for (int i = 0; i < pin.length(); i++) {
            try
            {
                if (!Character.isDigit(pin.charAt(i))) {
                    throw new WPException(12, MESSAGES[3]);
                }
            } catch (WPException e)
            {
                throw e;
            }
        }
        this.pin = pin;
    }

    /**
     * Indices outside the PIN read as '0', which is what zero-fills the leading bytes in
     * pinToBytes.
     */
    private char pinDigitAt(int index) throws WPException
    {
        if (index < 0 || index >= this.pin.length()) {
            return '0';
        }
        return this.pin.charAt(index);
    }

    // Packs the 12 PIN digits into the last 6 of 8 bytes; the first 2 bytes stay zero
    private byte[] pinToBytes() throws WPException
    {
        byte[] bytes = new byte[8];
        for (int i = 0; i < bytes.length; i++) {
            // For i = 0 and 1, j is -4 and -2, so those bytes are 0. For i = 2 to 7, j is 0 to 10.
            // For PIN "000000001234", bytes 6 and 7 are 0x12 and 0x34.
            int j = (i - 2) * 2;
            bytes[i] = (byte)(
                (Character.digit(pinDigitAt(j), 16) << 4)
                + Character.digit(pinDigitAt(j + 1), 16));
        }
        return bytes;
    }

    public byte[] getPinBlock(int format) throws WPException 
    {
        byte[] block = null;
        String padding = MESSAGES[7];
        // This runs before the format check, so a PIN that was never set fails here whatever
        // format is asked for.
        byte[] pinBytes = pinToBytes();
        int k;
        try {
            if (!isValidFormat(format)) {
                throw new WPException(43, MESSAGES[1]);
            }
        } catch (WPException e) {
            throw e;
        }
        try
        {
            switch (format) {
                case FORMAT_0:
                    if (this.pan.length() > 16) {
                        throw new WPException(11, MESSAGES[6]);
                    }
                    // A 12-character PAN gets 4 padding characters, which makes 16 hex characters
                    // for PinCipher.hexToBytes.
                    return PinCipher.hexToBytes(this.pan.concat(padding.substring(0, 16 - this.pan.length())));
                case FORMAT_1:
                    // Only the PAN goes into this digest; pinBytes is not used.
                    Md5Digest plainMd5 = new Md5Digest();
                    plainMd5.update(this.pan);
                    block = plainMd5.digest();
                    return block;
                case FORMAT_2:
                    Md5Digest md5 = new Md5Digest();
                    md5.update(this.pan);
                    block = md5.digest();
                    // The 8 PIN bytes are XORed into the last 8 bytes of the digest; if digest()
                    // returns 20 bytes, that covers indices 12 to 19.
                    for (k = 0; k < pinBytes.length; k++) {
                        block[(k + block.length - pinBytes.length)]

                        =  ((byte)(block[(k + block.length - pinBytes.length)] ^ pinBytes[k]));
                    }
                    return block;
                case FORMAT_3:
                    Sha1Digest sha1 = new Sha1Digest();
                    sha1.update(this.pan);
                    block = sha1.digest();
                    for (k = 0; k < pinBytes.length; k++) {
                        block[(k + block.length - pinBytes.length)]
                            = ((byte)(block[(k + block.length - pinBytes.length)] ^ pinBytes[k]));
                    }
                    return block;
                case FORMAT_4:
                    // Same as format 0, but the PAN is padded to 20 characters.
                    if (this.pan.length() > 20) {
                        throw new WPException(11, MESSAGES[9]);
                    }
                    return PinCipher.hexToBytes(this.pan.concat(padding.substring(0, 20 - this.pan.length())));
                default:
                    return block;
            }
        } catch (WPException e) {
            throw e;
        }
    }

    /**
     * This assigns the fields directly and skips the setters' checks, so the empty PAN that reset
     * stores would fail setPan.
     */
    public void reset()
    {
        this.pan = "";
        this.pin = MESSAGES[10];
    }
}
