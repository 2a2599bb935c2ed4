/*
 * Event type names shared with the watch side; KEEP_ALIVE is what the Garmin transmitter sends
 * when idle.
 */
package com.fenvelin.libs.wearable;

public class WearEvent {

    public static final String SMARTPHONE_APP_AVAILABILITY_REQUEST = "SMARTPHONE_APP_AVAILABILITY_REQUEST";
    public static final String SMARTPHONE_APP_AVAILABILITY_RESPONSE = "SMARTPHONE_APP_AVAILABILITY_RESPONSE";
    public static final String KEEP_ALIVE = "KEEP_ALIVE";

}
