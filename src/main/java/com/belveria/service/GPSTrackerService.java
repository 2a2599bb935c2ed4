/*
 * Runs as an Android background service that guides the user along the currently opened trail.
 * Location updates pass through a projection checker (TrailFollowingCheckerV2) and a checkpoint
 * indicator. Two timers refresh the foreground navigation notification, detect nearby places and
 * raise off-trail alarms, and every change is mirrored to wearables and to listeners through
 * warnEvent. Following starts and stops through "start"/"stop" intent URIs, controller callbacks,
 * or onServiceCreated resuming from preferences. The "app.logic.isTracking",
 * "app.logic.trackingID" and "app.logic.detectedPlaces" preferences carry a follow across process
 * restarts. startDetector must create the checker and timers before the timer, wear and
 * notification paths produce anything, and stopDetector tears them down together.
 */
package com.belveria.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fenvelin.apps.belveria.BelveriaApp;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.audio.cocos2d.sound.SoundEngine;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.geo.AndroidLocationConverter;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.geo.GLVLocationManagerListener;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.permissions.GLVPermissionsManager;
import com.fenvelin.libs.prefs.GLVPreferenceManager;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.reporting.CrashReporter;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.maneuver.instructions.RouteInstruction;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfo;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfoTextFormatter;
import com.fenvelin.libs.ui.ShakeDetector;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.util.android.GeoUtils;
import com.fenvelin.libs.wearable.WearableCommunicator;
import com.fenvelin.maps.entities.RoutingResult;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.universal.R;
import com.fenvelin.universal.fitness.FitnessProvider;
import com.fenvelin.universal.fitness.GLVWorkout;
import com.fenvelin.universal.fitness.PermissionDeniedException;
import com.google.android.gms.wearable.Node;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.data.converters.PlaceConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.managers.RecordManager;
import com.belveria.data.managers.TTSManager;
import com.belveria.location.CheckpointTrailIndicator;
import com.belveria.location.LocationManagerFactory;
import com.belveria.location.TrailFollowingCheckerV2;
import com.belveria.utils.AppUriBuilder;
import com.belveria.utils.DistanceFormatterFactory;
import com.belveria.utils.Notifier;
import com.belveria.utils.PendingIntents;
import com.belveria.utils.RoadbookMapBuilder;
import com.belveria.utils.TrailInfoMapBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as listener for location updates, TTSManager request results, controller trail and shake
 * changes, and wearable messages; all of these feed the same detector state.
 */
