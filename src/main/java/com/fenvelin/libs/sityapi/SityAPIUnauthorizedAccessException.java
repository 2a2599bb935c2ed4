/*
 * Authorization failure that GLVSityAPIExecutor catches in order to invalidate the token and
 * retry.
 */
package com.fenvelin.libs.sityapi;

public class SityAPIUnauthorizedAccessException extends SityAPIException {



	/**
	 * Message-only constructors default to code 2000 and key "error_security"; the others let the
	 * caller choose both.
	 */
	public SityAPIUnauthorizedAccessException(String message) {
		super(2000, "error_security", message);
	}
	
	public SityAPIUnauthorizedAccessException(String message, Throwable cause) {
		super(2000, "error_security", message, cause);
	}
	
	public SityAPIUnauthorizedAccessException(int errorCode, String errorKey, String message) {
		super(errorCode, errorKey, message);
	}
	
	public SityAPIUnauthorizedAccessException(int errorCode, String errorKey, String message, Throwable cause) {
		super(errorCode, errorKey, message, cause);
	}
	
}
