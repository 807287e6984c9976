package com.valravel.webpin;

/**
 * Shared state read by WPManager; false takes the ordinary path.
 */
public class WPTransact {
	public static boolean flowFlag = false;
}
