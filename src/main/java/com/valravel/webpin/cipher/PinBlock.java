/*
 * Builds an 8-byte PIN block from a checked PIN and account number. The PIN is packed after a
 * length byte and padded with F nibbles. Twelve account digits are packed into the last six bytes,
 * and the two fields are XORed. setPin must succeed before toPinField, and both setters must
 * succeed before buildPinBlock, because those methods read the stored strings directly. Error
 * texts come from a message table that the static initializer decodes once, and clear and finalize
 * reset the stored values.
 */
package com.valravel.webpin.cipher;

import com.valravel.webpin.crypto.WPException;

public class PinBlock
{
    /**
     * Holds only digits and 4 to 12 characters once setPin succeeds. It is null until then, and
     * clear sets it to an empty string.
     */
    String pin;

    /**
     * Holds exactly 12 characters after setAccountNumber succeeds, because shorter input is
     * left-padded first. It is null until a setter or clear runs.
     */
    String accountNumber;

    /**
     * Inclusive length bounds enforced by setPin. Twelve digits plus the length byte fill at most
     * seven of the eight PIN field bytes.
     */
    private static final int    MIN_PIN_LENGTH = 4;
    private static final int    MAX_PIN_LENGTH = 12;

    /**
     * Error and reset texts, looked up by index. The static initializer fills it once and every
     * instance shares it.
     */
    private static final String messages[];

    // Decodes the message table from its length-prefixed, masked chunks
    static
    {
        String[] table = new String[9];
        int count = 0;
        // Each chunk starts at the char after offset and runs for chunkLength chars. The char
        // right after a chunk gives the next chunk's length. Once the first source is used up, the
        // second source is read the same way, starting from its own initial length.
        String source = "lH\006v!_SOi'$<I\001\034u 7&\014G\034e!1!X\000\022 }b+9=B\007\034o=;*I\001\034h;v&C\007\034`$:hH\032[h<%'}b+9=B\007\034o=;*I\001\034h;v$C\035[d:v<D\022R!ydhH\032[h<%\034lH\006v!_SPn&1-^SHi)8h\035A\034e!1!X\000\014\0141xfx\034C\0141xfx\026}b+9=B\007\034o=;*I\001\034h;v&Y\037P\013lH\006v!_SRt$:";
        int sourceLength = source.length();
        int chunkLength = 29;
        int offset = -1;
        boolean lastSource = false;
        while(true)
        {
            offset++;
            char[] chars = source.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do
            {
                int mask;
                // The mask cycles through seven values by position within the chunk and restarts
                // at position 0 for every chunk.
                switch(pos % 7)
                {
                case 0:
                    mask = 60;
                    break;

                case 1:
                    mask = 1;
                    break;

                case 2:
                    mask = 72;
                    break;

                case 3:
                    mask = 86;
                    break;

                case 4:
                    mask = 72;
                    break;

                case 5:
                    mask = 44;
                    break;

                default:
                    mask = 115;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ mask);
                pos++;
            } while(pos < chars.length);
            // Strings are stored in decoding order, so the indexes used by the setters follow the
            // order of the chunks across both sources.
            table[count++] = (new String(chars)).intern();
            offset += chunkLength;
            if(offset < sourceLength)
            {
                chunkLength = source.charAt(offset);
                continue;
            }
            if(lastSource)
                break;
            lastSource = true;
            source = "lH\006v%Y\000H!+9&X\022Uoh2-O\032Q`$v,E\024Uu;v'B\037E-h9<D\026N!+>)^\022_u-$;\014\001Yg=%-H\014\0141xfx\034C\0141xfx";
            sourceLength = source.length();
            chunkLength = 62;
            offset = -1;
        }
        messages = table;
    }

    public PinBlock()
    {
    }

    @Override
    protected void finalize()
    {
        try
        {
            // Any WPException from these setters is discarded by the empty catch.
            setPin("");
            setAccountNumber(messages[4]);
        }
        catch(WPException e)
        {
        }
    }

    public void setPin(String pin)
        throws WPException
    {
        // The loop below alternates an end test with a digit test. SeededRandomPool.abortFlag
        // decides which of the two tests runs first.
        boolean abort = SeededRandomPool.abortFlag;
        // Checks run in the order null, too short, too long, then each character. An empty or
        // 13-character PIN therefore fails on length before any digit is examined.
        if(pin == null)
            throw new WPException(11, messages[6]);
        if(pin.length() < MIN_PIN_LENGTH)
            throw new WPException(11, messages[0]);
        if(pin.length() > MAX_PIN_LENGTH)
            throw new WPException(11, messages[3]);
        int i = 0;
        boolean checkEnd;
        if(!abort)
            checkEnd = true;
        else
            checkEnd = false;
        do
        {
            if(checkEnd)
            {
                if(i >= pin.length())
                {
                    this.pin = pin;
                    return;
                }
                checkEnd = false;
            } else
            {
                // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9. The
                // field is assigned only after every character passes, so a failure leaves the
                // previous PIN in place.
                if(!Character.isDigit(pin.charAt(i)))
                    throw new WPException(11, messages[7]);
                i++;
                checkEnd = true;
            }
        } while(true);
    }

