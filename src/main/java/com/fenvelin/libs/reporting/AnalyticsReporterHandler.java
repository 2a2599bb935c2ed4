package com.fenvelin.libs.reporting;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the calls forwarded by AnalyticsReporter, and only those made after it was installed
 * with setHandler; it is never called with a null handler in between. An implementation decides
 * which analytics tools get the events.
 */
public interface  AnalyticsReporterHandler {

	/**
	 * Send an event trace
	 * @param name The name of the event to trace
	 */
	void trackEvent(String name);
	
	/**
	 * Send an event trace, additionally with one property to track.
	 * @param name Name of the event to track
	 * @param property1 The key associated with this property
	 * @param value1 The object of the value 
	 */
	void trackEvent(String name, String property1, Object value1);

	/**
	 * Send an event trace, additionally with several properties to track.
	 * @param name Name of the event to track
	 * @param properties Properties to add to the track event, with a key String and an Object value.
	 */
	void trackEvent(String name, HashMap<String, Object> properties);
	
	/**
	 * Report a purchase event to the active analytics tool(s).
	 * @param productId The id of the purchased product
	 * @param price The price of the purchase
	 */
	void trackPurchaseEvent(String productId, String price);
	
	/**
	 * Report an event with a screen.
	 * @param activity Current active activity.
	 */
	void trackScreen(Activity activity);

	/**
	 * Track a user based on its attributes.
	 * @param attributes User's attributes.
	 */
	void trackUser(Map<String, String> attributes);

	
}
