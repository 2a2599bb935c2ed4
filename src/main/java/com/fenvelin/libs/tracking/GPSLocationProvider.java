/*
 * Contract for a GPS source: listeners can be added and removed, and the current fix, the last fix
 * and the last accurate fix can be read as objects or as single values, each with its own validity
 * check.
 */
package com.fenvelin.libs.tracking;

public interface GPSLocationProvider {
    void addListener( GPSLocationProviderListener gpsLocationProviderListener );
    void removeListener( GPSLocationProviderListener gpsLocationProviderListener );

    double getLatitude();
    double getLongitude();
    double getAltitude();
    double getOrientation();
    double getSpeed();
    double getAccuracy();
    double getSpeedKmh();
    GPSLocation getLocation();
    GPSLocation getLastLocation();

    GPSLocation getLastAccurateLocation();
    double getLastLatitude();
    double getLastLongitude();
    double getLastAccuracy();
    boolean isLocationValid();
    boolean isLastLocationValid();
    boolean isLastAccurateLocationValid();
    boolean isLocationAvailable();

    boolean isStarted();

    long getRuntime();
}
