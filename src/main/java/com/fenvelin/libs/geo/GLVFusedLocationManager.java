/*
 * Wraps the Google Play services fused location client as a process-wide singleton built on the
 * inherited basic location manager. start() calls startFusedProvider, which checks permissions,
 * runs a settings check and requests updates on the main looper, forwarding the first location of
 * each result to the inherited onLocationChanged. A passing settings check marks both provider
 * statuses enabled, while settings or request failures mark them disabled, invalidate the location
 * and warn listeners with a toast. The started flag is set asynchronously once the update request
 * succeeds, and stop() removes updates through the stored callback; shared state is guarded by the
 * instance monitor.
 */
package com.fenvelin.libs.geo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenvelin.libfusedlocation.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.filters.EventFilter;
import com.fenvelin.libs.permissions.GLVPermissionsManager;
import com.fenvelin.libs.util.GLog;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

import java.util.HashMap;
import java.util.Map;

public class GLVFusedLocationManager extends GLVBasicLocationManager implements GLVLocationManager, LocationListener {


    public static final String LOCATION_PROVIDER_NAME = "fused";

    /**
     * Resolvable exception from the last failed settings check; set only for
     * ResolvableApiException, cleared by a passing check or a non-resolvable failure, and handed
     * to listeners when onProviderDisabled runs.
     */
    private Exception mResolutionRequired = null;
    private FusedLocationProviderClient mFusedClient;
    private SettingsClient mSettingsClient;
    /**
     * Callback of the current update request; its identity tells a late success which request it
     * belongs to, and stop() removes updates through it before nulling it.
     */
    private LocationCallback mLocationCallback;
    private static GLVFusedLocationManager __instance;

    /**
     * Lazily creates the single instance; the class-level lock keeps two threads from building two
     * fused clients.
     */
    public static synchronized GLVFusedLocationManager instance() {
        if (__instance == null) {
            __instance = new GLVFusedLocationManager();
        }
        return __instance;
    }
    private GLVFusedLocationManager() {
        super();
        GLog.i("fusedlocation", "Creating fused location manager");
        // Both clients are built from the application context, so the singleton holds no activity.
        mFusedClient = LocationServices.getFusedLocationProviderClient(App.getApplication());
        mSettingsClient = LocationServices.getSettingsClient(App.getApplication());
    }

