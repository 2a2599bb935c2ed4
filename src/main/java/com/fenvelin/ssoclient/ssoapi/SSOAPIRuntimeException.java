/*
 * Unchecked exception with a message and an optional cause, holding no error code or locale key,
 * unlike SSOAPIException.
 */
package com.fenvelin.ssoclient.ssoapi;

public class SSOAPIRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -5448500956088333658L;

	public SSOAPIRuntimeException(String message) {
		super(message);
	}
	
	public SSOAPIRuntimeException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
