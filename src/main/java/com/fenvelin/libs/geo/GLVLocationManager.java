package com.fenvelin.libs.geo;

import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvelin.libs.filters.EventFilter;

/**
 * Shared contract for location sources: listeners, counted start/stop, provider status and the
 * latest fix.
 */
public interface GLVLocationManager {
    /**
     * Default request interval; the fastest interval is half of it, allowing fixes twice as often.
     */
    public static final int DEFAULT_LOCATION_UPDATE_INTERVAL_MS = 1000;
    public static final int DEFAULT_LOCATION_UPDATE_INTERVAL_FASTEST_MS = 500;

    /*
     * General functionality
     */

    void addListener(GLVLocationManagerListener listener);

    /**
     * The filter decides per listener which locations get delivered.
     */
    void addListener(GLVLocationManagerListener listener, EventFilter<Location> filter);

    void removeListener(GLVLocationManagerListener listener);

    void startIfNeeded();

    /**
     * Start the listening if needed.
     *
     * @param caller
     */
    void startIfNeeded(AppCompatActivity caller);

    void startIfNeeded(Fragment caller);

    void stopIfNeeded();

    /**
     * Force stop : ignore the counter and stop the flow
     */
    void forceStop();

    boolean isStarted();


    void setGeoidUserOffset(double geoidUserOffsetInMeters);

    /**
     * Values feed the next location request built on start or status refresh.
     */
    void configureLocationUpdateSettings(long locationUpdateIntervalMs, long locationUpdateIntervalFastestMs, boolean turnOnBatteryOptimization);


    /*
    *******************************************************************************************
    * Provider status and input
    ******************************************************************************************
    */
    /**
     * This function returns true if a location can be provided
     */
    boolean isProviderAvailable();

    GLVLocationProviderStatus getProviderAvailability();


    /**
     * Allows to simply get the GPS provider status.
     */
    GLVLocationProviderStatus getGPSProviderStatus();


    /**
     * Force a refresh of the status of the provider.
     */
    void forceUpdateStatus();


    boolean isNetworkProviderEnabled();
    void setNetworkProviderEnabled(boolean isUsed);






    /*************************************************************************
     *
     * Location things
     *
     *************************************************************************/

    /**
     * Return the android location object.
     */
    Location getLocation();


    /**
     * Get accurate location - last accurate or current if accurate too.
     *
     * @return an ADT location if it is there.
     */
    Location getLastAccurateLocation();


    /**
     * Returns the last location delivered by the location manager, valid or not.
     */
    Location getLastLocation();

    /**
     * This tells us if a position is valid.
     */
    boolean isLocationValid();

    /**
     * Return true if we have a valid last location.
     */
    boolean isLastLocationValid();

    /**
     * Checks if the last accurate location is valid...
     */
    boolean isLastAccurateLocationValid();

    /**
     * Separate from validity: a fix can be valid but not accurate.
     */
    boolean isLocationAccurate();

    /**
     * Gets current altitude.
     */
    double getAltitude();

    /**
     * Gets latitude.
     */
    double getLatitude();

    /**
     * Gets longitude.
     */
    double getLongitude();

    /**
     * Returns the speed in m/s.
     */
    double getSpeed();

    double getAverageSpeed();

    /**
     *
     * @return speed, in KM/H
     */
    double getSpeedKmh();



    /*************** Last location ***************/

    /**
     * Return last latitude.
     */
    double getLastLatitude();


    /**
     * Return last longitude.
     */
    double getLastLongitude();

    /**
     * Return last orientation.
     */
    double getLastOrientation();


    double getOrientation();

    /**
     * return last PRECISION
     */
    double getAccuracy();

    /**
     * return last PRECISION
     */
    double getLastAccuracy();


}
