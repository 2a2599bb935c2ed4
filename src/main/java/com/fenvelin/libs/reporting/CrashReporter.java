package com.fenvelin.libs.reporting;

/**
 * The CrashReporter class allows logging crashes manually. You can for example
 * log a (non-critical for your app) Exception through the configured handler.
 */
public class CrashReporter {

	/**
	 * Lazily created singleton, with the same locking pattern as AnalyticsReporter.
	 */
	private static CrashReporter sInstance;
	public static synchronized CrashReporter instance() {
		if (sInstance == null) sInstance = new CrashReporter();
		return sInstance;
	}
	
	/**
	 * Without a handler, all calls are no-ops, including throwException, which then throws
	 * nothing.
	 */
	CrashReporterHandler mHandler;
	private CrashReporter() {
		
	}
	
	/**
	 * Set a custom handler for crash reporting. <br>
	 * Be sure to call this method before trying to send information.
	 * @param handler The custom class that will handle reporting of the crashes.
	 */
	public void setHandler(CrashReporterHandler handler) {
		// Replaces any previous handler; passing null turns reporting off.
		mHandler = handler;
	}
	
	/**
	 * Set the user identifier.
	 * @param identifier A unique string to identify a user.
	 */
	public void setUserIdentifier(String identifier) {
		if (mHandler == null) return;
		mHandler.setUserIdentifier(identifier);
	}
	
	/**
	 * Log an exception without throwing it.
	 * @param e The error that caused a crash.
	 */
	public void logException(Exception e) {
		if (mHandler == null) return;
		mHandler.logException(e);
	}
	
	/**
	 * Log an exception and let the handler throw it.
	 * @param e The error that caused a crash.
	 */
	public void throwException(Exception e) {
		if (mHandler == null) return;
		mHandler.throwException(e);
	}
}
