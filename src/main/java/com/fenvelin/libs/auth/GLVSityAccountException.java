/*
 * Checked exception for failures in reading accounts of the configured type, keeping the
 * underlying cause.
 */
package com.fenvelin.libs.auth;

public class GLVSityAccountException extends Exception {
	public GLVSityAccountException(String message, Throwable t) {
		super(message, t);
	}
	
	public GLVSityAccountException(String message) {
		super(message);
	}
	
	private static final long serialVersionUID = -5448500956088325659L;

}
