/*
 * Checked exception for storage setup failures, such as finding no storage directory or no mounted
 * external storage.
 */
package com.fenvelin.libs.storage;

public class GLVStorageException
extends Exception {

	private static final long serialVersionUID = -5448500956088325611L;

	public GLVStorageException(String detailMessage) {
		super(detailMessage);
	}

	public GLVStorageException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
