/*
 * Holds a 16-byte key, an 8-byte IV and the inherited session key, and processes padded data in
 * 8-byte blocks with them. resetKey or initializeDefault creates the SeededRandomPool, passes it
 * the key buffers and repeats until DesCipher reports neither key as weak. computeExchange then
 * uses that pool with the inherited modulus and exponent, so one of the two setup methods must run
 * first. transform checks the mode and pads the input before blockCipher processes it, and
 * transformHex returns the result as uppercase hex. clearKey zeroes all three buffers and also
 * runs on finalization.
 */
package com.valravel.webpin.cipher;

import com.valravel.webpin.crypto.ArrayUtil;
import com.valravel.webpin.crypto.BlockCipher;
import com.valravel.webpin.crypto.CbcCipher;
import com.valravel.webpin.crypto.DesCipher;
import com.valravel.webpin.crypto.KeyExchange;
import com.valravel.webpin.crypto.PinCipher;
import com.valravel.webpin.crypto.WPException;

public class PinEncryptor
    extends KeyExchange
{
    /**
     * MODE_NONE and MODE_LIMIT are the exclusive bounds that isValidMode checks, written there as
     * the literals 0 and 3.
     */
    private static final int    MODE_NONE      = 0;
    public  static final int    MODE_ENCRYPT   = 1;
    public  static final int    MODE_DECRYPT   = 2;
    private static final int    MODE_LIMIT     = 3;
    /**
     * key and iv are never reassigned after construction, so getIv hands out the same array that
     * transform and clearKey use.
     */
    private byte[]              key            = new byte[16];
    private byte[]              iv             = new byte[8];
    /**
     * Stays null until resetKey or initializeDefault runs. computeExchange dereferences it, so one
     * of those must come first.
     */
    private SeededRandomPool    engine         = null;
    private static final String[] messages;

    // Decodes the message table from its length-prefixed, masked chunks
    static
    {
        String[] table = new String[4];
        int count = 0;
        // Uses the same chunk layout as PinBlock's table, but with a different seven-value mask
        // cycle and starting lengths of 26 and 30.
        String source = "RA&k`%8lOtX^\001ly\134u\031R\026}<]cM\035\006RA&RV\035";
        int sourceLength = source.length();
        int chunkLength = 26;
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
                switch(pos % 7)
                {
                case 0:
                    mask = 28;
                    break;

                case 1:
                    mask = 46;
                    break;

                case 2:
                    mask = 6;
                    break;

                case 3:
                    mask = 57;
                    break;

                case 4:
                    mask = 51;
                    break;

                case 5:
                    mask = 100;
                    break;

                default:
                    mask = 24;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ mask);
                pos++;
            } while(pos < chars.length);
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
            source = "HFc\031z28q[uM\023\006}<K~XP\020te\016>\031Q\035ly]\020I@uLC\024wnZc]\023\011wxK";
            sourceLength = source.length();
            chunkLength = 30;
            offset = -1;
        }
        messages = table;
    }

    public PinEncryptor()
    {
    }

    public boolean isValidMode(int mode)
    {
        // Accepts only 1 (MODE_ENCRYPT) and 2 (MODE_DECRYPT).
        if(mode > 0 && mode < 3)
            return true;
        return false;
    }

    @Override
    protected void finalize()
    {
        // Zeroes the key material before calling the superclass finalizer. Any Throwable from that
        // finalizer is discarded.
        clearKey();
        try
        {
            super.finalize();
        }
        catch(Throwable t)
        {
        }
    }

    @Override
    public void resetKey()
    {
        boolean abort = SeededRandomPool.abortFlag;
        // Each call builds a fresh pool with the single argument 1, unlike the two-argument
        // constructor in initializeDefault. The loop after it is the same in both methods.
        engine = new SeededRandomPool((byte)1);
        boolean done = false;
        boolean checkDone;
        if(abort)
            checkDone = false;
        else
            checkDone = true;
        do
        {
            if(checkDone)
            {
                if(done)
                    return;
                checkDone = false;
            } else
            {
                // Repeat until neither key is weak
                engine.addEntropy(key);
                engine.addEntropy(iv);
                engine.addEntropy(sessionKey);
                // Parity is set before the weak-key test, so isWeakKey checks the bytes that will
                // actually be used. The iv gets no parity or weak-key check.
                DesCipher.setParity(key);
                DesCipher.setParity(sessionKey);
                checkDone = true;
                if(!DesCipher.isWeakKey(key) && !DesCipher.isWeakKey(sessionKey))
                    done = true;
            }
        } while(true);
    }

    public void initializeDefault()
    {
        boolean done = false;
        boolean abort = SeededRandomPool.abortFlag;
        // Builds the pool with the arguments 20 and 20, then runs the same fill, parity and
        // weak-key loop as resetKey until both key and sessionKey pass.
        engine = new SeededRandomPool((byte)20, (byte)20);
        boolean checkDone;
        if(abort)
            checkDone = false;
        else
            checkDone = true;
        do
        {
            if(checkDone)
            {
                if(done)
                    return;
                checkDone = false;
            } else
            {
                engine.addEntropy(key);
                engine.addEntropy(iv);
                engine.addEntropy(sessionKey);
                DesCipher.setParity(key);
                DesCipher.setParity(sessionKey);
                checkDone = true;
                if(!DesCipher.isWeakKey(key) && !DesCipher.isWeakKey(sessionKey))
                    done = true;
            }
        } while(true);
    }

    public byte[] getIv()
    {
        // Returns the internal array itself. Changes made by the caller affect later transform
        // calls, and clearKey zeroes the array the caller holds.
        return iv;
    }

    public void setIv(byte value[])
        throws WPException
    {
        // Only an 8-byte value is accepted, matching the block step in blockCipher. Null or any
        // other length raises code 50 before iv is touched.
        if(value == null || value.length != 8)
            throw new WPException(50, messages[2]);
        ArrayUtil.copy(value, iv);
    }

    public byte[] transform(byte data[], int mode, int length)
        throws WPException
    {
        // Checks run key first, then mode, so an invalid mode never reaches padBlock. The output
        // of the inherited padBlock is what blockCipher processes.
        if(key == null)
            throw new WPException(22, messages[1]);
        if(!isValidMode(mode))
            throw new WPException(42, messages[3]);
        else
            return blockCipher(key, iv, padBlock(data, length), mode);
    }

    public String transformHex(byte data[], int mode, int length)
        throws WPException
    {
        // The bytes from transform are converted by PinCipher.bytesToHex and forced to uppercase,
        // so the text does not depend on the case that bytesToHex emits.
        return PinCipher.bytesToHex(transform(data, mode, length)).toUpperCase();
    }

    @Override
    public String computeExchange()
        throws WPException
    {
        // Raises code 30 when no modulus is set. Otherwise it returns the result of
        // engine.encryptSeed called with modulus and exponent.
        if(modulus == null)
            throw new WPException(30, messages[0]);
        else
            return engine.encryptSeed(modulus, exponent);
    }

    // Mode 2 chains the blocks with the IV, any other mode processes them one by one
    private byte[] blockCipher(byte keyBytes[], byte ivBytes[], byte input[], int mode)
    {
        // A new BlockCipher is built from keyBytes on every call and cleared before the method
        // returns.
        BlockCipher cipher = new BlockCipher(keyBytes);
        boolean abort = SeededRandomPool.abortFlag;
        byte output[] = new byte[input.length];
        if(mode == 2)
        {
            CbcCipher cbc = new CbcCipher(cipher);
            cbc.setIV(ivBytes);
            int j = 0;
            boolean checkEnd;
            if(abort)
                checkEnd = false;
            else
                checkEnd = true;
            do
            {
                if(checkEnd)
                {
                    if(j >= output.length)
                    {
                        cbc.clear();
                        if(abort)
                            break;
                        cipher.clear();
                        return output;
                    }
                    checkEnd = false;
                } else
                {
                    // Each step uses the same offset in input and output and advances 8 bytes, so
                    // the input is expected to be a whole number of blocks. The output has the
                    // same length as the input.
                    cbc.processBlock(input, j, output, j);
                    j += 8;
                    checkEnd = true;
                }
            } while(true);
        }
        int l = 0;
        boolean checkEnd;
        if(abort)
            checkEnd = false;
        else
            checkEnd = true;
        do
        {
            if(checkEnd)
            {
                if(l >= output.length)
                    break;
                checkEnd = false;
            } else
            {
                // Each 8-byte block goes to the cipher on its own, without the IV.
                cipher.processBlock(input, l, output, l);
                l += 8;
                checkEnd = true;
            }
        } while(true);
        cipher.clear();
        return output;
    }

    @Override
    public void clearKey()
    {
        // Each buffer present is zeroed in place through ArrayUtil.clear. sessionKey comes from
        // KeyExchange and is cleared only when it is not null.
        if(sessionKey != null)
            ArrayUtil.clear(sessionKey);
        if(key != null)
            ArrayUtil.clear(key);
        if(iv != null)
            ArrayUtil.clear(iv);
    }

}