    @Override
    public synchronized GLVLocationProviderStatus getGPSProviderStatus() {
        //Allways return NO_PERMISSION if one of the 2 permissions is not ok
        int coar_loc_perm = ActivityCompat.checkSelfPermission(App.getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION);
        int fine_loc_perm = ActivityCompat.checkSelfPermission(App.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (coar_loc_perm == PackageManager.PERMISSION_DENIED || fine_loc_perm == PackageManager.PERMISSION_DENIED) {
            return GLVLocationProviderStatus.NO_PERMISSION;
        }
        // Otherwise returns whatever the settings callbacks, stop() or the no-permission branch
        // last stored.
        return gpsProviderStatus;
    }


    @Override
    synchronized protected void start() {
        GLog.i("fusedlocation", "Starting");
        if ( !isStarted() ) {
            GLog.i("fusedlocation", "Really starting");
            try {
                GLog.i("fusedlocation", "Connecting Google API client");
                startFusedProvider();
            }catch (Exception e){
                GLog.e("fusedlocation", "Error connecting Google API client", e);
                e.printStackTrace();
            }
            // Start times are recorded even when startFusedProvider throws, since the catch above
            // swallows the error.
            mStartTimeUTC = System.currentTimeMillis();
            mStartElapsedTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    synchronized protected void stop() {
        GLog.i("fusedlocation", "Stopping");
        // Updates stay registered when a failed settings check clears the started flag, so they
        // are removed whenever a callback was requested.
        if(isStarted() || mLocationCallback != null) {
            GLog.i("fusedlocation", "Really stopping");
            stopFusedProvider();
            mLocationCallback = null;
            invalidateLocation();
            gpsProviderStatus = GLVLocationProviderStatus.UNKNOWN;
            networkProviderStatus = GLVLocationProviderStatus.UNKNOWN;
            setStarted(false);
        }
    }

    private synchronized void startFusedProvider() {
        /* Called during start():
         * 1) Verify permissions.
         * 2) Check the location settings; failures mark the provider as disabled.
         * 3) Request location updates; the started flag is set once the request succeeds.
         */

        GLog.i("fusedlocation", "Location API connected");
        // Either permission is enough to request updates here, whereas getGPSProviderStatus
        // reports NO_PERMISSION unless both are granted.
        if(GLVPermissionsManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || GLVPermissionsManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    LocationRequest request = buildLocationRequest();
                    LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                            .addLocationRequest(request)
                            .build();
                    // The same settings request is checked twice: forceUpdateStatus handles only
                    // the success path (enabling the provider) and the check below handles only
                    // failure.
                    forceUpdateStatus(settingsRequest);
            mSettingsClient.checkLocationSettings(settingsRequest)
                    .addOnFailureListener(e -> {
                        GLog.i("fusedlocation","location settings state - resolution required");
                        //Check if settings can be resolved and fix-able
                        if (e instanceof ResolvableApiException) {
                            // Save the ResolvableApiException for later use in case of starting or resuming activity
                            mResolutionRequired = e;
                            // The gps status then carries this exception as its data, so a caller
                            // can fetch it with getData() to start the resolution.
                            setProviderDisabled(e);
                        }
                        // Check for errors that prevent settings to be changed by any means
                        else if(e instanceof ApiException) {
                            ApiException apiException = (ApiException)e;
                            //If location provider is disabled but we have network and gps enabled
                            //consider it as a valid provider status or it can create endless loop
                            if((apiException.getStatusCode() == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE
                                || apiException.getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR)
                                && isLocationSettingsEnabled()) {
                                //Dont handle the exception
                            }else {
                                GLog.i("fusedlocation","location settings state - settings change unavailable");
                                mResolutionRequired = null;
                                setProviderDisabled();
                            }
                        } else {
                            GLog.i("fusedlocation","location settings state - settings change unavailable");
                            mResolutionRequired =null;
                            setProviderDisabled();
                        }
                    });

            // A result may hold several locations; only index 0 is forwarded, and an empty result
            // is dropped.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (!locationResult.getLocations().isEmpty())
                        onLocationChanged(locationResult.getLocations().get(0));
                }
            };
            // Captured so the success listener can compare it with the current field. Trace: start
            // requests with callback A, stop() nulls the field before the success arrives, A no
            // longer matches, so the flag stays false after stopping.
            final LocationCallback requestedCallback = mLocationCallback;
            mFusedClient.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper())
                .addOnSuccessListener(aVoid -> {
                    GLog.i("fusedlocation","Successfully requested location updates");
                    //once satrted, update started flag
                    synchronized (GLVFusedLocationManager.this) {
                        if (mLocationCallback == requestedCallback) {
                            setStarted(true);
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    // A failed update request blanks the last provider and goes through
                    // onProviderDisabled, which warns with mResolutionRequired, possibly still
                    // holding a resolvable exception from an earlier settings check.
                    lastprovider = "";
                    onProviderDisabled(LOCATION_PROVIDER_NAME);
                });
        } else {
            GLog.i("fusedlocation", "Failed in requesting location updates, permissions not allowed");
            lastprovider = "";
            // Without any location permission both statuses become NO_PERMISSION and the
            // SecurityException makes warnProviderDisabled show the missing-permission toast; no
            // update request or callback is created.
            gpsProviderStatus = GLVLocationProviderStatus.NO_PERMISSION;
            networkProviderStatus = GLVLocationProviderStatus.NO_PERMISSION;
            warnProviderDisabled(new SecurityException());
        }
    }

    private LocationRequest buildLocationRequest() {
        //Choose priority high accuracy or balanced according to app settings
        int priority = locationUpdateBatteryOptimized ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_HIGH_ACCURACY;

        //Configure location settings
        LocationRequest locationRequest = new LocationRequest.Builder(locationUpdateIntervalMs)
                .setPriority(priority)
                .setMinUpdateIntervalMillis(locationUpdateIntervalFastestMs)
                .build();

        return locationRequest;
    }

    /**
     * Queries the system location manager directly; true when either the GPS or network provider
     * is on, and used only to decide whether to ignore a non-resolvable settings failure.
     */
    private boolean isLocationSettingsEnabled() {
        LocationManager lm = (LocationManager) App.getApplication().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProviderEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsProviderEnabled || networkProviderEnabled;
    }

    private synchronized void stopFusedProvider() {
        // Uses the stored callback, so stop() must call this before clearing mLocationCallback.
        mFusedClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public synchronized void onProviderEnabled(String provider) {
        // The provider argument is ignored; both statuses are set together.
        gpsProviderStatus = GLVLocationProviderStatus.ENABLED;
        networkProviderStatus = GLVLocationProviderStatus.ENABLED;
    }

    @Override
    public synchronized void onProviderDisabled(String provider){
        // The location is invalidated and statuses set before listeners are warned, so a listener
        // that queries the manager sees the disabled state.
        invalidateLocation();
        gpsProviderStatus = GLVLocationProviderStatus.DISABLED;
        networkProviderStatus = GLVLocationProviderStatus.DISABLED;
        warnProviderDisabled(mResolutionRequired);
    }

    @Override
    public synchronized void forceUpdateStatus() {
        LocationRequest request = buildLocationRequest();
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .build();
        forceUpdateStatus(settingsRequest);
    }

    private synchronized void forceUpdateStatus(LocationSettingsRequest settingsRequest) {
        mSettingsClient.checkLocationSettings(settingsRequest).addOnSuccessListener(locationSettingsResponse -> {
            // Clearing the stored exception first keeps a later warning from carrying a stale
            // resolution.
            mResolutionRequired = null;
            onProviderEnabled(LOCATION_PROVIDER_NAME);
        });
    }

    @Override
    public boolean isProviderAvailable() {
        // Reference comparison with the shared ENABLED constant, which onProviderEnabled assigns;
        // resolution-required, no-permission and unknown states all give false, and the network
        // status is not consulted.
        return gpsProviderStatus==GLVLocationProviderStatus.ENABLED;
    }

    /**
     * Sends an alert to the users that something is wrong, or that they can turn on the gps
     */
    private synchronized void warnProviderDisabled() {
        warnProviderDisabled(null);
    }

    /**
     * Sends an alert to the users that something is wrong, or that they can turn on the gps
     */
    private synchronized void warnProviderDisabled(Exception e) {
        GLog.i("fusedlocation", "provider disabled - warning listener");
        // Iterates a copy of the listener map so a listener that adds or removes itself during the
        // callback does not disturb the loop; the filters are not applied to this event.
        for (Map.Entry<GLVLocationManagerListener, EventFilter<Location>> listenerWithFilter : new HashMap<GLVLocationManagerListener, EventFilter<Location>>(listeners).entrySet()) {
            listenerWithFilter.getKey().onProviderDisabled(LOCATION_PROVIDER_NAME, e);
        }
        // Toast choice follows the exception: null gives the unavailable message,
        // SecurityException the missing-permission one, and anything else, such as a resolvable
        // settings failure, the resolution-required one.
        if(e==null)
            Toast.makeText(App.getApplication(), R.string.message_location_provider_unavailable, Toast.LENGTH_LONG).show();
        else if(e instanceof SecurityException)
            Toast.makeText(App.getApplication(), R.string.message_location_provider_missing_permission, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(App.getApplication(), R.string.message_location_provider_unavailable_resolution_required, Toast.LENGTH_LONG).show();
    }

    private synchronized void setProviderDisabled() {
        setProviderDisabled(null);
    }

    private synchronized void setProviderDisabled(Exception e) {
        GLog.i("fusedlocation", "provider set as disabled");
        // Clears the started flag even though updates may still be registered; stop() therefore
        // also checks mLocationCallback.
        setStarted(false);
        lastprovider = "";
        // With an exception only the gps status carries it as resolution-required; the network
        // status becomes plain DISABLED either way.
        if(e!=null) {
            gpsProviderStatus = new GLVLocationProviderStatus(GLVLocationProviderStatus.PROVIDER_STATUS_DISABLED_RESOLUTION_REQUIRED, e);
            networkProviderStatus  =GLVLocationProviderStatus.DISABLED;
        }else {
            gpsProviderStatus = GLVLocationProviderStatus.DISABLED;
            networkProviderStatus = GLVLocationProviderStatus.DISABLED;
        }
        invalidateLocation();
        warnProviderDisabled(e);
    }

}
