/*
 * Checked exception for SSO API failures that carries a numeric error code and a locale key beside
 * the message.
 */
package com.fenvelin.ssoclient.ssoapi;

public class SSOAPIException extends Exception {

	private static final long serialVersionUID = -5448500956088325658L;

	/**
	 * Set to 0 by the message-only constructors. This package also uses 1 for HTTP 502 and -1 for
	 * client-side failures, and createSSOToken checks for 2.
	 */
	private final int mErrorCode;
	/**
	 * Stays error_unknown when no key or a null key is given.
	 */
	private String mErrorKey = "error_unknown";
	
	
	public SSOAPIException(int errorCode, String detailMessage) {
		super(detailMessage);
		this.mErrorCode = errorCode;
	}
	public SSOAPIException(int errorCode, String errorKey, String detailMessage) {
		super(detailMessage);
		this.mErrorCode = errorCode;
		if(errorKey != null)
			this.mErrorKey = errorKey;
	}
	public SSOAPIException(int errorCode, String errorKey,String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.mErrorCode = errorCode;
		if(errorKey != null)
			this.mErrorKey = errorKey;
	}
	public SSOAPIException(String detailMessage) {
		super(detailMessage);
		this.mErrorCode = 0;
	}
	public SSOAPIException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.mErrorCode = 0;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getErrorLocaleKey() {
		return mErrorKey;
	}
	
	
}
