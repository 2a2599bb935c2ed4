package com.fenvelin.libs.sityapi;

public class SityAPIException extends Exception {

	/**
	 * The error code.
	 */
	private int mErrorCode = 0; // 0 => default error code
	
	/**
	 * The error string.
	 * Used by developers to write the localisation file.
	 */
	private String mErrorKey = "error_unknown"; // default error string
	
	
	private static final long serialVersionUID = -5448500956088325658L;

	public int getErrorCode(){
		return mErrorCode;
	}
	
	public String getErrorLocaleKey() {
		return mErrorKey;
	}
	
	
	
	public SityAPIException(int errorCode, String errorKey, String message, Throwable cause) {
		super(message, cause);
		
		mErrorCode = errorCode;
		// A null key keeps the default "error_unknown" instead of clearing it.
		if (errorKey != null) {
			mErrorKey = errorKey;
		}
	}

	/**
	 * This constructor keeps the default error key.
	 */
	public SityAPIException(int errorCode, String message) {
		super(message);
		
		mErrorCode = errorCode;
	}
	public SityAPIException(int errorCode, String errorKey, String message) {
		super(message);
		
		mErrorCode = errorCode;
		if (errorKey != null) {
			mErrorKey = errorKey;
		}
	}
	
	public SityAPIException(String message) {
		super(message);
		
		// just keep zero
	}
	
	public SityAPIException(String message, Throwable cause) {
		super(message, cause);
		
		// just keep zero
	}

}
