package com.fenvelin.libs.merging;

/**
 * Checked exception that only passes a message to Exception.
 */
public class NotMergeableException extends Exception {

	public NotMergeableException(String message){
		super(message);
	}
}
