package com.fenvelin.libs.sityapi;

/**
 * Wraps the last exception raised once the retries of a request are exhausted.
 */
public class TTLSityAPIException extends SityAPIException {
	

	/**
	 * Copies the code, key and message of the cause, so it reports the same error while also
	 * showing that the retries were used up.
	 */
	public TTLSityAPIException(SityAPIException cause) {
		super(cause.getErrorCode(), cause.getErrorLocaleKey(), cause.getMessage(), cause);
	}

	
}
