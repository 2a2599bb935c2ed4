package com.fenvelin.libs.reporting;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * The AnalyticsReporter class allows sending analytics events to the 
 * analytics tools used by the application.
 */
public class AnalyticsReporter {

	/**
	 * Lazily created singleton; synchronizing instance() ensures only one instance is ever
	 * created.
	 */
	private static AnalyticsReporter sInstance;
	public static synchronized AnalyticsReporter instance() {
		if (sInstance == null) sInstance = new AnalyticsReporter();
		return sInstance;
	}
	
	/**
	 * Package-private and unset by default; every track call is silently dropped until setHandler
	 * is given a non-null handler.
	 */
	AnalyticsReporterHandler mHandler;
	private AnalyticsReporter() {
		
	}
	
	/**
	 * Set a custom handler for analytics. <br>
	 * Be sure to call this method before trying to send information.
	 * @param handler The custom class that will handle reporting of Analytics related information.
	 */
	public void setHandler(AnalyticsReporterHandler handler) {
		// Not synchronized, so a handler set on one thread may not be seen at once by another
		// thread.
		mHandler = handler;
	}
	
	/**
	 * Send an event trace
	 * @param name The name of the event to trace
	 */
	public void trackEvent(String name) {
		if (mHandler == null) return;
		mHandler.trackEvent(name);
	}
	
	/**
	 * Send an event trace, additionally with one property to track.
	 * @param name Name of the event to track
	 * @param property1 The key associated with this property
	 * @param value1 The object of the value 
	 */
	public void trackEvent(String name, String property1, Object value1) {
		if (mHandler == null) return;
		mHandler.trackEvent(name, property1, value1);
	}

	/**
	 * Send an event trace, additionally with several properties to track.
	 * @param name Name of the event to track
	 * @param properties Properties to add to the track event, with a key String and an Object value.
	 */
	public void trackEvent(String name, HashMap<String, Object> properties) {
		if (mHandler == null) return;
		mHandler.trackEvent(name, properties);
	}
	
	/**
	 * Report a purchase event to the active analytics tool(s).
	 * @param productId The id of the purchased product
	 * @param price The price of the purchase
	 */
	public void trackPurchaseEvent(String productId, String price) {
		if (mHandler == null) return;
		mHandler.trackPurchaseEvent(productId, price);
	}
	
	/**
	 * Report an event with a screen.
	 * @param activity Current active activity.
	 */
	public void trackScreen(Activity activity) {
		if (mHandler == null) return;
		mHandler.trackScreen(activity);
	}
	
	/**
	 * Track a user based on its attributes.
	 * @param attributes User's attributes.
	 */
	public void trackUser(Map<String,String> attributes) {
		if (mHandler == null) return;
		mHandler.trackUser(attributes);
	}

}
