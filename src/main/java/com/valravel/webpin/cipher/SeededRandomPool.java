/*
 * Builds a random seed with a two-byte type and subtype header, encrypts it under an RSA public
 * key as fixed-width uppercase hex, and draws further bytes from it through a SHA-1 pool. fillPool
 * moves bytes through the current block and calls refillPool each time the block is used up, so
 * pool position and counters persist across calls.
 */
package com.valravel.webpin.cipher;

import com.valravel.webpin.crypto.ArrayUtil;
import com.valravel.webpin.crypto.ByteRandomizer;
import com.valravel.webpin.crypto.KeyExchange;
import com.valravel.webpin.crypto.PaddingEncoder;
import com.valravel.webpin.crypto.Sha1Digest;

import java.math.BigInteger;

public class SeededRandomPool
{
	public static final byte MODE_ONE = 1;
	public static final byte MODE_TWO = 2;
	public static final byte MODE_THREE = 3;
	public static final byte MODE_FOUR = 4;

	private byte[] seed;

	private int poolRemaining = 0;
	private int poolPosition = 0;
	private char counterChar = 'A';
	private int blockCounter = 1;

	public SeededRandomPool()
	{
		this(MODE_ONE);
	}

	public SeededRandomPool(byte subType)
	{
		// Default layout: byte 0 is always MODE_ONE, byte 1 is the subtype, and bytes 2 to 49 are
		// random (48 bytes).
		this.seed = new byte[50];
		this.seed[0] = MODE_ONE;
		this.seed[1] = subType;
		ByteRandomizer.randomize(this.seed, 2, 48);
	}

	public SeededRandomPool(byte type, byte subType)
	{
		// Gives a 98-byte seed: two header bytes then 96 random bytes.
		this.seed = new byte[2 + 96];
		this.seed[0] = type;
		this.seed[1] = subType;
		ByteRandomizer.randomize(this.seed, 2, 96);
	}

	public String encryptSeed(BigInteger modulus, BigInteger exponent)
	{
		// A 1024-bit modulus gives (1024+1)/8 = 128 bytes, so the result is left-padded with zeros
		// to 256 hex chars.
		int keyLengthInBytes = (modulus.bitLength() + 1) / 8;

		byte[] paddedSeed = PaddingEncoder.encodePadded(KeyExchange.MODE_RAW, keyLengthInBytes, this.seed);

		BigInteger seedNum = new BigInteger(paddedSeed);
		BigInteger cipher = seedNum.modPow(exponent, modulus);

		String cipherHex = cipher.abs().toString(16).toUpperCase();
		while (cipherHex.length() < 2 * keyLengthInBytes)
		{
			cipherHex = "0" + cipherHex;
		}
		return cipherHex;
	}

	public void addEntropy(byte[] data)
	{
		fillPool(data);
	}

	private void fillPool(byte[] data)
	{
		int emptySpace = data.length;
		int position = 0;

		while (emptySpace > 0)
		{		
			if (poolRemaining <= 0)
			{
				refillPool();
			}		
			
			// Takes the smaller of what data still needs and what the block has left, so one call
			// may span several refills.
			int availableData = emptySpace <= this.poolRemaining ? emptySpace : this.poolRemaining;
			ArrayUtil.copy(this.pool, this.poolPosition, data, position, availableData);
			
			poolPosition += availableData;
			
			position += availableData;
			emptySpace -= availableData;
			
			poolRemaining -= availableData;
		}
	}

	// Next pool block: SHA-1 over a counter-filled buffer and the seed.
	private void refillPool()
	{
		// The count is taken from the current pool array before the hash replaces it; the initial
		// 20-byte array matches a SHA-1 digest's size.
		this.poolRemaining = this.pool.length;
		this.poolPosition = 0;
		
		// The first refill hashes one 'A' byte then the seed, the second hashes two 'B' bytes, and
		// the third three 'C' bytes, so each block differs.
		byte[] counters = new byte[this.blockCounter];
		ArrayUtil.clear(this.pool);
		
		ArrayUtil.fill(counters, (byte)this.counterChar);
		
		Sha1Digest hasher = new Sha1Digest();
		hasher.update(counters);
		hasher.update(this.seed);
		this.pool = hasher.finish();
		
		this.blockCounter += 1;
		this.counterChar = (char)(this.counterChar + '\001');
		
		ArrayUtil.clear(counters);
	}

	private byte[] pool = new byte[20];
	public static boolean abortFlag;
}
