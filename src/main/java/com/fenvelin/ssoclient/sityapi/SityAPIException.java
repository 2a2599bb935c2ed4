/*
 * Deprecated subtype of SSOAPIException whose constructors each pass their arguments unchanged to
 * the matching superclass constructor, adding no fields or behavior, so catch blocks for
 * SSOAPIException also catch it.
 */
package com.fenvelin.ssoclient.sityapi;

import com.fenvelin.ssoclient.ssoapi.SSOAPIException;

@Deprecated
public class SityAPIException extends SSOAPIException {

	public SityAPIException(String message) {
		super(message);
	}

	public SityAPIException(int pErrorCode, String message) {
		super(pErrorCode, message);
	}

	public SityAPIException(int pErrorCode, String pMessageKey, String pDefaultVal) {
		super(pErrorCode, pMessageKey, pDefaultVal);
	}

	public SityAPIException(int pErrorCode, String pMessageKey, String pDefaultVal, Throwable cause) {
		super(pErrorCode, pMessageKey, pDefaultVal, cause);
	}

	public SityAPIException(String message, Throwable cause) {
		super(message, cause);
	}

}
