package com.fenvelin.libs.reporting;

/**
 * Backs CrashReporter; setValue is part of the contract but CrashReporter never forwards calls to
 * it.
 */
public interface  CrashReporterHandler {
	
	/**
	 * Set the user identifier.
	 * @param identifier A unique string to identify a user.
	 */
	void setUserIdentifier(String identifier);
	
	/**
	 * Custom keys and values to set for crash tracking software.
	 * @param key String key for user info
	 * @param value The value to store for this key
	 */
	void setValue(String key, Object value);
	
	/**
	 * Log an exception without throwing it.
	 * @param e The error that caused a crash.
	 */
	void logException(Exception e);
	
	/**
	 * Log an exception and throw it.
	 * @param e The error that caused a crash.
	 */
	void throwException(Exception e);
	
}
