/*
 * Unchecked API failure holding only a message and an optional cause, with no error code or key.
 */
package com.fenvelin.libs.sityapi;

public class SityAPIRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -5448500956088333658L;

	public SityAPIRuntimeException(String message) {
		super(message);
	}

	public SityAPIRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
