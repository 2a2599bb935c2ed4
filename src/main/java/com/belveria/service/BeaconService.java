/*
 * Runs a foreground service that keeps sending the device location to the server while the
 * "app.logic.isLive" preference is true. Sends happen on the main looper at the interval stored in
 * preferences, until the stored end time has passed. On creation the service either enters the
 * foreground with a placeholder notification and starts the beacon, or stops itself at once.
 * startBeacon and stopBeacon share the handler, the runnable and the shutdown date. stopBeacon
 * clears the live flag, releases the location manager and the notification, and tells the
 * ServiceRunner to stop. Each upload runs on its own thread and reports EVENT_BEACON_UPDATED to
 * listeners.
 */
package com.belveria.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.geo.AndroidLocationConverter;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.permissions.GLVPermissionsManager;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.sityapi.GLVSityAPIExecutor;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.PendingIntents;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.fenvelin.universal.R;
import com.belveria.location.LocationManagerFactory;
import com.belveria.ui.screens.MainActivity;
import com.belveria.utils.Notifier;

import java.util.Date;

/**
 * A service that runs if the App state is LIVE.
 *
 * While running, it periodically sends the current location to the server
 * and shows an ongoing notification.
 */
public class BeaconService extends BaseService {
    /**
     * Fallback period of 30,000 ms (30 s), used when nothing is stored under
     * "app.logic.beacon.frequency".
     */
    private static final long DEFAULT_UPDATE_INTERVAL = 30*1000l;

    /**
     * Reads the live flag that BeaconServiceController.start sets and stopBeacon clears; it is
     * false when the key was never written.
     */
    public static boolean shouldBeStartedInForeground() {
        return App.getPreferences().getBoolean("app.logic.isLive", false);
    }

    private boolean mAppDeepSleepingWarned = false;

    /* APIs */
    public static final int EVENT_BEACON_STARTED = 6000;
    public static final int EVENT_BEACON_STOPPED = 6001;
    /**
     * Fired after each successful upload with the send time as payload; the started and stopped
     * events carry null.
     */
    public static final int EVENT_BEACON_UPDATED = 6002;

    /**
     * Shared by the placeholder and the beacon notification, so the beacon one takes over the same
     * foreground slot and clearBeaconNotification cancels whichever is shown.
     */
    private static final int NOTIF_BEACON = 40;
    public static final int REQUEST_BUTTON_START = 50;
    public static final int REQUEST_BUTTON_PAUSE = 51;
    public static final int REQUEST_BUTTON_STOP = 52;

