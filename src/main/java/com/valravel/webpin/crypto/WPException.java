package com.valravel.webpin.crypto;

/**
 * The exception of every public call: the code tells the errors apart.
 */
public class WPException extends Exception {

	private final int code;

	public WPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
