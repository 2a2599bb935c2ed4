/*
 * Callback that receives a GPSLocation through onLocationUpdate.
 */
package com.fenvelin.libs.tracking;

public interface GPSLocationProviderListener {
    void onLocationUpdate( GPSLocation location );
}
