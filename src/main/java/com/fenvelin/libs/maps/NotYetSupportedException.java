/*
 * Unchecked, so methods need no throws clause for it; the no-argument constructor uses the fixed
 * message "Not yet supported".
 */
package com.fenvelin.libs.maps;

/**
 * Thrown when a map driver or data source is asked for something it does not support yet.
 */
public class NotYetSupportedException extends RuntimeException {

	public NotYetSupportedException() {
		super("Not yet supported");
	}

	public NotYetSupportedException(String message) {
		super(message);
	}
}
