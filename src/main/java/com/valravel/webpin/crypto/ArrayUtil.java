package com.valravel.webpin.crypto;

import java.util.Arrays;

/**
 * Helpers that clear, copy and fill byte arrays.
 */
public class ArrayUtil {
	public static int opCount = 0;

	public static void clear(byte[] array) {
		Arrays.fill(array, (byte) 0);
	}

	public static void copy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	// copies as many bytes as the shorter array holds
	public static void copy(byte[] src, byte[] dst) {
		copy(src, 0, dst, 0, Math.min(src.length, dst.length));
	}

	public static void fill(byte[] array, byte value) {
		Arrays.fill(array, value);
	}

	public static void fill(byte[] array, int off, byte value, int len) {
		Arrays.fill(array, off, off + len, value);
	}

	// pads len bytes from off with zeroes
	public static void pad(byte[] array, int off, int len) {
		fill(array, off, (byte) 0, len);
	}
}
