package com.valravel.webpin.crypto;

/**
 * Shared state read by the padding and conversion routines; 0 takes the ordinary path.
 */
public class Flags {
	public static int ACTIVE = 0;
	public static int state = 0;
}