    public static final int REQUEST_BUTTON_CLEAR = 53;
    /**
     * Null until an upload succeeds; it is written from the upload thread and reset by
     * startBeacon.
     */
    private Date mLastUpdateSent;
    /**
     * Built from "app.logic.beacon.end". A missing key gives epoch 0, so the first tick finds it
     * in the past and stops the beacon.
     */
    private Date mShutdownDate;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, and
        // onServiceCreated then decides again from the live flag; the intent itself is not
        // inspected.
        return START_STICKY;
    }

    @Override
    public void onServiceCreated() {
        if (shouldBeStartedInForeground()) {
            Notification dummyNotification = buildDummyNotification();
            GLog.d("ServiceManagement", "startForeground on " + getClass().getName() + " called with a dummy notification!");
            try {
                // The permission check runs after startForeground, so a SecurityException from
                // either call reaches the same teardown path.
                startForeground(NOTIF_BEACON, dummyNotification);
                GLVPermissionsManager.throwIfMissingLocationPermissions(this);
            } catch (SecurityException e) {
                GLog.w("ServiceManagement", "stopping the service " + getClass().getName() + " immediatly.", e);
                stopBeacon();
                stopSelf();
                ServiceRunner.getRunner(BeaconService.class).stopService(); // Inform the ServiceRunner that the service must stop
                return;
            }
            // The live flag is set and no handler exists yet, so this normally starts the beacon.
            restartBeaconIfNeeded();
        } else {
            GLog.d("ServiceManagement", "stopping the service " + getClass().getName() + " immediately.");
            // When not live, the service stops without ever entering the foreground.
            stopSelf();
            ServiceRunner.getRunner(BeaconService.class).stopService(); // Inform the ServiceRunner that the service must stop
        }
    }

    @Override
    public void onServiceDestroyed() {

    }

    /** Builds a placeholder Notification that allows to run a foreground Service */
    private Notification buildDummyNotification(){
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        final String informationMessage = getString(R.string.msg_please_wait);
        builder.setContentTitle(informationMessage);
        builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_fiber_manual_record_white_24dp);
        builder.setContentText(informationMessage);
        /* WEARABLE */
        builder.setLocalOnly(true);
        builder.extend(new NotificationCompat.WearableExtender().setBridgeTag("localonly"));
        // Built through Notifier with the same "012_BEACON" key as the beacon notification.
        return Notifier.instance().buildNotification(builder, "012_BEACON");
    }

    protected void restartBeaconIfNeeded(){
        boolean isLive = App.getPreferences().getBoolean("app.logic.isLive",false);
        // A non-null handler means the beacon is running. Only "live but stopped" starts it and
        // only "not live but running" stops it; the other two combinations do nothing.
        if (isLive && updateLocationHandler == null){
            startBeacon();
        } else if (!isLive && updateLocationHandler != null){
            stopBeacon();
        }
    }

    public Date getLastUpdateSent() {
        return mLastUpdateSent;
    }
    public Date getShutdownDate() {
        return mShutdownDate;
    }

    private Handler updateLocationHandler;
    private Runnable updateLocationRunnable;
    public void startBeacon(){
        GLog.d(BeaconService.this, "Starting");
        mAppDeepSleepingWarned = false;


        // The default is true, so wakeUp is called unless the preference is explicitly false.
        if (App.getPreferences().getBoolean("app.debug.saveBattery",true)){
            wakeUp();
        }

        // Calls startForeground with the real notification, replacing the placeholder under
        // NOTIF_BEACON.
        buildBeaconNotification();
        final GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
        locationManager.startIfNeeded();

        // For example, a stored 60000 gives one tick every 60 s, while a missing key gives 30 s.
        final long updateInterval = App.getPreferences().getLong("app.logic.beacon.frequency", DEFAULT_UPDATE_INTERVAL);
        long shutdownDate = App.getPreferences().getLong("app.logic.beacon.end", 0);
        mShutdownDate = new Date(shutdownDate);

        // Ticks run on the main thread; the network call itself is moved to a worker thread in
        // sendLocationUpdate.
        updateLocationHandler = new Handler(Looper.getMainLooper());
        updateLocationRunnable = new Runnable() {
            @Override
            public void run() {
                final Date now = new Date();
                // The check runs before each send. For example, if the beacon starts at T with a
                // duration of 3,600,000 ms, the first tick after T+1h stops it instead of sending.
                if (mShutdownDate.before(now)){
                    //Time to stop beacon !
                    stopBeacon();
                    return;
                }

                sendLocationUpdateIfNeeded();

                // The next tick is scheduled only when this one did not stop the beacon;
                // stopBeacon's removeCallbacks cancels any pending repeat.
                updateLocationHandler.postDelayed(this, updateInterval);
            }
        };

        // The first tick runs as soon as the main looper reaches it, without waiting one interval.
        updateLocationHandler.post(updateLocationRunnable);
        mLastUpdateSent = null;

        warnEvent(EVENT_BEACON_STARTED, null);
    }

    public void stopBeacon(){
        GLog.d(BeaconService.this, "Stopping");

        // Once the flag is cleared, shouldBeStartedInForeground and restartBeaconIfNeeded report
        // not-live, so a recreated sticky service stops itself.
        App.getPreferences().putBoolean("app.logic.isLive", false);

        if (updateLocationHandler != null) updateLocationHandler.removeCallbacks(updateLocationRunnable);
        // A null handler is the "stopped" state that restartBeaconIfNeeded tests.
        updateLocationHandler = null;
        warnEvent(EVENT_BEACON_STOPPED, null);

        final GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
        locationManager.stopIfNeeded();
        letSleeping();
        clearBeaconNotification();
        stopSelf();
        // The service is stopped both directly and through its runner, as in onServiceCreated.
        ServiceRunner.getRunner(BeaconService.class).stopService(); // Inform the ServiceRunner that the service must stop
    }

    /* LOGGING */

    private void logAppDeepSleeping(){
    }

    /* USER-BUTTONS */
    private PendingIntent obtainPendingIntentAction(int requestCode, String action){
        Intent intent = new Intent(this, BeaconService.class);
        intent.setData(Uri.parse("belveria://recorder/" + action));
        return PendingIntents.getService(this, requestCode, intent, 0);
    }


    private Notification createBeaconNotification(){
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        final String tracking = getString(com.fenvelin.apps.belveria.R.string.share_beacon);

        builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_live_24dp);
        builder.setContentTitle(tracking);

        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent resultIntent = new Intent(this, MainActivity.class);
        // Tapping the ongoing notification opens MainActivity.
        PendingIntent resultPendingIntent = PendingIntents.getActivity(this, -1, resultIntent, 0);
        builder.setContentIntent(resultPendingIntent);
        /* WEARABLE */
        builder.setLocalOnly(true);
        builder.extend(new NotificationCompat.WearableExtender().setBridgeTag("localonly"));
        return Notifier.instance().buildNotification(builder, "012_BEACON");
    }

    private void buildBeaconNotification(){
        final Notification notification = createBeaconNotification();
        // When Notifier returns null, startForeground is skipped and any earlier notification
        // stays.
        if (notification == null) return;

        GLog.d("ServiceManagement", "startForeground on " + getClass().getName() + " called!");
        startForeground(NOTIF_BEACON, notification);
    }

    private void clearBeaconNotification(){
        // Passing false keeps the notification, so it is cancelled explicitly by its id just
        // after.
        stopForeground(false);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIF_BEACON);
    }



    @Override
    protected void onListenerAdded(ServiceEventListener listener) {
        // Both listener hooks only delegate to BaseService.
        super.onListenerAdded(listener);
    }

    @Override
    protected void onListenerRemoved(ServiceEventListener listener) {
        super.onListenerRemoved(listener);
    }

    private void sendLocationUpdateIfNeeded() {
        GLog.d("BeaconService", "Trying to send location update");

        // Without a connection this tick sends nothing; the next try happens one interval later.
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            GLog.e("BeaconService", "No Internet connection available");
            return;
        }

        final GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
        // The current location is preferred and the last known location is the fallback; if
        // neither is valid, nothing is sent.
        if (locationManager.isLocationValid()) {
            GLog.d("BeaconService", "Current location is valid");
            sendLocationUpdate(LocationManagerFactory.getLocationManager().getLocation());
        } else {
            GLog.d("BeaconService", "Current location is not valid");
            if (locationManager.isLastLocationValid()) {
                GLog.d("BeaconService", "Last location is valid");
                sendLocationUpdate(LocationManagerFactory.getLocationManager().getLastLocation());
            }
        }
    }

    private void sendLocationUpdate(Location location) {
        sendLocationUpdate(AndroidLocationConverter.toGPSLocation(location));
    }

    private void sendLocationUpdate(GPSLocation location) {
        GLog.d("BeaconService", "Sending location update : " + location);

        // A new thread is started on each tick, so a slow request can overlap the next one.
        final GLVBelveriaApiClient apiclient = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GLVSityAPIExecutor.executeTaskWithAuthentication(token -> {
                        // mLastUpdateSent is set only after this call returns without throwing.
                        apiclient.updateMyBeaconLocation(location);

                        GLog.d("BeaconService", "Location update sent");

                        mLastUpdateSent = new Date();
                        // The event is raised from the worker thread, not the main thread.
                        warnEvent(EVENT_BEACON_UPDATED, mLastUpdateSent);

                        return null;

                    }, apiclient);


                } catch (SityAPIException e) {
                    // A failure is only logged, and mLastUpdateSent keeps its previous value.
                    GLog.e("BeaconService", "Error sending location update");
                    e.printStackTrace();
                }

            }
        }).start();


    }
}
