/*
 * Checked, so callers must catch or declare it; each constructor passes its message and cause
 * unchanged to Exception.
 */
package com.fenvelin.libs.maps;

/**
 * Checked exception for decoding failures.
 */
public class DecodingException extends Exception {

	public DecodingException() {
		super();
	}

	public DecodingException(String message) {
		super(message);
	}

	public DecodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
