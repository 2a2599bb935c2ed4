/*
 * A checked exception with no state beyond an optional message and cause.
 */
package com.fenvelin.libs.maps;

public class EncodingException extends Exception {

	public EncodingException() {
		super();
	}

	public EncodingException(String message) {
		super(message);
	}

	public EncodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
