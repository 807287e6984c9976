package com.valravel.webpin.crypto;

/**
 * Shared setting read by PinCipher.encryptData; 0 takes the ordinary path.
 */
public class Settings {
	public static int flag = 0;
}
