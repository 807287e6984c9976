/*
 * Triple DES in encrypt-decrypt-encrypt order with three independent 8-byte DES keys taken from
 * one 24-byte key. Each block passes through three DES stages using two shared scratch buffers, so
 * one instance must not serve concurrent calls.
 */
package com.valravel.webpin.cipher2;

import com.valravel.webpin.crypto.ArrayUtil;
import com.valravel.webpin.crypto.BlockCipher;
import com.valravel.webpin.crypto.DesCipher;

/**
 * Triple DES implementation of block cipher Algorithm (DES-EDE - 3 key)
 */

public class TripleDesCipher extends BlockCipher {

    /**
     * Copies of the three key thirds; wipe zeroes them.
     */
    private byte[] key1 = new byte[8];
    private byte[] key2 = new byte[8];
    private byte[] key3 = new byte[8];

    private DesCipher cipher1, cipher2, cipher3;
	/**
	 * Scratch buffers reused by every block call, holding each stage's intermediate result.
	 */
	byte[] block1 = new byte[8];
	byte[] block2 = new byte[8];

    public TripleDesCipher(String key) {
        super(24, 8);
        setKeyHex(key);
    }

    public TripleDesCipher(byte[] key) {
        super(24, 8);
        setKey(key);
    }

    @Override
    public void setKey(byte[] key) {
        // The key needs at least 24 bytes, otherwise System.arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(key,  0, key1, 0, 8);
        System.arraycopy(key,  8, key2, 0, 8);
        System.arraycopy(key, 16, key3, 0, 8);

        cipher1 = new DesCipher(key1);
        cipher2 = new DesCipher(key2);
        cipher3 = new DesCipher(key3);
    }

    @Override
    public void wipe() {
        // Zeroes key copies and scratch buffers before wiping the inner DES ciphers.
        ArrayUtil.clear(key1);
        ArrayUtil.clear(key2);
        ArrayUtil.clear(key3);
		
		ArrayUtil.clear(block1);
        ArrayUtil.clear(block2);

        cipher1.wipe();
        cipher2.wipe();
        cipher3.wipe();
    }

    @Override
    public void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        // Encrypt with key 1, decrypt with key 2, encrypt with key 3.
        cipher1.encryptBlock(in, inOffset, block1, 0);
        cipher2.decryptBlock(block1, 0, block2, 0);
        cipher3.encryptBlock(block2, 0, out, outOffset);
    }

    @Override
    public void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        // Reverses encryption: decrypt with key 3, encrypt with key 2, decrypt with key 1.
        cipher3.decryptBlock(in, inOffset, block1, 0);
        cipher2.encryptBlock(block1, 0, block2, 0);
        cipher1.decryptBlock(block2, 0, out, outOffset);
    }
}
