package com.fenvelin.libs.sityapi;

/**
 * this exception signals that an error condition encountered was not managed by the system
 */
public class SityAPINotManagedException extends SityAPIException {

	public SityAPINotManagedException(String message) {
		super(10000, "error_unknown", message);
	}

	public SityAPINotManagedException(Throwable cause) {
		// cause must not be null, because its message is read.
		super(10000, "error_unknown", cause.getMessage(), cause);
	}

	public SityAPINotManagedException(String message, Throwable cause) {
		// Unlike the other constructors, this one uses the key "error_security".
		super(10000, "error_security", message, cause);
	}

}