public class GPSTrackerService extends BaseService
        implements GLVLocationManagerListener, DataManagerListener, GPSTrackerServiceController.TrackerManagerListener, WearableCommunicator.OnWearCommunicationListener {

    /**
     * NOTIF_NAVIGATION_MODE is shared by the placeholder foreground notification and the real
     * navigation one, so the latter replaces the former in place; the other ids keep place,
     * speech-error, completion and watch notifications separate from it.
     */
    public static final int NOTIF_PLACE_TRIGGER = 3000;
    public static final int NOTIF_NAVIGATION_MODE = 3002;
    public static final int NOTIF_SPEECH_ERROR = 3003;
    public static final int NOTIF_NAVIGATION_COMPLETED = 3004;
    public static final int NOTIF_WATCH_DIRECTION = 3006;

    /**
     * Out-of-trail alarm levels; triggerCheckOutside and updateOutsideAlarmState map checker codes
     * 200, 300 and 400 onto YES, YES_AGAIN and NO respectively.
     */
    public static final int STATE_ALERT_OUTSIDE_NO = 0;
    public static final int STATE_ALERT_OUTSIDE_YES = 1;
    public static final int STATE_ALERT_OUTSIDE_YES_AGAIN = 2;
    /**
     * Event codes passed to warnEvent; PLACE_TRIGGER carries the Place, COMPLETED the Trail,
     * INSTRUCTION the Navigation.Notification, and the others carry null.
     */
    public static final int EVENT_PLACE_TRIGGER = 1000;
    public static final int EVENT_NAVIGATION_INFO_REFRESH = 1001;
    public static final int EVENT_NAVIGATION_COMPLETED = 1002;
    public static final int EVENT_NAVIGATION_INTEGRITY_ISSUE = 1003;
    public static final int EVENT_NAVIGATION_INSTRUCTION = 1004;
    public static final int EVENT_NAVIGATION_STARTED = 1005;
    public static final int EVENT_NAVIGATION_STOPPED = 1006;
    /**
     * Distinct request codes keep the PendingIntents built below from replacing one another.
     */
    private static final int REQUEST_PLACE_TRIGGER = 2000;
    private static final int REQUEST_OUTSIDE_TRAIL = 2001;
    private static final int REQUEST_NAVIGATION = 2002;
    private static final int REQUEST_GIVE_COMMENT = 2003;
    /**
     * Values in milliseconds: the check timer first fires 2 s after start, then every 2 s; the
     * alarm timer waits 10 s, then repeats every 10 s. checkProcessIntegrity treats a gap above
     * six check periods (12000 ms) as an interruption.
     */
    private static final int TIMER_CHECK_DELAY = 2000;
    private static final int TIMER_CHECK_PERIOD = 2000;
    private static final int TIMER_ALARM_DELAY = 10000;
    private static final int TIMER_ALARM_PERIOD = 10000;
    private static final int TIMER_GARMIN_PERIOD = 5000;
    private static final long WEAR_AMBIENT_UPDATE_DELAY = 30000;

    /**
     * IDs of places already announced during this follow, so each place triggers at most once.
     * They are persisted as a ";"-joined string after every addition so a restarted service does
     * not announce them again, and stopDetector empties them.
     */
    private ArrayList<Integer> mDetectedPlaceIDs = new ArrayList<Integer>();
    /**
     * mCheckTimer doubles as the "detector running" flag: startDetector sets up timers only when
     * it is null, and stopDetector and handleShakeEventsForBatterySavings branch on it.
     * mAlarmTimer is always created and cancelled together with it.
     */
    private Timer mCheckTimer, mAlarmTimer;
    private TrailFollowingCheckerV2 mTrailFollowingChecker;
    private int mOutsideAlarmState = STATE_ALERT_OUTSIDE_NO;

    /**
     * While true, periodic refreshes skip reposting the navigation notification, which keeps a
     * just-posted out-of-trail alert on screen for 5 s.
     */
    private boolean mIgnoreNavigationNotification = false;
    /**
     * True from start, or from a provider loss, until the first on-track position;
     * warnNavInfoToWatchIfNeeded then clears the watch's "searching GPS" message once and resets
     * it.
     */
    private boolean mGpsProviderDisabled;
    /**
     * Timestamps of the last projection and checkpoint runs that throttle onLocationUpdate;
     * starting at 0 guarantees the first update runs both algorithms.
     */
    private long mLastLocationTimeForProjectionAlgorithm = 0, mLastLocationTimeForCheckpointAlgorithm = 0;
    /**
     * Wall-clock time of the previous check-timer tick, compared with the current tick to detect
     * the process having been suspended.
     */
    private long mLastTimeForCheckTimer = 0;
    /**
     * Limits the background-interruption report to once per startDetector call.
     */
    private boolean mAppDeepSleepingWarned = false;
    private CheckpointTrailIndicator mCheckpointTrailIndicator;

    private String mPreviousTimeRemaining = "";
    private Date lastWearRefresh;
    private ShakeDetector mShakeDetector;

    /**
     * Updated from the watch's "wear_state" bundle; here it is only logged.
     */
    private boolean mWearScreenIsOn = false;
    /**
     * Set by an off-trail alarm so that returning to the trail clears the watch error exactly
     * once.
     */
    private boolean mWasOutsideTrail = false;
    /**
     * Set when the "join trail" message has been sent to the watch, so it is sent once and cleared
     * once when the user reaches the track.
     */
    private boolean mPreviousLocationWasInvalid = false;

    /**
     * Reads the persisted tracking flag, which is true when a follow was active and not stopped
     * before the service or process was recreated.
     */
    public static boolean shouldBeStartedInForeground(){
        return App.getPreferences().getBoolean("app.logic.isTracking", false);
    }

    @Override
    public void onServiceCreated() {
        // restoreState runs first so the controller has the trail reopened before startDetector
        // asks it for the opened trail.
        restoreState();
        if(shouldBeStartedInForeground()){
            Notification notif = buildDummyNotification();
            GLog.d("ServiceManagement", "startForeground on "+getClass().getName()+" called!");
            try{
                // startForeground itself can throw SecurityException when location permission is
                // missing, so it shares the catch with the explicit permission check; on failure
                // the service stops itself and its runner.
                startForeground(NOTIF_NAVIGATION_MODE, notif);
                GLVPermissionsManager.throwIfMissingLocationPermissions(this);
            }catch(SecurityException exception) {
                GLog.w("ServiceManagement", "stopping the service "+getClass().getName()+" immediately.", exception);
                stopDetector();
                stopSelf();
                ServiceRunner.getRunner(GPSTrackerService.class).stopService();
                return;
            }
            GPSTrackerServiceController.instance().addListener(this);
            if(App.getPreferences().getBoolean("app.logic.isTracking", false)){
                // Non-interactive start, resuming the follow that was active before the restart.
                startDetector(false);
            }
        }else{
            // Nothing was being tracked, so the service shuts down instead of lingering.
            GLog.d("ServiceManagement", "stopping the service "+getClass().getName()+" immediately.");
            stopDetector();
            stopSelf();
            ServiceRunner.getRunner(GPSTrackerService.class).stopService();
        }
    }

    /**
     * Builds a "please wait" notification on the follow channel, used only to enter the foreground
     * quickly; buildNavigationNotification later replaces it under the same id.
     */
    private Notification buildDummyNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.msg_please_wait));
        builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_notif_navigation_24dp);
        builder.setContentText(getString(R.string.msg_please_wait));
        return Notifier.instance().buildNotification(builder, "001_FOLLOW");
    }

    @Override
    public void onServiceDestroyed() {
        // Persists the detected places without stopping the detector, so a recreated service can
        // resume the same follow.
        storeDetectedPlaces();

        TTSManager.instance().removeListener(this);
        GPSTrackerServiceController.instance().removeListener(this);
        WearableCommunicator.instance().removeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without a data URI falls through to the base class; only the URI
        // scheme selects the action, and other schemes are ignored.
        if(intent == null) return super.onStartCommand(intent, flags, startId);

        Uri uri = intent.getData();
        if(uri == null) return super.onStartCommand(intent, flags, startId);

        if(uri.getScheme().equals("start")){
            startDetector();
        }else if(uri.getScheme().equals("stop")){
            stopDetector();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public synchronized void startDetector(){
        startDetector(true);
    }

    /**
     * Synchronized with stopDetector and clearDetector. It returns silently when no trail is
     * opened or its trace has fewer than two distinct points. Calling it again while running
     * rebuilds the checker and checkpoint indicator, but timers and tracking preferences are set
     * up only on the first call.
     */
    public synchronized void startDetector(boolean interactive){
        final Trail trail = GPSTrackerServiceController.instance().getSmartOpenedTrail();
        if(trail == null) return;

        ArrayList<Location> segments = trail.getDetails().getTrace().getSegments();

        LocationPath path = new LocationPath(AndroidLocationConverter.toLocations(segments));
        // Deduplication is used only for this count; for example, a trace of three identical
        // points yields 1 distinct point and aborts, while the checker still receives the full
        // path.
        if(path.noDuplicates().getCountOfPoints() < 2){
            return;
        }

        // Paired with letSleeping in stopDetector.
        wakeUp();

        LocationManagerFactory.getLocationManager().addListener(this);

        // A stored route for the trail supplies turn instructions; without one the checker follows
        // the bare path.
        RoutingResult routingResult = DatabaseHelper.getDataDatabase().getRouteForTrail(trail.getID());
        if(routingResult != null){
            mTrailFollowingChecker = new TrailFollowingCheckerV2(this, path, routingResult.getInstructions());
        }else{
            mTrailFollowingChecker = new TrailFollowingCheckerV2(this, path, null);
        }
        mTrailFollowingChecker.start();
        // Starts in the "no fix yet" state; warnNavInfoToWatchIfNeeded resets it on the first
        // on-track position.
        mGpsProviderDisabled = true;

        // The checkpoint listener completes the trail as soon as progress state 4 is reported; it
        // runs inside browseCheckpointReaching, on the location update thread.
        mCheckpointTrailIndicator = new CheckpointTrailIndicator(segments);
        mCheckpointTrailIndicator.setOnStateChangeListener(new CheckpointTrailIndicator.OnStateChangeListener() {
            @Override
            public void onProgressStateChanged(int CheckpointProgression) {
                if(
                        mCheckpointTrailIndicator != null
                        && mCheckpointTrailIndicator.getCheckpointsState() != null
                        && mCheckpointTrailIndicator.getCheckpointsState().getProgressState() == 4
                ){
                    completeTrail();
                }
            }
        });

        // Swaps the placeholder foreground notification for the real one; nothing happens if the
        // checker or trail is missing.
        buildNavigationNotification();

        if(mCheckTimer == null){
            LocationManagerFactory.getLocationManager().setNetworkProviderEnabled(false);
            LocationManagerFactory.getLocationManager().startIfNeeded();
            // Persisting the tracking flag and trail id here is what lets onServiceCreated and
            // restoreState resume after a restart.
            App.getPreferences().putBoolean("app.logic.isTracking", true);
            App.getPreferences().putString("app.logic.trackingID", ""+trail.getID());
            mAppDeepSleepingWarned = false;
            // Resets the integrity baseline so the first tick is not mistaken for a long
            // suspension.
            mLastTimeForCheckTimer = System.currentTimeMillis();
            mCheckTimer = new Timer("GPSTracker");
            mCheckTimer.schedule(new TimerTask(){
                @Override
                public void run() {
                    // Runs on the Timer's own thread every 2 s. It checks integrity first, checks
                    // places only when near-place notifications are enabled, then refreshes the
                    // notification and watch state and tells listeners to refresh their navigation
                    // info.
                    checkProcessIntegrity();
                    if(trail == null) return;
                    if(Notifier.instance().getEnabledNotifications().contains("app.notifications.notifications.nearPlace.enabled")){
                        triggerCheckLocations();
                    }
                    updateNavigationNotification();
                    warnNavInfoToWatchIfNeeded();
                    warnEvent(EVENT_NAVIGATION_INFO_REFRESH, null);
                }
            }, TIMER_CHECK_DELAY, TIMER_CHECK_PERIOD);
            mAlarmTimer = new Timer("AlarmTimer");
            mAlarmTimer.schedule(new TimerTask(){
                @Override
                public void run() {
                    if(trail == null) return;
                    // Off-trail alarms are evaluated on their own 10-second cycle, independent of
                    // the 2-second refresh.
                    triggerCheckOutside();
                }
            }, TIMER_ALARM_DELAY, TIMER_ALARM_PERIOD);
        }

        WearableCommunicator.instance().addListener(this);

        boolean garminSimulator = App.getPreferences().getBoolean("app.debug.garmin.simulator", false);
        // The preference is stored as a string; a non-numeric value falls back to the default.
        WearableCommunicator.instance().configureGarminTransmitter(App.getPreferences().parseStringAsLong("app.debug.garmin.timeUpdates", 2500L), garminSimulator);

        // The "trail_state" bundle lets the watch know a follow is running and its length;
        // stopDetector overwrites it with is_trail_run false.
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_trail_run", true);
        bundle.putLong("trail_length", trail.getDistance());
        WearableCommunicator.instance().setBundleAsync(bundle, "trail_state");
        sendTrailStartedToWear(trail);

        warnEvent(EVENT_NAVIGATION_STARTED, null);

        // No location detected
        if(mTrailFollowingChecker.getNavInfo() == null){
            mGpsProviderDisabled = true;
            // The watch shows "searching GPS" until warnNavInfoToWatchIfNeeded sees the user on
            // track and clears it.
            sendTrailErrorMsgToWear(App.getGlobalResources().getString(com.fenvelin.apps.belveria.R.string.word_searching_gps), false, false);
        }

        FitnessProvider provider = PlatformSpecificUtils.getFitnessProvider();
        if(provider != null){
            // A missing fitness permission is only logged; following continues without a workout.
            try {
                GLVWorkout workout = new GLVWorkout(trail.getName(), provider.getActivityFromSityTrailCategory(trail.getMainCategory()), "SityTrail workout");
                provider.start(workout);
            } catch (PermissionDeniedException e) {
                GLog.d("FITNESS_PROVIDER", e.getMessage());
            }
        }

        AnalyticsReporter.instance().trackEvent("event_follow_start");
    }

    /**
     * Also reused when the watch asks whether the phone app is available mid-follow.
     */
    private static void sendTrailStartedToWear(Trail trail){
        HashMap<String, Object> data = new TrailInfoMapBuilder()
                .trail(trail)
                .build();
        WearableCommunicator.instance().sendEventAsync("TRAIL_STARTED", data, true);
    }

    /**
     * A normal tick comes about 2000 ms after the previous one. For example, ticks at t=0 and
     * t=15000 give a 15000 ms gap, which exceeds 12000 ms and is reported. Math.abs also covers
     * the clock moving backwards. The baseline is updated on every tick.
     */
    private void checkProcessIntegrity(){
        if(Math.abs(System.currentTimeMillis() - mLastTimeForCheckTimer) > (TIMER_CHECK_PERIOD * 6)){
            logAppDeepSleeping();
        }
        mLastTimeForCheckTimer = System.currentTimeMillis();
    }

    /**
     * Reports a non-fatal exception once per start, naming the location provider and whether
     * battery optimizations are ignored. It also sets a persistent flag other code can read and
     * notifies listeners with EVENT_NAVIGATION_INTEGRITY_ISSUE.
     */
    private void logAppDeepSleeping(){
        if(mAppDeepSleepingWarned == true) return;

        AnalyticsReporter.instance().trackEvent("event_follow_integrity_warning");

        String providerName = App.getPreferences().getString("app.navigation.locationProvider", "fused");
        RuntimeException exception;
        if(AndroidUtils.isIgnoringBatteryOptimizations(App.getApplication())){
            exception = new RuntimeException("GPSTrackerService (using "+providerName+") was interrupted - battery optimizations disabled");
        }else{
            exception = new RuntimeException("GPSTrackerService (using "+providerName+") was interrupted");
        }
        CrashReporter.instance().logException(exception);
        App.getPreferences().putBoolean("app.logic.backgroundExecutionIssueDetected", true);
        mAppDeepSleepingWarned = true;
        warnEvent(EVENT_NAVIGATION_INTEGRITY_ISSUE, null);
    }

    private void handleShakingEvent() {
        runSynthesis();
    }

    /**
     * Stops following but keeps checkpoint progress (clearTrack false), as used when a trail is
     * completed.
     */
    public void stopDetector(){
        stopDetector(false);
    }

    /**
     * Teardown order: stop location and shake input, wipe and persist the detected places, report
     * progress, optionally drop checkpoint progress, remove the foreground notification, then
     * cancel timers and the checker. Finally it clears the tracking flag and informs the watch,
     * listeners and the fitness provider. Safe to call when nothing is running, because the timer
     * block is guarded.
     */
    public synchronized void stopDetector(boolean clearTrack){
        LocationManagerFactory.getLocationManager().removeListener(this);

        unlistenForShake();

        mDetectedPlaceIDs.clear();
        // Storing after clearing writes an empty string, so a later restoreDetectedPlaces adds
        // nothing.
        storeDetectedPlaces();

        // Progress is read before clearDetector can null the indicator; both values stay null when
        // no indicator exists.
        Float progress = null;
        Integer progressState = null;
        if(mCheckpointTrailIndicator != null && mCheckpointTrailIndicator.getCheckpointsState() != null){
            progress = mCheckpointTrailIndicator.getCheckpointsState().getProgress();
            progressState = mCheckpointTrailIndicator.getCheckpointsState().getProgressState();
        }
        AnalyticsReporter.instance().trackEvent("event_follow_end", "gl_follow_progress", progress);

        if(clearTrack){
            clearDetector();
        }

        clearNavigationNotification();
        // A null mCheckTimer means the timers never started, so both timers and the checker are
        // torn down only together.
        if(mCheckTimer != null){
            LocationManagerFactory.getLocationManager().stopIfNeeded();

            mCheckTimer.cancel();
            mCheckTimer.purge();
            mCheckTimer = null;

            mAlarmTimer.cancel();
            mAlarmTimer.purge();
            mAlarmTimer = null;

            mTrailFollowingChecker.stop();
            mTrailFollowingChecker = null;
        }

        // With the flag false, a recreated service stops itself in onServiceCreated.
        App.getPreferences().putBoolean("app.logic.isTracking", false);

        letSleeping();

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_trail_run", false);
        WearableCommunicator.instance().setBundleAsync(bundle, "trail_state");
        WearableCommunicator.instance().sendEventAsync("TRAIL_STOPPED", new HashMap<String, Object>(), true);
        sendNoMoreTrailErrorMsgToWear();

        warnEvent(EVENT_NAVIGATION_STOPPED, null);

        // GoogleFit integration
        FitnessProvider provider = PlatformSpecificUtils.getFitnessProvider();
        boolean useGoogleFit = App.getPreferences().getBoolean("app.user.health.googlefit.enabled", false);
        // The workout is left running when a recording is active or the fitness preference is off.
        if(provider != null && !RecordManager.isRecording() && useGoogleFit){
            try {
                provider.stop();
            } catch (PermissionDeniedException e) {
                GLog.d("FITNESS_PROVIDER", e.getMessage());
            }
        }
    }

    /**
     * Drops checkpoint progress; the next startDetector creates a fresh indicator.
     */
    public synchronized void clearDetector(){
        if(mCheckpointTrailIndicator != null) {
            mCheckpointTrailIndicator.clear();
            mCheckpointTrailIndicator = null;
        }
    }

    /**
     * Does nothing if a detector already exists. Sensitivity comes from a string preference
     * defaulting to "13"; a non-numeric value makes Integer.parseInt throw.
     */
    private void listenForShake() {
        if (mShakeDetector == null) {
            int sensitivity = Integer.parseInt(App.getPreferences().getString("app.debug.navigation.voice.shake.intensity", "13"));

            mShakeDetector = new ShakeDetector(new ShakeDetector.Listener() {

                @Override
                public void hearShake() {
                    handleShakingEvent();
                }
            });
            mShakeDetector.setSensitivity(sensitivity);

            mShakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE));
        }
    }

    private void unlistenForShake() {
        if (mShakeDetector != null) {
            mShakeDetector.stop();
            mShakeDetector = null;
        }
    }

    /**
     * Called on every location update; the location itself is not used. It removes the shake
     * listener once the detector has stopped, and adds one when the preference is on. Turning the
     * preference off is handled by onShakeForInstructionsChanged, not here.
     */
    private void handleShakeEventsForBatterySavings(Location location){

        if(mCheckTimer == null){
            unlistenForShake();
            return;
        }

        boolean triggerVoiceOnShake = App.getPreferences().getBoolean("app.navigation.triggerVoiceOnShake", false);

        if(triggerVoiceOnShake){
            listenForShake();
        }
    }

    /**
     * Joins the IDs with ";" and no trailing separator, e.g. [12, 7, 30] becomes "12;7;30"; an
     * empty list stores "".
     */
    private void storeDetectedPlaces(){
        String string = "";
        for(int i=0; i<mDetectedPlaceIDs.size(); i++){
            string += mDetectedPlaceIDs.get(i);
            if(i < mDetectedPlaceIDs.size() - 1){
                string += ";";
            }
        }
        App.getPreferences().putString("app.logic.detectedPlaces", string);
    }

    /**
     * Inverse of storeDetectedPlaces; it appends to the current list without clearing it. A
     * non-numeric entry throws NumberFormatException, which restoreState catches.
     */
    private void restoreDetectedPlaces(){
        GLog.i("GPSTrackerService", "restoreDetectedPlaces()");
        String string = App.getPreferences().getString("app.logic.detectedPlaces", "");
        if(string.equals("")) return;

        String[] strings = string.split(";");
        for(int i=0; i<strings.length; i++){
            mDetectedPlaceIDs.add(Integer.parseInt(strings[i]));
        }
    }

    /**
     * Acts only when a tracking id was persisted. It reopens the trail stored in
     * "app.openedTrail.id" through the controller, before checking the tracked trail's details,
     * and restores detected places only when those details exist. Any exception, including
     * Long.parseLong on a missing opened-trail id, resets the tracking preferences.
     */
    private void restoreState(){
        String currentTrailString = App.getPreferences().getString("app.openedTrail.id", null);
        String trackingIDString = App.getPreferences().getString("app.logic.trackingID", null);
        if(trackingIDString == null || trackingIDString.equals("")){
            GLog.v("GPSTrackerService", "No current tracked trail, so the GPSTrackerService is standby");
            return;
        }
        try{
            int trackingID = Integer.parseInt(trackingIDString);
            Trails voie = DatabaseHelper.getDataDatabase().getTrailDetails(trackingID);

            GPSTrackerServiceController.instance().openTrail(Long.parseLong(currentTrailString), false);
            if(voie == null){
                GLog.v("GPSTrackerService", "Cannot open trail details for "+ trackingID +". Aborting, so the GPSTrackerService is standby");
                return;
            }
            restoreDetectedPlaces();
        }catch(Exception ex){
            GLog.w("Crash", "Cannot resolve the state of the app", ex);
            // Clearing both preferences makes shouldBeStartedInForeground return false, so
            // onServiceCreated stops the service.
            App.getPreferences().putString("app.logic.trackingID", null);
            App.getPreferences().putBoolean("app.logic.isTracking", false);
        }

    }

    /**
     * Takes the first not-yet-detected place within the radius (a string preference, default "30",
     * compared with GeoUtils.distanceBetween) and then breaks, so at most one place fires per
     * 2-second tick. For example, with places at 25 and 10 distance units, the earlier one in the
     * list fires now and the other on a later tick.
     */
    private void triggerCheckLocations(){
        Trail currentTrail = GPSTrackerServiceController.instance().getSmartOpenedTrail();
        List<Place> places = GPSTrackerServiceController.instance().getPlacesOfOpenedTrail();
        float radius = Float.parseFloat(App.getPreferences().getString("app.navigation.poiTriggerRadius", "30"));
        GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
        Location location = locationManager.getLocation();
        if(location == null) return;
        if(currentTrail == null || currentTrail.getDetails() == null) return;
        if(places == null) return;

        for(int i=0; i<places.size(); i++){
            Place place = places.get(i);
            double distance = GeoUtils.distanceBetween(location, place.getLocation());
            if(distance <= radius){
                if(!mDetectedPlaceIDs.contains((int)place.getID())){
                    mDetectedPlaceIDs.add((int)place.getID());
                    storeDetectedPlaces();
                    GLog.v("GPSTrackerService", "We are near an unvisited place!");
                    // The listener event follows the near-place preference, while
                    // buildPlaceNotification applies its own sound and vibration checks.
                    if(App.getPreferences().getBoolean("app.notifications.notifications.nearPlace.enabled", true)){
                        warnEvent(EVENT_PLACE_TRIGGER, place);
                    }
                    buildPlaceNotification(place);
                    break;
                }
            }
        }

    }

    private void triggerCheckBeacons(){
        throw new UnsupportedOperationException("Not yet implemented!");
    }

    /**
     * updateAlarm returns a code: 200 raises the first alert, 300 a repeated one, and 400 ends the
     * alarm. Both alert codes post a sounding notification, start spoken out-of-trail synthesis
     * with argument 1500, and send a sounding, vibrating error to the watch. Any other code leaves
     * every state unchanged.
     */
    private void triggerCheckOutside(){
        Trail currentTrail = GPSTrackerServiceController.instance().getSmartOpenedTrail();
        GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
        if(currentTrail == null) return;
        if(mTrailFollowingChecker == null) return;

        int state = mTrailFollowingChecker.updateAlarm(locationManager);
        if(state == 200){
            mOutsideAlarmState = STATE_ALERT_OUTSIDE_YES;
            updateNavigationNotification(true);
            mTrailFollowingChecker.getSpeechSynthesis().runSynthesisForOutOfTrail(1500);
            warnEvent(EVENT_NAVIGATION_INFO_REFRESH, null);
            sendTrailErrorMsgToWear(App.getGlobalResources().getString(com.fenvelin.apps.belveria.R.string.word_outside_of_trail), true, true);
            mWasOutsideTrail = true;
        }else if(state == 300){
            mOutsideAlarmState = STATE_ALERT_OUTSIDE_YES_AGAIN;
            updateNavigationNotification(true);
            mTrailFollowingChecker.getSpeechSynthesis().runSynthesisForOutOfTrail(1500);
            warnEvent(EVENT_NAVIGATION_INFO_REFRESH, null);
            sendTrailErrorMsgToWear(App.getGlobalResources().getString(com.fenvelin.apps.belveria.R.string.tts_outside_trail_last_warning), true, true);
            mWasOutsideTrail = true;
        }else if(state == 400){
            mOutsideAlarmState = STATE_ALERT_OUTSIDE_NO;
            updateNavigationNotification(false);
            warnEvent(EVENT_NAVIGATION_INFO_REFRESH, null);
            // Only a prior alert from this method clears the watch error, so an unalarmed 400
            // sends nothing.
            if(mWasOutsideTrail){
                mWasOutsideTrail = false;
                sendNoMoreTrailErrorMsgToWear();
            }
        }
    }

    /**
     * Applies the same code-to-state mapping as triggerCheckOutside, but uses checkAlarm(…, false)
     * and has no notification, speech or wear side effects in this class.
     */
    private void updateOutsideAlarmState(){
        if(mTrailFollowingChecker == null) return;

        GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
        int state = mTrailFollowingChecker.checkAlarm(locationManager, false);
        if(state == 200){
            mOutsideAlarmState = STATE_ALERT_OUTSIDE_YES;
        }else if(state == 300){
            mOutsideAlarmState = STATE_ALERT_OUTSIDE_YES_AGAIN;
        }else if(state == 400){
            mOutsideAlarmState = STATE_ALERT_OUTSIDE_NO;
        }
    }

    /**
     * Recomputes the state on every call, so notifications and roadbook payloads reflect the
     * checker at that moment.
     */
    public int getOutsideAlarmState(){
        updateOutsideAlarmState();
        return mOutsideAlarmState;
    }

    /**
     * Returns null when the detector or trail is missing, and callers then skip posting. In the
     * normal state it shows progress text, or "please wait" before the first fix. In the alarm
     * state it shows the alert icon and, when makeSound is set, switches to the out-of-trail
     * channel with vibration and/or sound. The notification is ongoing and local-only.
     */
    private Notification createNavigationNotification(Trail trail, boolean makeSound){
        Notification notification;
        int vibrationState;

        if(mTrailFollowingChecker == null){
            return null;
        }
        if(trail == null){
            return null;
        }
        Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131820544");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(trail.getTitle());
        String channelID = "001_FOLLOW";

        // This call re-evaluates the alarm state through checkAlarm, so the notification reflects
        // the latest checker result rather than only the last timer outcome.
        if(getOutsideAlarmState() == STATE_ALERT_OUTSIDE_NO){
            vibrationState = 0;

            builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_notif_navigation_24dp);
            ProgressInfo progressInfo = mTrailFollowingChecker.getNavInfo();
            if(progressInfo != null){
                ProgressInfoTextFormatter formatter = new ProgressInfoTextFormatter(progressInfo);
                formatter.appendSuffix(BelveriaApp.getGlobalResources().getString(com.fenvelin.apps.belveria.R.string.word_covered));
                DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(2);
                builder.setContentText(formatter.getTextInfo(distanceFormatter));
            }else{
                builder.setContentText(getString(R.string.msg_please_wait));
            }
        }else{
            builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_notif_navigation_alert_24dp);
            vibrationState = 0;
            builder.setContentText(getString(com.fenvelin.apps.belveria.R.string.word_outside_of_trail));

            // Notification channel enable
            boolean isNotificationChannelEnabled = Notifier.instance().isNotificationChannelEnabled(this, "002_OUT_OF_TRAIL", true);
            boolean vibrateAtLeast1 = App.getPreferences().getBoolean("app.notifications.outOfTrailAlternativeWarningEnabled", true);

            // Less than API 26? Desactivate alternative warning
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) vibrateAtLeast1 = false;

            // Either vibration or sound moves the notification to the "002_OUT_OF_TRAIL" channel;
            // with both off, or without makeSound, it stays on "001_FOLLOW" and does not alert.
            if(Notifier.isVibrationActive("app.notifications.alerts.outOfTrail.enabled2", true) && makeSound){
                channelID = "002_OUT_OF_TRAIL";
                vibrationState = 1;
                builder.setVibrate(new long[] {(long)0, (long)1000});
                // Fallback alert: on API 26 or later, when the out-of-trail channel is disabled or
                // device vibration is off, the phone is vibrated directly for 1000 ms even though
                // the channel would not.
                if(vibrateAtLeast1 && (!isNotificationChannelEnabled || !AndroidUtils.isVibratorEnabled())) AndroidUtils.vibrate(this, 1000);
            }
            if(Notifier.isSoundActive("app.notifications.alerts.outOfTrail.enabled2", true) && makeSound){
                channelID = "002_OUT_OF_TRAIL";
                builder.setSound(soundUri);
                // Same fallback for sound: the alert sound is played through SoundEngine when the
                // channel is disabled or the ringer is off.
                if(vibrateAtLeast1 && (!isNotificationChannelEnabled || !AndroidUtils.isRingerEnabled())) SoundEngine.sharedEngine().playSound(App.getApplication(), soundUri, false, 1.0f);
            }
        }

        builder.setContentIntent(buildDefaultPendingIntent());
        builder.setLocalOnly(true);
        builder.setOngoing(true);
        builder.extend(new NotificationCompat.WearableExtender().setBridgeTag("localonly"));

        notification = Notifier.instance().buildNotification(builder, channelID);
        // vibrationState becomes 1 only when alert vibration was configured above, so
        // DEFAULT_VIBRATE is added only to sounding alerts.
        if(vibrationState == 1){
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // makeSound is true only for off-trail alerts, so only alerts start the 5-second
        // suppression of routine refreshes.
        if(makeSound){
            ignoreNavigationNotificationTemporary();
        }

        return notification;
    }

    /**
     * Posts nothing when no account is present. It uses its own channel and id, so it survives the
     * clearNavigationNotification that completeTrail triggers right after.
     */
    private void buildNavigationCompletedNotification(Trail trail){
        // Classic notification
        Uri successSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131820594");

        if(!GLVSityAccountDataManager.instance().hasAccount()) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(trail.getTitle());
        builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_notif_navigation_24dp);
        builder.setContentText(getString(com.fenvelin.apps.belveria.R.string.notification_title_trail_completed_gratz));

        int vibrationState = 0;
        if(Notifier.isVibrationActive("app.notifications.notifications.trailCompleted.enabled", true)){
            vibrationState = 1;
            builder.setVibrate(new long[] {(long)0, (long)1000});
        }
        if(Notifier.isSoundActive("app.notifications.notifications.trailCompleted.enabled", true)){
            builder.setSound(successSoundUri);
        }

        builder.setContentIntent(buildDefaultPendingIntent());
        builder.setLocalOnly(true);
        builder.extend(new NotificationCompat.WearableExtender().setBridgeTag("localonly"));

        Notification notification = Notifier.instance().buildNotification(builder, "003_TRAIL_COMPLETED");
        if(notification == null) return;
        if(vibrationState == 1){
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIF_NAVIGATION_COMPLETED, notification);
    }

    /**
     * The reset is posted to the main looper 5000 ms later, and updateNavigationNotification skips
     * reposting until then.
     */
    private void ignoreNavigationNotificationTemporary(){
        mIgnoreNavigationNotification = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIgnoreNavigationNotification = false;
            }
        }, 5000);
    }

    /**
     * startForeground with NOTIF_NAVIGATION_MODE replaces the placeholder from onServiceCreated;
     * if create returns null, the placeholder stays.
     */
    private void buildNavigationNotification(){
        Notification notification = createNavigationNotification(GPSTrackerServiceController.instance().getSmartOpenedTrail(), false);
        if(notification != null){
            GLog.d("ServiceManagement", "startForeground on GPSTrackerService called!");
            startForeground(NOTIF_NAVIGATION_MODE, notification);
        }
    }

    private void updateNavigationNotification(){
        updateNavigationNotification(false);
    }

    /**
     * Reposts under NOTIF_NAVIGATION_MODE. During the suppression window even an alert call
     * returns early, so a second alert within 5 s of the first is not posted.
     */
    private void updateNavigationNotification(boolean makeSound){
        if(mIgnoreNavigationNotification) return;
        Notification notification = createNavigationNotification(GPSTrackerServiceController.instance().getSmartOpenedTrail(), makeSound);
        if(notification == null) return;

        GLog.d("Notification", "Record notification updated");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIF_NAVIGATION_MODE, notification);
    }

    private void clearNavigationNotification(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIF_NAVIGATION_MODE);
        // Leaves foreground mode and removes the notification; the cancel is also done explicitly.
        stopForeground(true);
    }

    /**
     * Posted when TTSManager reports failure for request type 100, and removed by
     * clearSpeechSynthesisNotification on success.
     */
    private void buildSpeechSynthesisNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(com.fenvelin.apps.belveria.R.string.notification_title_error_speech_voice));
        builder.setContentText(getString(com.fenvelin.apps.belveria.R.string.error_speech_voice_not_ready));
        builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_notif_warning_24dp);

        builder.setLocalOnly(true);
        builder.extend(new NotificationCompat.WearableExtender().setBridgeTag("localonly"));

        Notification notification = Notifier.instance().buildNotification(builder, "008_ERRORS");
        if(notification == null) return;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIF_SPEECH_ERROR, notification);
    }

    private void clearSpeechSynthesisNotification(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIF_SPEECH_ERROR);
    }

    /**
     * Posts the watch-direction notification and requires an active checker, which is dereferenced
     * directly. It returns early when both watch sound and vibration are disabled. Below API 26
     * the per-side sound preference is applied directly; on newer versions the side-specific
     * channel decides. The instruction's navi code takes precedence over the angle-based text.
     */
    public void buildGuidanceNotification(Navigation.Notification instruction, boolean isAlarm){
        boolean playSoundGlobal = Notifier.isSoundActive("app.watch.notifications_enabled", true);
        boolean vibrationGlobal = Notifier.isVibrationActive("app.watch.notifications_enabled", true);
        if (!playSoundGlobal && !vibrationGlobal) return;

        double angle = mTrailFollowingChecker.getRoadbookAngle();
        GLVPreferenceManager prefs = App.getPreferences();
        // Folds the roadbook angle into 0–180°, e.g. 250° becomes 110°, for the turn texts below.
        if (angle >= 180.0) angle = 360.0 - angle;
        ProgressInfo progressInfo = mTrailFollowingChecker.getNavInfo();

        String channelName;
        boolean playSound = false;
        NotificationCompat.Builder builder;
        // playSound stays false on API 26 and later, so setSound below is never called there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            playSound = Notifier.isSoundActive("app.watch.notifications.sound_enabled", true);
        }

        String text;
        // An alarm shows only the fixed out-of-trail text and ignores the instruction, which may
        // then be null.
        if(isAlarm){
            channelName = "011_WATCH_FOLLOW";
            text = getString(com.fenvelin.apps.belveria.R.string.tts_outside_trail_min);
            builder = new NotificationCompat.Builder(this, channelName);
        }else{
            switch(instruction.getSide()){
                case Navigation.SIDE_RIGHT:
                case Navigation.SIDE_SHARP_RIGHT:
                case Navigation.SIDE_KEEP_RIGHT:
                    channelName = "010_WATCH_FOLLOW_RIGHT";
                    if (instruction.getNaviCode() != null) {
                        text = instruction.getNaviCode();
                    } else {
                        text = getString(com.fenvelin.apps.belveria.R.string.tts_turn_right_accurate_min, angle);
                    }
                    builder = new NotificationCompat.Builder(this, channelName);
                    if (playSound) builder.setSound(Uri.parse(prefs.getString("app.watch.notifications.sound_right", Notifier.getDefaultNotificationSoundUri())));
                    break;
                case Navigation.SIDE_UTURN:
                case Navigation.SIDE_UTURN_LEFT:
                case Navigation.SIDE_UTURN_RIGHT:
                    channelName = "011_WATCH_FOLLOW";
                    if (instruction.getNaviCode() != null) {
                        text = instruction.getNaviCode();
                    } else {
                        text = getString(com.fenvelin.apps.belveria.R.string.tts_uturn_accurate_min, angle);
                    }
                    builder = new NotificationCompat.Builder(this, channelName);
                    break;
                case Navigation.SIDE_KEEP_LEFT:
                case Navigation.SIDE_SHARP_LEFT:
                case Navigation.SIDE_LEFT:
                    channelName = "009_WATCH_FOLLOW_LEFT";
                    if (instruction.getNaviCode() != null) {
                        text = instruction.getNaviCode();
                    } else {
                        text = getString(com.fenvelin.apps.belveria.R.string.tts_turn_left_accurate_min, angle);
                    }
                    builder = new NotificationCompat.Builder(this, channelName);
                    if (playSound) builder.setSound(Uri.parse(prefs.getString("app.watch.notifications.sound_left", Notifier.getDefaultNotificationSoundUri())));
                    break;
                default:
                    channelName = "011_WATCH_FOLLOW";
                    if (instruction.getNaviCode() != null) {
                        text = instruction.getNaviCode();
                    } else {
                        text = getString(com.fenvelin.apps.belveria.R.string.tts_straight);
                    }
                    builder = new NotificationCompat.Builder(this, channelName);
            }
        }

        DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(1);
        ProgressInfoTextFormatter formatter = new ProgressInfoTextFormatter(progressInfo);
        formatter.appendSuffix(App.getGlobalResources().getString(com.fenvelin.apps.belveria.R.string.word_covered));

        // Instructions show "<text> • <traveled>/<total>", built from the progress info with the
        // factory's formatter for argument 1; alarms show the text alone.
        builder
                .setContentTitle(getString(com.appyvet.rangebar.R.string.app_name))
                .setContentText(isAlarm ? text : String.format("%s • %s/%s",
                        text,
                        formatter.getTextForTraveledDistanceInformation(distanceFormatter),
                        formatter.getTextForTotalDistanceInformation(distanceFormatter)
                ))
                .setSmallIcon(com.fenvelin.apps.belveria.R.mipmap.ic_app_launcher);

        Notification notification = Notifier.instance().buildNotification(builder, channelName);
        if(notification == null) return;


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(GPSTrackerService.NOTIF_WATCH_DIRECTION);
        notificationManager.notify(GPSTrackerService.NOTIF_WATCH_DIRECTION, notification);
    }

    /**
     * Returns at once when neither sound nor vibration is enabled for near places. It then loads
     * the place details on a new thread, so the database read stays off the timer thread, and
     * posts nothing if the details are missing.
     */
    private void buildPlaceNotification(Place place){
        if(!(Notifier.isSoundActive("app.notifications.notifications.nearPlace.enabled", true) || Notifier.isVibrationActive("app.notifications.notifications.nearPlace.enabled", true))){
            return;
        }

        Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131820595");
        new Thread(()->{
            Pois poi = DatabaseHelper.getDataDatabase().getPoiDetails(place.getID());
            if(poi == null) return;
            Place poiFull = new PlaceConverter().setOffline(true).convert(poi);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(poiFull.getTitle());
            builder.setContentText(poiFull.getDetails().getDescription());
            builder.setContentIntent(buildPendingIntentForPlace(place));
            builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_notif_place_24dp);
            builder.setAutoCancel(true);
            builder.setLocalOnly(true);
            builder.extend(new NotificationCompat.WearableExtender().setBridgeTag("localonly"));

            int vibrationState = 0;
            if(Notifier.isVibrationActive("app.notifications.notifications.nearPlace.enabled", true)){
                vibrationState = 1;
                builder.setVibrate(new long[] {(long)0, (long)1000});
            }
            if(Notifier.isSoundActive("app.notifications.notifications.nearPlace.enabled", true)){
                builder.setSound(soundUri);
            }

            // Voice preference: "both" speaks every place, "step" only trail-specific ones, "poi"
            // only the others, and the default "never" speaks none; speech starts before the
            // notification is posted.
            boolean autoSpeech = App.getPreferences().getBoolean("app.speech.enabled", true);
            if(autoSpeech){
                String prefValue = App.getPreferences().getString("app.notifications.notifications.nearPlace.autoVoice", "never");
                if(prefValue.equals("both")){
                    runSynthesisForPlace(place);
                }else if(prefValue.equals("step") && place.isTrailSpecific()){
                    runSynthesisForPlace(place);
                }else if(prefValue.equals("poi") && !place.isTrailSpecific()){
                    runSynthesisForPlace(place);
                }
            }

            Notification notification = Notifier.instance().buildNotification(builder, "004_NEAR_PLACE");
            if(notification == null) return;
            if(vibrationState == 1){
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIF_PLACE_TRIGGER, notification);
        }).start();
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier place intent with the same request code, so the
     * extras always describe the latest place.
     */
    private PendingIntent buildPendingIntentForPlace(Place place){
        Bundle params = new Bundle();
        params.putParcelable("place", place);
        params.putBoolean("dismissNotification", true);
        return PendingIntents.getPendingIntentForScreen(this, REQUEST_PLACE_TRIGGER, new AppUriBuilder().screen("pois").object(place.getID()).build(), params, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Opens main activity tab 1; FLAG_CANCEL_CURRENT replaces any earlier intent with this request
     * code.
     */
    private PendingIntent buildDefaultPendingIntent(){
        return PendingIntents.getPendingIntentForMainActivityTab(this, REQUEST_NAVIGATION, 1, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent buildGiveCommentPendingIntent(){
        Trail trail = GPSTrackerServiceController.instance().getSmartOpenedTrail();
        Bundle params = new Bundle();
        params.putString("giveCommentId", trail.getID()+"");
        return PendingIntents.getPendingIntentForMainActivityTab(this, REQUEST_GIVE_COMMENT, 1, PendingIntent.FLAG_CANCEL_CURRENT, params);
    }

    private void runSynthesisForPlace(Place place){
        mTrailFollowingChecker.getSpeechSynthesis().runSynthesisForPlace(place);
    }

    /**
     * Shows "searching GPS" on the watch and marks the provider as lost, so the next on-track
     * position clears the message.
     */
    @Override
    public void onProviderDisabled(String provider, Object options){
        sendTrailErrorMsgToWear(App.getGlobalResources().getString(com.fenvelin.apps.belveria.R.string.word_searching_gps), false, false);
        mGpsProviderDisabled = true;
    }

    /**
     * Throttles the two algorithms by wall-clock time. Projection uses a 2000 ms interval when any
     * fast consumer is active (visible map, shake voice, auto voice, watch notifications, active
     * wearables), otherwise 15000 ms; checkpoints always use 4000 ms. For example, in fast mode
     * with updates each second, runs occur at t=0, then t=3000, because 2000 is not greater than
     * 2000.
     */
    @Override
    public void onLocationUpdate(Location location) {
        if(location == null) return;
        long timeMillis = System.currentTimeMillis();
        GLog.v(this, "onLocationupdate of GPSTrackerService: " + timeMillis + " => " + location.toString());

        handleShakeEventsForBatterySavings(location);
        boolean appInForeground = BelveriaApp.getAppStateChangeInfo().isMapScreenVisible();
        boolean triggerVoiceOnShake = App.getPreferences().getBoolean("app.navigation.triggerVoiceOnShake", false);
        boolean autoVoiceEnabled = App.getPreferences().getBoolean("app.navigation.autoVoice", true);
        boolean watchNotificationsEnabled = App.getPreferences().getBoolean("app.watch.notifications_enabled", false);
        boolean wearablesActive = WearableCommunicator.instance().areWearablesActive();

        long delayToUse;
        if(appInForeground
                || triggerVoiceOnShake
                || autoVoiceEnabled
                || watchNotificationsEnabled
                || wearablesActive
        ){
            GLog.d("WearCommunicator", "Actualisation rapide");
            delayToUse = 2000;
        }else{
            GLog.d("WearCommunicator", "Actualisation lente");
            delayToUse = 15000;
        }

        boolean runProjectionAlgorithm = (StrictMath.abs(mLastLocationTimeForProjectionAlgorithm - timeMillis) > delayToUse);
        if(runProjectionAlgorithm){
            GLog.v(this, "|-> onLocationupdate of GPSTrackerService: OK");
            runProjectionAlgorithm(location);
            mLastLocationTimeForProjectionAlgorithm = timeMillis;
        }
        boolean runCheckpointAlgorithm = (StrictMath.abs(mLastLocationTimeForCheckpointAlgorithm - timeMillis) > 4000);
        if(runCheckpointAlgorithm){
            runCheckpointAlgorithm(location);
            mLastLocationTimeForCheckpointAlgorithm = timeMillis;
        }

        warnNavInfoToWatchIfNeeded();
    }

    /**
     * Runs from both the timer and location updates. Never having been on track sends "join trail"
     * once. Being on track clears the "searching GPS" and "join trail" errors once each. Leaving
     * the track after being on it is left to triggerCheckOutside.
     */
    private void warnNavInfoToWatchIfNeeded(){
        if(mTrailFollowingChecker == null) return;
        ProgressInfo navInfo = mTrailFollowingChecker.getNavInfo();
        // No location received yet
        if(navInfo == null) return;
        if(!navInfo.wasOnTrack() && !navInfo.isOnTrack()){
            if(!mPreviousLocationWasInvalid){
                mPreviousLocationWasInvalid = true;
                sendTrailErrorMsgToWear(App.getGlobalResources().getString(com.fenvelin.apps.belveria.R.string.word_join_trail), false, false);
            }
        }else{
            if(navInfo.isOnTrack()){
                if(mGpsProviderDisabled){
                    sendNoMoreTrailErrorMsgToWear();
                    mGpsProviderDisabled = false;
                }
                if(mPreviousLocationWasInvalid){
                    sendNoMoreTrailErrorMsgToWear();
                    mPreviousLocationWasInvalid = false;
                }
            }
        }
    }

    /**
     * The method monitor serializes this with stopDetector, so the checker cannot be nulled
     * mid-run; the inner lock on the checker coordinates with other code locking it. The roadbook
     * is sent right after each projection so the watch shows the newest result.
     */
    private synchronized void runProjectionAlgorithm(Location location){
        if(mTrailFollowingChecker == null) return;

        synchronized (mTrailFollowingChecker){
            GLog.d("PROJECTION ALGO", "Projection algorithm is running now!");
            long timeBefore = System.currentTimeMillis();

            mTrailFollowingChecker.provideLocation(location);
            sendRoadbookNavigationToWear();

            long timeAfter = System.currentTimeMillis();
            long spentTime = timeAfter-timeBefore;
            GLog.d("PROJECTION ALGO", "Projection algorithm duration: "+spentTime);
        }
    }

    /**
     * May end the follow: reaching progress state 4 makes the indicator's listener call
     * completeTrail on this thread. The monitor is reentrant, so stopDetector's synchronization
     * does not block.
     */
    private synchronized void runCheckpointAlgorithm(Location location){
        Log.d("CHECKPOINT ALGO", "Checkpoint algorithm is running now!");
        long timeBefore = System.currentTimeMillis();

        if(mCheckpointTrailIndicator != null){
            mCheckpointTrailIndicator.browseCheckpointReaching(location);

        }

        long timeAfter = System.currentTimeMillis();
        long spentTime = timeAfter-timeBefore;
        Log.d("CHECKPOINT ALGO", "Checkpoint algorithm duration: "+spentTime);
    }

    /**
     * Order matters: the completion notification needs the trail before stopDetector runs. The
     * completed id is stored only when non-negative (e.g. -1 is skipped). Listeners receive the
     * trail, then the service and its runner stop. The opened trail must be non-null here.
     */
    private void completeTrail(){
        Trail trail = GPSTrackerServiceController.instance().getSmartOpenedTrail();
        buildNavigationCompletedNotification(trail);
        stopDetector();
        if(trail.getID() >= 0){
            App.getPreferences().putString("app.logic.trailCompletedID", ""+trail.getID());
        }
        warnEvent(EVENT_NAVIGATION_COMPLETED, trail);

        stopSelf();
        ServiceRunner.getRunner(GPSTrackerService.class).stopService();
    }

    /**
     * Null until startDetector builds the indicator, and again after clearDetector.
     */
    public CheckpointTrailIndicator getCheckpointIndicator(){
        return mCheckpointTrailIndicator;
    }

    /**
     * Null whenever the detector is not running.
     */
    public TrailFollowingCheckerV2 getTrailFollowingChecker(){
        return mTrailFollowingChecker;
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int typeOfRequest, Object response) {
        if(dataManager instanceof TTSManager){
            if(typeOfRequest == 100){
                clearSpeechSynthesisNotification();
            }
        }
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int typeOfRequest, Exception e) {
        if(dataManager instanceof TTSManager){
            if(typeOfRequest == 100){
                buildSpeechSynthesisNotification();
            }
        }
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int typeOfRequest, Object information) {

    }

    /**
     * Speaks the current instruction immediately; it is a no-op when not following, and it is also
     * triggered by the shake detector.
     */
    public void runSynthesis(){
        if(mTrailFollowingChecker != null){
            mTrailFollowingChecker.getSpeechSynthesis().runSynthesisImmediatly();
        }
    }

    @Override
    public void onTrailChanged(Trail previousTrail, boolean willBeClosed) {
        // Only checkpoint progress is dropped here; the detector itself is stopped by
        // onTrailClosed.
        if(willBeClosed){
            clearDetector();
        }
    }

    @Override
    public void onShakeForInstructionsChanged(boolean activated) {
        // Shake listening changes only while a follow is active, and
        // handleShakeEventsForBatterySavings re-adds it on later location updates if the
        // preference is on.
        if(mTrailFollowingChecker != null){
            if(activated){
                listenForShake();
            }else{
                unlistenForShake();
            }
        }
    }

    @Override
    public void onAutoVoiceChanged(boolean activated) {

    }

    @Override
    public void onInstructionReceived(Navigation.Notification instruction) {
        warnEvent(EVENT_NAVIGATION_INSTRUCTION, instruction);
    }

    @Override
    public void onTrailClosed() {
        // Closing the trail stops the follow and drops checkpoint progress as well.
        stopDetector(true);
    }

    @Override
    public void onWearEventReceived(String path, HashMap<String, Object> map) {
        // Availability and graph requests are answered only while the tracking flag is set; a
        // forced refresh always calls the roadbook sender, which itself does nothing without a
        // checker. Unknown paths are ignored.
        switch (path) {
            case "SMARTPHONE_APP_AVAILABILITY_REQUEST":
                boolean firedUp = App.getPreferences().getBoolean("app.logic.isTracking", false);
                if (firedUp) {
                    sendTrailStartedToWear(GPSTrackerServiceController.instance().getSmartOpenedTrail());
                    sendRoadbookNavigationToWear();
                }
                break;
            case "FORCE_DATA_REFRESH":
                sendRoadbookNavigationToWear();
                break;
            case "DRAW_GRAPH_REQUEST":
                boolean firedUpDraw = App.getPreferences().getBoolean("app.logic.isTracking", false);
                if (firedUpDraw) {
                    sendDrawGraphResponseToWear();
                }
                break;
        }
    }

    /**
     * Requires an opened trail with loaded details, since the graph is built from its trace.
     */
    private static void sendDrawGraphResponseToWear(){
        Trail trail = GPSTrackerServiceController.instance().getSmartOpenedTrail();
        HashMap<String, Object> data = new TrailInfoMapBuilder()
                .graph(trail, trail.getDetails().getTrace().toLocationPath(), true)
                .build();
        WearableCommunicator.instance().sendEventAsync("DRAW_GRAPH_RESPONSE", data, true);
    }

    @Override
    public void onCounterpartReachable() {
    }

    @Override
    public void onCounterpartUnreachable() {
    }

    @Override
    public void onNodesReceived(List<Node> nodes) {
    }

    @Override
    public void onWearBundleReceived(Bundle bundle, String path) {
        if (path.equals("wear_state")) {
            //Si un changement a été fait sur le wear_state du wear, on le récupère ici
            mWearScreenIsOn = bundle.getBoolean("is_wear_awake", false);
        }
        if (mWearScreenIsOn) GLog.d("WearCommunicator", "The watch screen is ON !");
        else GLog.d("WearCommunicator", "The watch screen is OFF !");
    }

    @Override
    public void onWearEventSent(HashMap<String, Object> map) {

    }

    @Override
    public void onWearBundleSent(Bundle bundle) {

    }

    // SEND DIRECTIONS TO COMPANION-WEAR
    private void sendRoadbookNavigationToWear() {
        sendRoadbookNavigationToWear(false);
    }

    /**
     * ignoreTimer goes both into the payload and to sendEventAsync; every caller in this class
     * passes false.
     */
    private void sendRoadbookNavigationToWear(boolean ignoreTimer) {
        if (mTrailFollowingChecker != null) {
            ProgressInfo progress = mTrailFollowingChecker.getNavInfo();
            HashMap<String, Object> map = new HashMap<>();
            map.putAll(
                    new RoadbookMapBuilder()
                            .outOfTrailState(progress, getOutsideAlarmState())
                            .instruction(mTrailFollowingChecker.getRoadbookInstruction())
                            .progression(progress)
                            .force(ignoreTimer)
                            .build()
            );

            WearableCommunicator.instance().sendEventAsync("UPDATE_ROADBOOK_NAVIGATION", map, ignoreTimer);
        }
    }

    /**
     * Resolves the instruction text through string resource names, passing at most the first
     * argument. When the text is null, the intersection image and distance are sent instead, and
     * the current roadbook instruction must then be a RouteInstruction for the cast to succeed.
     */
    public void sendRoadbookNotificationToWear(final Navigation.Notification notification) {
        if (mTrailFollowingChecker != null) {
            HashMap<String, Object> map = new HashMap<>();
            String text = notification.getText((name, args) -> {
                int resourceId = AndroidUtils.getResourceIdFromResourceName(name, com.fenvelin.apps.belveria.R.string.class);
                if (args.length > 0) {
                    return App.getGlobalResources().getString(resourceId, args[0]);
                } else {
                    return App.getGlobalResources().getString(resourceId);
                }
            });

            Navigation.Instruction currentNavInstruction = mTrailFollowingChecker.getRoadbookInstruction();
            if (currentNavInstruction != null) map.put("type", currentNavInstruction.getClass().getSimpleName());

            map.put("text", text);
            map.put("side", notification.getSide());

            if (text == null) {
                map.put("intersection_image", notification.image());
                RouteInstruction routeInstruction = (RouteInstruction)((RouteInstruction)currentNavInstruction).intersection();
                if (routeInstruction != null) map.put("intersection_distance", routeInstruction.getDistance());
            } else {
                map.put("image", notification.image());
            }

            WearableCommunicator.instance().sendEventAsync("TRIGGER_NOTIFICATION_INSTRUCTION", map, true);
        }
    }

    /**
     * Publishes the error as the "trail_error" bundle; the random magic_number from 0 to 9999
     * makes two otherwise identical bundles differ.
     */
    private void sendTrailErrorMsgToWear(String errorMsg, boolean playSound, boolean vibrateDevice) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("trail_has_error", true);
        bundle.putString("trail_error_message",errorMsg);
        bundle.putBoolean("trail_error_playsound", playSound);
        bundle.putBoolean("trail_error_vibrate", vibrateDevice);
        bundle.putInt("magic_number", new Random().nextInt(10000));
        WearableCommunicator.instance().setBundleAsync(bundle, "trail_error");
        GLog.d("WearCommunicator", "Sending trail.has_error:true and errormsg : " +errorMsg+" to the watch !");
    }

    /**
     * Clears the watch error through the same "trail_error" bundle, again with a random value so
     * the bundle differs from the previous one.
     */
    private void sendNoMoreTrailErrorMsgToWear(){
        Bundle bundle = new Bundle();
        bundle.putBoolean("trail_has_error", false);
        bundle.putInt("magic_number", new Random().nextInt(10000));
        WearableCommunicator.instance().setBundleAsync(bundle, "trail_error");
        GLog.d("WearCommunicator", "Sending trail.has_error:false to the watch !");
    }

}
