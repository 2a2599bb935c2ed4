/*
 * Adapts a GLVLocationManager to the GPSLocationProvider interface. The scalar getters and status
 * checks pass straight through to the manager. The location getters and listener callbacks copy
 * each platform Location into a GPSLocation. Each caller listener is wrapped in a manager listener
 * that runs the optional LocationFilter before forwarding. A map from caller listener to wrapper
 * lets removeListener unregister the same wrapper that addListener registered.
 */
package com.belveria.location;

import android.location.Location;

import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.geo.GLVLocationManagerListener;
import com.fenvelin.libs.geo.LocationFilter;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProvider;
import com.fenvelin.libs.tracking.GPSLocationProviderListener;
import com.fenvelin.libs.util.GLog;

import java.util.HashMap;

public class AndroidLocationProvider implements GPSLocationProvider {
    private GLVLocationManager mManager;
    /**
     * Keys are caller listeners and values are the wrappers registered with the manager; adding
     * the same caller listener again replaces its entry.
     */
    private HashMap<GPSLocationProviderListener, GLVLocationManagerListener> mListenersMap = new HashMap<>();
    /**
     * Optional; when null, every update is forwarded.
     */
    private LocationFilter mFilter;

    public AndroidLocationProvider(GLVLocationManager manager, LocationFilter filter) {
        mManager = manager;
        mFilter = filter;
    }
    public GLVLocationManager getManager() {
        return mManager;
    }
    @Override
    public double getLatitude() {
        return mManager.getLatitude();
    }

    @Override
    public double getLongitude() {
        return mManager.getLongitude();
    }

    @Override
    public double getAccuracy() {
        return mManager.getAccuracy();
    }

    @Override
    public double getSpeed() {
        return mManager.getSpeed();
    }

    @Override
    public double getSpeedKmh() {
        return mManager.getSpeedKmh();
    }

    @Override
    public double getAltitude() {
        return mManager.getAltitude();
    }

    @Override
    public double getOrientation() {
        return mManager.getOrientation();
    }

    @Override
    public double getLastLatitude() {
        return mManager.getLastLatitude();
    }

    @Override
    public double getLastLongitude() {
        return mManager.getLastLongitude();
    }

    @Override
    public double getLastAccuracy() {
        return mManager.getLastAccuracy();
    }

    @Override
    public boolean isStarted() {
        return mManager.isStarted();
    }

    @Override
    public boolean isLocationValid() {
        return mManager.isLocationValid();
    }

    @Override
    public boolean isLastLocationValid() {
        return mManager.isLastLocationValid();
    }

    @Override
    public boolean isLastAccurateLocationValid() {
        return mManager.isLastAccurateLocationValid();
    }

    @Override
    public boolean isLocationAvailable() {
        // Reports the manager's provider availability, which is a different question from whether
        // a fix is currently valid.
        return mManager.isProviderAvailable();
    }

    @Override
    public GPSLocation getLocation() {
        Location loc = mManager.getLocation();
        // Null from the manager is returned as null rather than as an empty GPSLocation.
        if (loc == null) return null;
        // The float accuracy is truncated to int and used for both horizontal and vertical
        // accuracy, e.g. 12.8 m becomes 12 for each.
        return new GPSLocation.Builder(loc.getLatitude(),loc.getLongitude())
            .setSpeed(loc.getSpeed())
            .setAltitude(loc.getAltitude())
            .setAccuracyH((int) loc.getAccuracy())
            .setAccuracyV((int) loc.getAccuracy())
            .setBearing(loc.getBearing())
            .setTime(loc.getTime())
            .setProvider(loc.getProvider())
            .build();
    }

    @Override
    public GPSLocation getLastLocation() {
        Location loc = mManager.getLastLocation();
        // Same field-by-field copy as getLocation, applied to the manager's last location; null
        // passes through.
        if (loc == null) return null;
        return new GPSLocation.Builder(loc.getLatitude(),loc.getLongitude())
            .setLocation(loc.getLatitude(),loc.getLongitude())
            .setSpeed(loc.getSpeed())
            .setAltitude(loc.getAltitude())
            .setAccuracyH((int) loc.getAccuracy())
            .setAccuracyV((int) loc.getAccuracy())
            .setBearing(loc.getBearing())
            .setTime(loc.getTime())
            .setProvider(loc.getProvider())
            .build();
    }

    @Override
    public GPSLocation getLastAccurateLocation() {
        Location loc = mManager.getLastAccurateLocation();
        // Same copy again for the last accurate location; null passes through.
        if (loc == null) return null;
        return new GPSLocation.Builder(loc.getLatitude(),loc.getLongitude())
            .setSpeed(loc.getSpeed())
            .setAltitude(loc.getAltitude())
            .setAccuracyH((int) loc.getAccuracy())
            .setAccuracyV((int) loc.getAccuracy())
            .setBearing(loc.getBearing())
            .setTime(loc.getTime())
            .setProvider(loc.getProvider())
            .build();
    }

    @Override
    public long getRuntime() {
        // Wall-clock milliseconds since the epoch, read fresh on each call, not a duration since
        // tracking started.
        return System.currentTimeMillis();
    }

    @Override
    public void addListener(GPSLocationProviderListener listener) {
        // The wrapper captures the caller listener, so each addListener call creates a distinct
        // manager registration.
        GLVLocationManagerListener localListener = new GLVLocationManagerListener() {
            @Override
            public void onProviderDisabled(String provider,Object reason) {

            }

            @Override
            public void onLocationUpdate(Location location) {
                GLog.v(this,"onLocationUpdate : "+location.toString());
                // A filter returning true drops the update, and with no filter every update
                // passes; e.g. filter.filter(loc) == false forwards loc.
                if (mFilter != null ? !mFilter.filter(location) : true) {
                    GPSLocation loc = new GPSLocation.Builder(location.getLatitude(),location.getLongitude())
                        .setSpeed(location.getSpeed())
                        .setAltitude(location.getAltitude())
                        .setAccuracyH((int) location.getAccuracy())
                        .setAccuracyV((int) location.getAccuracy())
                        .setBearing(location.getBearing())
                        .setTime(location.getTime())
                        .setProvider(location.getProvider())
                        .build();
                    // Delivered synchronously on whatever thread the manager uses to call
                    // onLocationUpdate.
                    listener.onLocationUpdate(loc);
                }
            }
        };
        // Stored before registering, so removeListener can find the wrapper as soon as updates
        // begin.
        mListenersMap.put(listener,localListener);
        mManager.addListener(localListener);
    }

    @Override
    public void removeListener(GPSLocationProviderListener listener) {
        // The manager only knows the wrapper built in addListener, so the caller's listener is
        // first translated through the map.
        GLVLocationManagerListener androidListener = mListenersMap.get(listener);
        mManager.removeListener(androidListener);
        mListenersMap.remove(listener);
    }
    public boolean hasListeners() {
        GLog.i("RecordManager","Size of listeners:"+mListenersMap.size());
        // True while at least one caller listener is registered; the current count is logged on
        // every call.
        return !mListenersMap.isEmpty();
    }
}