    public void setAccountNumber(String accountNumber)
        throws WPException
    {
        boolean abort = SeededRandomPool.abortFlag;
        // Short numbers are left-padded with the first 12 minus length characters of messages[8],
        // so an 8-digit number takes four. Longer input skips the padding and fails the length
        // check with code 12.
        String padding = messages[8];
        if(accountNumber == null)
            throw new WPException(12, messages[5]);
        if(accountNumber.length() < 12)
            accountNumber = padding.substring(0, 12 - accountNumber.length()).concat(accountNumber);
        if(accountNumber.length() != 12)
            throw new WPException(12, messages[2]);
        int i = 0;
        boolean checkEnd;
        if(!abort)
            checkEnd = true;
        else
            checkEnd = false;
        do
        {
            if(checkEnd)
            {
                if(i >= accountNumber.length())
                {
                    this.accountNumber = accountNumber;
                    return;
                }
                checkEnd = false;
            } else
            {
                // The padding characters are checked here as well, so the whole padded
                // 12-character string must pass isDigit before it is stored.
                if(!Character.isDigit(accountNumber.charAt(i)))
                    throw new WPException(12, messages[1]);
                i++;
                checkEnd = true;
            }
        } while(true);
    }

    /**
     * Positions past the end of the PIN read as 'F', whose hex value 15 becomes the filler nibble
     * in toPinField. pin must already be set.
     */
    public char pinDigitAt(int i)
        throws WPException
    {
        if(i < pin.length())
            return pin.charAt(i);
        else
            return 'F';
    }

    public byte[] toPinField()
        throws WPException
    {
        byte field[] = new byte[8];
        int i = 0;
        boolean abort = SeededRandomPool.abortFlag;
        boolean checkEnd;
        if(!abort)
            checkEnd = true;
        else
            checkEnd = false;
        do
        {
            if(checkEnd)
            {
                if(i >= field.length)
                    return field;
                checkEnd = false;
                continue;
            }
            // First byte holds the PIN length, the others two PIN digits each
            byte value;
            if(i == 0 && !abort)
            {
                // The length is stored as a plain byte, so 4 becomes 0x04 and the high nibble
                // stays 0 for every length up to 12.
                value = (byte)pin.length();
            } else
            {
                // Byte i packs PIN positions 2(i-1) and 2(i-1)+1 as the high and low nibbles,
                // using Character.digit with radix 16. For PIN 1234 the field is 04 12 34 FF FF FF
                // FF FF. With 12 digits, byte 7 still reads positions 12 and 13, so it is always
                // FF.
                int j = (i - 1) * 2;
                value = (byte)((Character.digit(pinDigitAt(j), 16) << 4) + Character.digit(pinDigitAt(j + 1), 16));
            }
            field[i] = value;
            i++;
            checkEnd = true;
        } while(true);
    }

    private char accountDigitAt(int i)
        throws WPException
    {
        // Out-of-range positions read as '0', including the negative ones that toAccountField asks
        // for on bytes 0 and 1.
        if(i < 0 || i >= accountNumber.length())
            return '0';
        else
            return accountNumber.charAt(i);
    }

    private byte[] toAccountField()
        throws WPException
    {
        boolean abort = SeededRandomPool.abortFlag;
        byte field[] = new byte[8];
        int i = 0;
        boolean checkEnd;
        if(!abort)
            checkEnd = true;
        else
            checkEnd = false;
        do
        {
            if(checkEnd)
            {
                if(i >= field.length)
                    break;
                checkEnd = false;
            } else
            {
                field[i] = 0;
                i++;
                checkEnd = true;
            }
        } while(true);
        // The 12 account digits fill bytes 2 to 7; bytes 0 and 1 stay zero
        int k = 0;
        if(abort)
            checkEnd = false;
        else
            checkEnd = true;
        do
        {
            if(checkEnd)
            {
                if(k >= field.length)
                    return field;
                checkEnd = false;
            } else
            {
                // For k = 0 and 1, j is -4 and -2, so accountDigitAt returns '0'. For k = 2 to 7,
                // positions 0 to 11 are read. Account 123456789012 yields 00 00 12 34 56 78 90 12.
                int j = (k - 2) * 2;
                field[k] = (byte)((Character.digit(accountDigitAt(j), 16) << 4) + Character.digit(accountDigitAt(j + 1), 16));
                k++;
                checkEnd = true;
            }
        } while(true);
    }

    public byte[] buildPinBlock()
        throws WPException
    {
        boolean abort = SeededRandomPool.abortFlag;
        // toPinField reads pin and toAccountField reads accountNumber, so both setters must have
        // succeeded first.
        byte pinField[] = toPinField();
        byte accountField[] = toAccountField();
        int i = 0;
        boolean checkEnd;
        if(abort)
            checkEnd = false;
        else
            checkEnd = true;
        do
        {
            if(checkEnd)
            {
                if(i < pinField.length)
                    checkEnd = false;
                else
                    return pinField;
            } else
            {
                // The XOR is written back into pinField, which is the array returned. With PIN
                // 1234 and account 123456789012, 04 12 34 FF FF FF FF FF XOR 00 00 12 34 56 78 90
                // 12 gives 04 12 26 CB A9 87 6F ED. Bytes 0 and 1 pass through unchanged.
                pinField[i] = (byte)(pinField[i] ^ accountField[i]);
                checkEnd = true;
                i++;
            }
        } while(true);
    }

    public void clear()
    {
        // Assigns directly and skips setter validation. With this empty PIN, toPinField would give
        // a length byte of 0 followed by seven FF bytes.
        pin = "";
        accountNumber = messages[4];
    }
}
