/*
 * Runs a GPS recording session as a foreground service. It turns start, pause, stop and clear
 * commands into RecordManager calls on the current record, whether they come from URI intents,
 * notification buttons or direct calls. When the verbose debug preference is on, the same calls
 * also go to two extra records that log the basic and fused location providers. The current
 * record's name is kept in preferences, so a recreated service can rebuild the record in
 * onServiceCreated and decide whether to stay in the foreground. While recording, two timers
 * refresh the ongoing notification and push live values to a paired watch, and RecordManager
 * events come back through onRecordEvent to be relayed to this service's own listeners. Saving
 * turns the recorded path into a stored trail on a worker thread, queues it for upload, then
 * clears the session and stops the service.
 */
package com.belveria.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.maps.DenivInfo;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.permissions.GLVPermissionsManager;
import com.fenvelin.libs.recorder.DenivInfoImpl;
import com.fenvelin.libs.recorder.LocationRecorder;
import com.fenvelin.libs.recorder.Measure;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.reporting.CrashReporter;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.util.android.AudioUtils;
import com.fenvelin.libs.wearable.WearableCommunicator;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.fenvelin.belveria.entities.Criteria;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.universal.R;
import com.fenvelin.universal.fitness.FitnessProvider;
import com.fenvelin.universal.fitness.PermissionDeniedException;
import com.google.android.gms.wearable.Node;
import com.belveria.data.Record;
import com.belveria.data.Trail;
import com.belveria.data.converters.TrailConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.db.RecordDatabase;
import com.belveria.data.managers.RecordManager;
import com.belveria.location.LocationManagerFactory;
import com.belveria.share.ImportManager;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.widgets.AdvancedRecordingNotificationWidget;
import com.belveria.ui.widgets.RecordingNotificationWidget;
import com.belveria.utils.DistanceFormatterFactory;
import com.belveria.utils.Notifier;
import com.belveria.utils.PendingIntents;
import com.belveria.wearable.RecorderState;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.postgis.jdbc.geometry.LineString;
import net.postgis.jdbc.geometry.Point;

/**
 * Listens to RecordManager for record state changes and to WearableCommunicator for watch
 * messages; among the watch callbacks only onWearEventReceived does any work.
 */
public class GPSRecorderService extends BaseService implements RecordManager.RecordManagerListener, WearableCommunicator.OnWearCommunicationListener {

    /**
     * Codes sent to this service's listeners through warnEvent; onRecordEvent maps RecordManager's
     * own codes onto these, so listeners never receive RecordManager's values directly.
     */
    public static final int EVENT_RECORD_STARTED = 5000;
    public static final int EVENT_RECORD_PAUSED = 5001;
    public static final int EVENT_RECORD_STOPPED = 5002;
    public static final int EVENT_RECORD_CLEARED = 5003;

    /**
     * EVENT_RECORD_SAVED carries the converted Trail as data; EVENT_RECORD_NOT_SAVED is sent with
     * null data.
     */
    public static final int EVENT_RECORD_SAVED = 5100;
    public static final int EVENT_RECORD_FLATFILE_CREATED = 5201;
    public static final int EVENT_RECORD_NOT_SAVED = 5302;

    /**
     * Raised by logAppDeepSleeping at most once per startRecord call.
     */
    public static final int EVENT_RECORD_INTEGRITY_ISSUE = 5402;
    public static final int EVENT_RECORD_TOO_BIG = 5403;

    /**
     * The placeholder and the live recording notification share this id, so startForeground with
     * the live one replaces the "please wait" entry instead of adding a second one.
     */
    private static final int NOTIF_RECORDING = 30;
    private static final int NOTIF_RECORD_TOO_BIG = 31;
    /**
     * Used both as the notification timer's period and as the throttle window in
     * updateRecordNotification.
     */
    private static final long NOTIF_UPDATE_DELAY = 30000;

    /**
     * Distinct request codes for the PendingIntents built by obtainPendingIntentAction.
     */
    public static final int REQUEST_BUTTON_START = 50;
    public static final int REQUEST_BUTTON_PAUSE = 51;
    public static final int REQUEST_BUTTON_STOP = 52;
    public static final int REQUEST_BUTTON_CLEAR = 53;

    /**
     * Request code of the content intent on the too-big warning notification.
     */
    public static final int REQUEST_RECORD_PAUSED = 54;

    /**
     * Relayed for RecordManager update events of non-verbose records;
     * EVENT_RECORD_METADATA_UPDATED below is relayed for their photo and POI changes.
     */
    public static final int EVENT_RECORD_UPDATED = 5400;

    public static final int EVENT_RECORD_METADATA_UPDATED = 5401;

    /**
     * Period of the watch refresh timer and also its first delay.
     */
    private static final long WEAR_UPDATE_DELAY = 5000;
    /**
     * Minimum gap between watch pushes while the app.watch.screen_on preference is false.
     */
    private static final long WEAR_AMBIENT_UPDATE_DELAY = 30000;

    /**
     * The session being recorded; null when there is none. It is set by restoreState or
     * startRecord and reset by clearRecord, and most commands return early while it is null.
     */
    private Record mCurrentRecord;

    /**
     * Debug records that run beside the main one with the basic and fused providers; non-null only
     * when the verbose preference was on at restore or start. Their names start with "verbose_",
     * which onRecordEvent uses to drop their updates.
     */
    private Record mVerboseRecordBasic;
    private Record mVerboseRecordFused;
    /**
     * Limits logAppDeepSleeping to one report per startRecord call.
     */
    private boolean mAppDeepSleepingWarned = false;

    private Timer mNotifRefreshTimer;
    /**
     * Wall-clock millis of the last notification post, read by the throttle in
     * updateRecordNotification.
     */
    private long mLastNotificationUpdate;
    /**
     * Bound to the thread that constructs the service; sendToBeUploaded posts onto it from worker
     * threads.
     */
    private Handler handler = new Handler();

    private Timer mWearRefreshTimer;
    /**
     * Time of the last push to the watch; null until the first push after the timer starts, which
     * forces that first push.
     */
    private Date lastWearRefresh;

    /**
     * True when preferences still name a current record, with null or an empty string meaning no
     * session. It reads only preferences, so it can be asked before the service exists.
     */
    public static boolean shouldBeStarted(){
        String recordIdentifier = App.getPreferences().getString("app.logic.currentRecord.identifier", null);
        return !(recordIdentifier==null || recordIdentifier.equals(""));
    }

    /**
     * Also requires RecordManager to report active recording; a paused or stopped session with a
     * stored name returns false, and onServiceCreated then stops the service.
     */
    public static boolean shouldBeStartedInForeground(){
        String recordIdentifier = App.getPreferences().getString("app.logic.currentRecord.identifier", null);
        boolean recording = RecordManager.isRecording();
        return !(recordIdentifier==null || recordIdentifier.equals("")) && recording;
    }

    @Override
    public void onServiceCreated(){

        // restoreState rebuilds mCurrentRecord from the stored name, so the state check and the
        // pauseRecord call below act on that record.
        restoreState();
        if(shouldBeStartedInForeground()){
            // The service enters the foreground with a placeholder before any other work;
            // buildRecordNotification later swaps in the real content under the same id.
            Notification notif = buildDummyNotification();
            GLog.d("ServiceManagement", "startForeground on " + this.getClass().getName() + " called with a dummy notification!");
            try{
                startForeground(NOTIF_RECORDING, notif);
                // Checked after entering the foreground; a SecurityException from either this call
                // or startForeground lands in the catch below.
                GLVPermissionsManager.throwIfMissingLocationPermissions(this);
            }
            catch (SecurityException se){
                // If we are here, then the GPS permissions were not granted or user
                // revoked them during this precise instant
                GLog.w("ServiceManagement","stopping the service "+ this.getClass().getName() + " immediatly.", se);
                // Pausing keeps the record and its stored name, so the session is not lost when
                // the service shuts down for missing permissions.
                pauseRecord();
                stopSelf();
                ServiceRunner.getRunner(GPSRecorderService.class).stopService();
                return;
            }

            // Listeners are registered only on this path; onServiceDestroyed removes them.
            RecordManager.instance().addListener(this);
            WearableCommunicator.instance().addListener(this);
            GLog.d("WearCommunicator", "GPSRecorderService::addListener()");

            // Start auto recording at start (20 = recording)
            if(mCurrentRecord.getState() == 20){
                // State 20 means RecordManager was already recording. startRecord calls
                // RecordManager's start only in state 19, so for the main record it only restores
                // the stored name, the notification, both timers and the watch state.
                startRecord();
            }
        }
        else{
            // Without a stored name and active recording the service has nothing to do and stops
            // at once.
            GLog.d("ServiceManagement", "stopping the service " + this.getClass().getName() + " immediately.");
            stopSelf();
            ServiceRunner.getRunner(GPSRecorderService.class).stopService();
        }
    }

    /**
     * Placeholder that lets startForeground be called before the live notification can be built;
     * it is marked local-only so it is not bridged to the watch.
     */
    private Notification buildDummyNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(com.fenvelin.universal.R.string.msg_please_wait));
        builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_fiber_manual_record_white_24dp);
        builder.setContentText(getString(com.fenvelin.universal.R.string.msg_please_wait));
        builder.setLocalOnly(true);
        // The "localonly" bridge tag matches the one on the live and warning notifications.
        builder.extend(new NotificationCompat.WearableExtender().setBridgeTag("localonly"));
        return Notifier.instance().buildNotification(builder, "005_RECORD");
    }

    @Override
    public void onServiceDestroyed() {
        RecordManager.instance().removeListener(this);
        WearableCommunicator.instance().removeListener(this);
        GLog.d("WearCommunicator", "GPSRecorderService::removeListener()");
    }

    /**
     * Rebuilds the session from the stored name; with no stored name the fields are left
     * untouched. The verbose records are rebuilt under the same "verbose_basic_" and
     * "verbose_fused_" prefixes that startRecord uses, so their data is found again.
     */
    protected void restoreState(){
        String recordIdentifier = App.getPreferences().getString("app.logic.currentRecord.identifier", null);
        if(recordIdentifier == null) return;
        mCurrentRecord = RecordManager.buildFromName(recordIdentifier);

        if(App.getPreferences().getBoolean("app.debug.recorder.verbose", false)){
            mVerboseRecordBasic = RecordManager.buildFromName("verbose_basic_"+recordIdentifier);
            mVerboseRecordFused = RecordManager.buildFromName("verbose_fused_"+recordIdentifier);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent; the service then keeps running with its
        // restored state.
        if(intent == null) return START_STICKY;
        Uri uri = intent.getData();
        if(uri == null) return START_STICKY;

        if(uri.getScheme().equals("belveria") && uri.getHost().equals("recorder")){
            if(uri.getPath().equals("/start")){
                // States: 19 = ready, 21 = paused
                if(getRecord() != null && getRecord().getState() != 19){
                    if(getRecord().getState() == 21){
                        resumeRecord();
                    }
                    else{
                        startRecord();
                    }
                }
                else{
                    startRecord();
                }

            }
            else if(uri.getPath().equals("/pause")){
                pauseRecord();
            }
            else if(uri.getPath().equals("/stop")){
                stopRecord();
            }
            else if(uri.getPath().equals("/clear")){
                clearRecord();
            }
        }

        // Repeated on every command that carries a URI, not only on creation.
        WearableCommunicator.instance().addListener(this);
        return START_STICKY;
    }

    /**
     * Creates a record if none exists, starts it if it is ready, then persists its name and brings
     * up the notification, the timers and the watch state. It can be called on a record that is
     * already running, since only RecordManager's start is gated on state 19.
     */
    public void startRecord(){
        // Resetting here allows one integrity warning per start.
        mAppDeepSleepingWarned = false;

        if(App.getPreferences().getBoolean("app.debug.saveBattery",true)){
            wakeUp();
        }

        boolean verbose = App.getPreferences().getBoolean("app.debug.recorder.verbose", false);

        if(mCurrentRecord==null){
            // A new record is named "recorder_" plus the current epoch millis. Algorithm and
            // provider are set only at creation, so later preference changes do not affect a
            // restored record.
            mCurrentRecord = RecordManager.buildFromName("recorder_"+(new Date().getTime()));

            String algorithm = App.getPreferences().getString("app.debug.recorder.algorithm", "default");
            mCurrentRecord.setAlgorithm(algorithm);

            // "fused" when optimizeGPS is on or unset, otherwise "basic".
            String provider = App.getPreferences().getBoolean("app.navigation.optimizeGPS",true)?"fused":"basic";
            mCurrentRecord.setLocationProvider(provider);
        }

        // The verbose records are rebuilt on every start, from names derived from the main
        // record's name, so they stay tied to it.
        if(verbose){
            mVerboseRecordBasic = RecordManager.buildFromName("verbose_basic_"+mCurrentRecord.getName());
            mVerboseRecordBasic.setAlgorithm("verbose");
            mVerboseRecordBasic.setLocationProvider("basic");

            mVerboseRecordFused = RecordManager.buildFromName("verbose_fused_"+mCurrentRecord.getName());
            mVerboseRecordFused.setAlgorithm("verbose");
            mVerboseRecordFused.setLocationProvider("fused");
        }

        // 19 = ready
        if(mCurrentRecord.getState() == 19){
            // A record in any other state, for example one restored while already recording, is
            // not started a second time.
            RecordManager.instance().startRecord(mCurrentRecord);
        }

        if(verbose){
            if(mVerboseRecordBasic!=null && mVerboseRecordBasic.getState() == 19) RecordManager.instance().startRecord(mVerboseRecordBasic);
        }

        if(verbose){
            if(mVerboseRecordFused!=null && mVerboseRecordFused.getState() == 19) RecordManager.instance().startRecord(mVerboseRecordFused);
        }

        // Persisting the name is what lets shouldBeStarted, shouldBeStartedInForeground and
        // restoreState find this session after the service is recreated.
        App.getPreferences().putString("app.logic.currentRecord.identifier", mCurrentRecord.getName());

        // buildRecordNotification puts the service in the foreground with the live notification;
        // it would do nothing only if mCurrentRecord were null, which cannot happen at this point.
        buildRecordNotification();
        startNotifRefreshTimer();
        startWearRefreshTimer();
        sendRecordStateToWear(RecorderState.RECORDING);
        AnalyticsReporter.instance().trackEvent("event_record_start");
    }

    /**
     * Pushes a snapshot of live values to the watch under "measures" in an UPDATE_RECORDER_VALUES
     * event. It is called by the watch timer on that timer's thread and on
     * FORCE_RECORDER_DATA_REFRESH.
     */
    private void sendDataToWear(){
        Record record = mCurrentRecord;
        if(record == null) return;
        RecordDatabase db = record.getDatabase();
        // "speed.average" and "distance.registered" are sent as the record's last stored Measure;
        // the other keys get special handling in the loop below.
        String[] keys = {
                "speed.average",
                "custom.speed.instant",
                "distance.registered",
                "duration",
                "custom.height.uphill",
                "custom.height.downhill"
        };

        HashMap<String, Object> bundle = new HashMap<>();
        HashMap<String, Object> values = new HashMap<>();

        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(5);
        formatter.setUnitDisplay(false);

        for(int i=0; i<keys.length; i++){
            String key = keys[i];
            // The stored measure is fetched for every key, but the speed and height branches
            // replace it with a freshly built one.
            Measure m = db.getLastMeasure(key);
            // Duration is sent as a nested map holding the stored value and the time it was
            // measured, not as a Measure; nothing is sent without a stored measure.
            if(key.equals("duration")){
                if(m!=null){
                    HashMap<String, Object> time = new HashMap<>();
                    time.put("duration", m.getValue());
                    time.put("time", m.getTime());
                    values.put(key, time);
                }
            }
            else if(key.equals("custom.speed.instant")){
                // This is only to display some light instant speed on watch (in km/h)
                GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
                // The database value is ignored: a new Measure is built from the location
                // manager's current km/h speed and the current time, and it is put in the map even
                // when the speed is null.
                long currentTime = System.currentTimeMillis();
                Double speed = locationManager.getSpeedKmh();
                m = new Measure(currentTime, speed);
                values.put(key, m);
            }
            else if(key.equals("custom.height.downhill")){
                // Descent, like ascent below, comes from the live recorder and not from the
                // database. It is sent only when that recorder is a DenivInfoImpl with a non-null
                // value; otherwise the key is left out of the map.
                if(mCurrentRecord!=null){
                    LocationRecorder recorder = RecordManager.instance().getLocationRecorderForRecord(mCurrentRecord);
                    if(recorder instanceof DenivInfoImpl){
                        DenivInfo denivInfo = ((DenivInfoImpl) recorder).getDenivInfo();
                        if(denivInfo!=null){
                            Double descent =  denivInfo.getNegden();
                            if(descent !=null){
                                long currentTime = System.currentTimeMillis();
                                m = new Measure(currentTime, descent);
                                values.put(key, m);
                            }
                        }
                    }
                }
            }
            else if(key.equals("custom.height.uphill")){
                if(mCurrentRecord!=null){
                    LocationRecorder recorder = RecordManager.instance().getLocationRecorderForRecord(mCurrentRecord);
                    if(recorder instanceof DenivInfoImpl){
                        DenivInfo denivInfo = ((DenivInfoImpl) recorder).getDenivInfo();
                        if(denivInfo != null){
                            Double ascent = denivInfo.getPosden();
                            if(ascent!=null){
                                long currentTime = System.currentTimeMillis();
                                m = new Measure(currentTime, ascent);
                                values.put(key, m);
                            }
                        }
                    }
                }
            }
            else{
                // Plain keys are left out while the record has no measure for them yet.
                if(m!=null) values.put(key, m);
            }
        }

        if(values.size()>0){
            bundle.put("measures", values);

            WearableCommunicator.instance().sendEventAsync("UPDATE_RECORDER_VALUES", bundle);
        }

    }

    /**
     * Pauses the main record and any verbose ones, forces a notification refresh and stops both
     * timers so no periodic updates run while paused. It has no effect without a current record.
     */
    public void pauseRecord() {
        if(mCurrentRecord ==null) return;
        RecordManager.instance().pauseRecord(mCurrentRecord);
        if(mVerboseRecordBasic != null) RecordManager.instance().pauseRecord(mVerboseRecordBasic);
        if(mVerboseRecordFused != null) RecordManager.instance().pauseRecord(mVerboseRecordFused);
        updateRecordNotification(true);
        stopNotifRefreshTimer();
        stopWearRefreshTimer();
        sendRecordStateToWear(RecorderState.PAUSED);
    }

    /**
     * Publishes the state as a bundle named "recorder_state" instead of an event, carrying the
     * enum constant's name.
     */
    private void sendRecordStateToWear(RecorderState recorderState){

        Bundle b = new Bundle();
        b.putString("recorder_state", recorderState.name());

        WearableCommunicator.instance().setBundleAsync(b, "recorder_state");
    }

    /**
     * Mirrors pauseRecord: it resumes every record, forces a notification refresh, restarts both
     * timers and plays the start bell. The foreground notification is reposted under the same id
     * rather than rebuilt through startForeground.
     */
    public void resumeRecord() {
        if(mCurrentRecord ==null) return;
        RecordManager.instance().resumeRecord(mCurrentRecord);
        if(mVerboseRecordBasic != null) RecordManager.instance().resumeRecord(mVerboseRecordBasic);
        if(mVerboseRecordFused != null) RecordManager.instance().resumeRecord(mVerboseRecordFused);
        updateRecordNotification(true);
        startNotifRefreshTimer();
        AudioUtils.playSound(this, R.raw.record_start_bell);
        startWearRefreshTimer();
        sendRecordStateToWear(RecorderState.RECORDING);
    }

    /**
     * Stopping through this overload reports event_record_end; clearRecord uses the false variant.
     */
    public void stopRecord(){
        stopRecord(true);
    }

    /**
     * Stops every record, refreshes the notification once, cancels both timers and tells the
     * watch. The service and the stored name stay in place until clearRecord runs.
     */
    public void stopRecord(boolean reportToAnalytics){
        if(mCurrentRecord ==null) return;
        RecordManager.instance().stopRecord(mCurrentRecord);
        if(mVerboseRecordBasic != null) RecordManager.instance().stopRecord(mVerboseRecordBasic);
        if(mVerboseRecordFused != null) RecordManager.instance().stopRecord(mVerboseRecordFused);
        updateRecordNotification(true);
        stopNotifRefreshTimer();
        stopWearRefreshTimer();
        sendRecordStateToWear(RecorderState.STOPPED);

        // The fitness session is stopped only when a provider exists, the health preference is
        // enabled and app.logic.isTracking is false; a PermissionDeniedException is logged and
        // otherwise ignored.
        FitnessProvider fitness = PlatformSpecificUtils.getFitnessProvider();
        boolean googlefitEnabled = App.getPreferences().getBoolean("app.user.health.googlefit.enabled", false);
        if(fitness!= null && !App.getPreferences().getBoolean("app.logic.isTracking",false) && googlefitEnabled){
            try {
                fitness.stop();
            }
            catch (PermissionDeniedException pde){
                GLog.d("FITNESS_PROVIDER", pde.getMessage());
            }
        }

        if(reportToAnalytics) AnalyticsReporter.instance().trackEvent("event_record_end");
    }

    /**
     * Ends the session: it stops the records, clears their data on a worker thread, forgets the
     * stored name, removes the notification and stops the service.
     */
    public void clearRecord(){
        stopRecord(false);
        // The fields are copied into finals because they are set to null below, which usually
        // happens before the worker thread runs.
        final Record record = mCurrentRecord;
        final Record recordVerboseBasic = mVerboseRecordBasic;
        final Record recordVerboseFused = mVerboseRecordFused;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The verbose records are written to flat files before they are cleared; the
                // preference is read when the thread runs, not when clearRecord is called.
                if(App.getPreferences().getBoolean("app.debug.recorder.verbose", false)){
                    if(recordVerboseBasic != null) recordVerboseBasic.getDatabase().generateFlatFile();
                    if(recordVerboseFused != null) recordVerboseFused.getDatabase().generateFlatFile();
                }
                RecordManager.instance().clearRecord(record);
                if(recordVerboseBasic != null) RecordManager.instance().clearRecord(recordVerboseBasic);
                if(recordVerboseFused != null) RecordManager.instance().clearRecord(recordVerboseFused);
            }
        };

        Thread t = new Thread(r);
        t.start();

        mCurrentRecord =null;
        mVerboseRecordBasic = null;
        mVerboseRecordFused = null;

        // Clearing the stored name makes shouldBeStarted return false, so a recreated service
        // stops itself instead of restoring this session.
        App.getPreferences().putString("app.logic.currentRecord.identifier", null);
        App.getPreferences().putInt("app.logic.recordSize", 0);
        warnEvent(EVENT_RECORD_CLEARED, null);
        letSleeping();
        // clearRecordNotification leaves the foreground before stopSelf runs.
        clearRecordNotification();

        GLog.d("ServiceManagement", "stopping the service "+ this.getClass().getName() + " immediatly.");
        stopSelf();
        ServiceRunner.getRunner(GPSRecorderService.class).stopService();

    }

    /**
     * Turns the current record into a stored trail. A null trail makes the worker build one with a
     * default name and description; a given one is filled in. Success ends with clearRecord, while
     * failure leaves the session in place and reports EVENT_RECORD_NOT_SAVED.
     */
    public void saveRecord(final Trails trail){
        // The records are stopped on the calling thread before the worker starts, so the path is
        // read from a stopped record.
        stopRecord();
        final Record record = mCurrentRecord;
        final Record recordVerboseBasic = mVerboseRecordBasic;
        final Record recordVerboseFused = mVerboseRecordFused;
        // This handler belongs to the thread that calls saveRecord; clearRecord is posted back to
        // it once saving succeeds.
        final Handler handler = new Handler();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // With no current record the worker does nothing: no event is sent and the session
                // is not cleared.
                if(record == null) return;
                try {
                    File logFileBasic = null;
                    File logFileFused= null;
                    if(recordVerboseBasic != null) logFileBasic = recordVerboseBasic.getDatabase().generateFlatFile();
                    if(recordVerboseFused != null)logFileFused = recordVerboseFused.getDatabase().generateFlatFile();

                    LocationPath path = record.getDatabase().getLocationPath();
                    Trails eTrail = trail;
                    if(eTrail == null){
                        eTrail = new Trails();
                        // The default name uses the record's start date in the locale's short date
                        // and time format; name and description are stored under the current
                        // language code only.
                        Date now = record.getStartDate();

                        // Set Name
                        DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                        eTrail.setName(Locale.getDefault().getLanguage(), getString(R.string.word_recording_of_date, format.format(now)));

                        // Set Description
                        eTrail.setDesc(Locale.getDefault().getLanguage(), getString(R.string.word_recording_done_with, getString(com.appyvet.rangebar.R.string.app_name))+".");
                    }

                    // The first free not-yet-synced id for "trail" becomes the trail's id,
                    // narrowed to int.
                    long curTime = DatabaseHelper.getDataDatabase().getFirstAvailableNotSyncID("trail");
                    eTrail.setId((int) curTime);
                    // Set Date
                    Date now = record.getStartDate();
                    eTrail.setCreationDate(now);

                    // Set Author
                    int pseudoID = App.getPreferences().getInt("app.user.id", -2);
                    String pseudo = App.getPreferences().getString("app.user.publishName", "Anonymous");
                    STUsers owner = new STUsers();
                    owner.setUserId(pseudoID);
                    owner.setPublishName(pseudo);
                    eTrail.setIdUserOwner(owner);

                    // Verbose flat files are moved into recorder_logs and named after the start
                    // time in millis, so each saved session keeps its own pair of logs.
                    if(logFileBasic != null){
                        String newLogFilename = "flatfile_verbose_basic_recorder_" + now.getTime() + ".txt";
                        logFileBasic.renameTo(new File(GLVStorageOptions.getCurrentStoragePath()+ "/recorder_logs/" + newLogFilename));
                    }

                    if(logFileFused != null){
                        String newLogFilename = "flatfile_verbose_fused_recorder_" + now.getTime() + ".txt";
                        logFileFused.renameTo(new File(GLVStorageOptions.getCurrentStoragePath()+ "/recorder_logs/" + newLogFilename));
                    }

                    // Each location becomes a point with X longitude, Y latitude, Z elevation and
                    // M the location time, marked as three-dimensional.
                    Point[] pointList = new Point[path.getCountOfPoints()];
                    for(int i=0; i<path.getCountOfPoints(); i++){
                        Location p = path.getLocationAtIndex(i);
                        pointList[i] = new Point();
                        pointList[i].setX(p.getLongitude());
                        pointList[i].setY(p.getLatitude());
                        pointList[i].setZ(p.getElevation());
                        pointList[i].setM(p.getTime());
                        pointList[i].dimension = 3;
                    }

                    // The line string's text form is stored as the trace, and the first point
                    // supplies the trail's start coordinates and altitude.
                    LineString ls = new LineString(pointList);
                    eTrail.setTrace_wkt(ls.toString());
                    // With an empty path an exception is raised no later than this line; it
                    // reaches the outer catch, which sends EVENT_RECORD_NOT_SAVED and leaves the
                    // record uncleared.
                    eTrail.setLatitude(pointList[0].y);
                    eTrail.setLongitude(pointList[0].x);
                    eTrail.setAltitude(pointList[0].z);
                    // The path distance is truncated to an int, e.g. 1234.9 becomes 1234.
                    eTrail.setLength((int) path.getDistance());
                    eTrail.setDetailed(true);

                    // Tags the trail with the trail_source criterion set to "mobile", named from
                    // the localized resource.
                    Criteria trailSource = new Criteria(1500);
                    trailSource.setNameAll(App.getGlobalResources().getString(R.string.criteria_trail_source));
                    trailSource.setAlias("trail_source");
                    eTrail.addCriteria(trailSource, "mobile");

                    // The trail is stored before the saved event and the upload queueing, so both
                    // refer to a trail already in the local database.
                    DatabaseHelper.getDataDatabase().storeTrail(eTrail, null);


                    Trail converted = new TrailConverter().convert(eTrail);
                    warnEvent(EVENT_RECORD_SAVED, converted);

                    // sendToBeUploaded posts to the service's handler, so the upload is queued on
                    // that thread and not on this worker.
                    sendToBeUploaded(eTrail);

                    // A failed GPX export is logged and reported, but it neither undoes the save
                    // nor skips the clearing.
                    try{
                        // Also create a GPX file if possible
                        ImportManager.exportGpxFile(eTrail);
                    }
                    catch (Exception e){
                        GLog.i("filetoopen", "GPX export failed");
                        e.printStackTrace();
                        PlatformSpecificUtils.logExceptionToCrashService(e);
                    }

                    // clearRecord runs on the handler's thread only after every step above has
                    // succeeded; it also stops the service.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            clearRecord();
                        }
                    });
                }
                catch (Exception e){
                    // Any failure before the post lands here: the session stays, nothing is
                    // cleared, and warnEvent is called from the worker thread with null data.
                    e.printStackTrace();
                    PlatformSpecificUtils.logExceptionToCrashService(e);
                    warnEvent(EVENT_RECORD_NOT_SAVED, null);
                }
            }
        };

        Thread t = new Thread(r);
        t.start();

    }

    /**
     * Queues the trail by id only: a bare Trail carrying that id is handed to
     * DataDownloadServiceController, which is then started.
     */
    private void sendToBeUploaded(final Trails trails){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Trail t = new Trail();
                t.setID(trails.getId().intValue());
                DataDownloadServiceController.instance().addTrailToUploads(t);

                // Now start the data download controller
                DataDownloadServiceController.instance().start();
            }
        };

        handler.post(r);
    }

    /**
     * Null when no session exists.
     */
    public Record getRecord(){return mCurrentRecord;}

    /**
     * Restarts the watch timer from scratch by cancelling any previous timer and resetting
     * lastWearRefresh, so the first tick after WEAR_UPDATE_DELAY pushes whenever the watch is
     * reachable.
     */
    private void startWearRefreshTimer(){
        stopWearRefreshTimer();
        lastWearRefresh = null;
        mWearRefreshTimer = new Timer("WearRefreshTimer");
        mWearRefreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(WearableCommunicator.instance().isCounterpartReachable()){
                    Date currentDate = new Date();
                    // With screen_on true every 5 s tick pushes. With it false, a push needs more
                    // than 30000 ms since the last one: after a push at 5 s, the tick at 35 s sees
                    // exactly 30000 and skips, so the next push comes at 40 s, about every 35 s.
                    if(App.getPreferences().getBoolean("app.watch.screen_on", true) || lastWearRefresh ==null || (currentDate.getTime() - lastWearRefresh.getTime()) > WEAR_AMBIENT_UPDATE_DELAY){
                        lastWearRefresh = currentDate;
                        sendDataToWear();
                    }
                }
            }
        }, WEAR_UPDATE_DELAY, WEAR_UPDATE_DELAY);
    }

    /**
     * Each tick calls updateRecordNotification(false) on the timer's own thread, so the throttle
     * there still applies.
     */
    private void startNotifRefreshTimer(){
        stopNotifRefreshTimer();
        mNotifRefreshTimer= new Timer("NotifRefreshTimer");
        mNotifRefreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateRecordNotification(false);
            }
        }, NOTIF_UPDATE_DELAY, NOTIF_UPDATE_DELAY);
    }

    /**
     * Does nothing when no timer runs; cancel stops any further ticks.
     */
    private void stopNotifRefreshTimer(){
        if(mNotifRefreshTimer !=null){
            mNotifRefreshTimer.cancel();
            mNotifRefreshTimer = null;
        }
    }

    /**
     * Also resets lastWearRefresh, so a later start pushes on its first tick.
     */
    private void stopWearRefreshTimer(){
        if(mWearRefreshTimer !=null){
            mWearRefreshTimer.cancel();
            mWearRefreshTimer = null;
            lastWearRefresh = null;
        }
    }

    private PendingIntent obtainPendingIntentAction(int requestCode, String action){
        Intent intent = new Intent(this, GPSRecorderService.class);
        intent.setData(Uri.parse("belveria://recorder/"+action));
        return PendingIntents.getService(this, requestCode, intent, 0);
    }

    /**
     * Builds the live notification from the record's state and its last distance and duration
     * measures; it returns null without a current record. The custom view's layout depends on the
     * recordingExtended preference.
     */
    private Notification createRecordNotification(){

        if(mCurrentRecord == null) return null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        RemoteViews customView;
        if(App.getPreferences().getBoolean("app.notifications.recordingExtended", false)){
            AdvancedRecordingNotificationWidget notifWidget = new AdvancedRecordingNotificationWidget(this, mCurrentRecord);
            customView = notifWidget.build();
        }
        else{
            RecordingNotificationWidget notifWidget = new RecordingNotificationWidget(this, mCurrentRecord);
            customView = notifWidget.build();
        }



        // States: 19 = ready, 20 = recording, 22 = ended
        String title = null;
        // isPaused is tested before the state codes, so a paused record always shows play. An
        // ended record gets no action, and any other state leaves the title null.
        if(mCurrentRecord.isPaused()){
            title = getString(com.appyvet.rangebar.R.string.app_name) + " \u2022 " + getString(R.string.word_record_state_paused);
            builder.addAction(R.drawable.ic_play_arrow_white_24dp, getString(R.string.word_action_play_pause), obtainPendingIntentAction(REQUEST_BUTTON_START, "start"));
        }
        else if(mCurrentRecord.getState() == 19){
            title = getString(com.appyvet.rangebar.R.string.app_name) + " \u2022 " + getString(R.string.word_record_state_ready);
            builder.addAction(R.drawable.ic_play_arrow_white_24dp, getString(R.string.word_action_play_pause), obtainPendingIntentAction(REQUEST_BUTTON_START, "start"));
        }
        else if(mCurrentRecord.getState() == 20){
            title = getString(com.appyvet.rangebar.R.string.app_name) + " \u2022 " + getString(R.string.word_record_state_in_progress);
            builder.addAction(com.fenvelin.apps.belveria.R.drawable.ic_pause_white_24dp, getString(R.string.word_action_pause), obtainPendingIntentAction(REQUEST_BUTTON_PAUSE, "pause"));
        }
        else if(mCurrentRecord.getState() == 22){
            title = getString(com.appyvet.rangebar.R.string.app_name) + " \u2022 " + getString(R.string.word_record_state_end);
        }

        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(2);
        Measure m = mCurrentRecord.getDatabase().getLastMeasure("distance.registered");
        long dist = 0;
        // Distance is stored as a Double and truncated to a long before formatting, e.g. 1523.7
        // becomes 1523.
        if(m!=null) dist = ((Double) m.getValue()).longValue();

        DurationFormatter formatter1 = new DurationFormatter(2, Locale.getDefault());
        m = mCurrentRecord.getDatabase().getLastMeasure("duration");
        long duration = 0;
        // Duration is stored as a Long and divided by 1000 before formatting, e.g. 125000 becomes
        // 125.
        if(m!=null) duration = ((Long) m.getValue()).longValue();

        builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_fiber_manual_record_white_24dp);
        builder.setContentTitle(title);
        builder.setContentText(Html.fromHtml("<b>"+getString(R.string.word_length)+":</b> "+formatter.format(dist)+"  \u2022  <b>" + getString(R.string.duration) + ":</b> " + formatter1.format(duration/1000)));
        builder.setAutoCancel(false);
        // Marked ongoing and not auto-cancelled, so it stays in place while the service owns it.
        builder.setOngoing(true);
        builder.setContent(customView);
        builder.setCustomBigContentView(customView);
        builder.setPriority(Notification.PRIORITY_HIGH);
        // Tapping the body opens MainActivity.
        builder.setContentIntent(PendingIntents.getActivity(this, -1, new Intent(this, MainActivity.class),0));
        builder.setLocalOnly(true);
        builder.extend(new NotificationCompat.WearableExtender().setBridgeTag("localonly"));
        return Notifier.instance().buildNotification(builder, "005_RECORD");
    }

    /**
     * Enters the foreground with the live notification, replacing the placeholder under
     * NOTIF_RECORDING, and starts the throttle window. It does nothing without a current record.
     */
    private void buildRecordNotification(){
        Notification notif = createRecordNotification();
        if(notif == null) return;

        GLog.d("ServiceManagement", "startForeground on " + this.getClass().getName() + " called!");
        startForeground(NOTIF_RECORDING, notif);
        mLastNotificationUpdate = System.currentTimeMillis();
    }

    /**
     * Reposts when isImportant is true or NOTIF_UPDATE_DELAY has passed. Example: after a post at
     * 1000 ms, a routine call at 25000 ms sees 31000 < 25000 as false and skips, while one at
     * 32000 ms posts and moves the window.
     */
    private void updateRecordNotification(boolean isImportant){
        // Refresh the notification if the last update is older than NOTIF_UPDATE_DELAY
        // or if the update is important
        if(mLastNotificationUpdate + NOTIF_UPDATE_DELAY < System.currentTimeMillis() || isImportant){
            Notification notification = createRecordNotification();
            if(notification == null) return;
            GLog.d("Notification", "Record notification updated");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIF_RECORDING, notification);
            mLastNotificationUpdate = System.currentTimeMillis();
        }
    }

    private void clearRecordNotification(){
        // Passing false keeps the notification through stopForeground; the cancel below removes it
        // explicitly.
        stopForeground(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIF_RECORDING);
    }

    /**
     * Posts a separate warning notification under its own id when the record grows too large; its
     * sound and vibration follow the recorder alert preferences.
     */
    private void buildRecordTooBigNotification(){

        Uri buzzUri = Uri.parse("android.resource://"+this.getPackageName()+"/"+R.raw.bell_buzz_notification);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(com.fenvelin.apps.belveria.R.string.notification_title_record_too_big));
        builder.setContentText(getString(com.fenvelin.apps.belveria.R.string.notification_caption_record_too_big));
        builder.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_notif_warning_24dp);
        boolean vibrationActive = Notifier.isVibrationActive("app.notifications.alerts.recorder", true);
        if(vibrationActive){
            // The pattern starts with no delay, then vibrates for 1000 ms.
            builder.setVibrate(new long[]{0, 1000});
        }

        boolean soundActive = Notifier.isSoundActive("app.notifications.alerts.recorder", true);
        if(soundActive){
            builder.setSound(buzzUri);
        }

        builder.setContentIntent(PendingIntents.getPendingIntentForMainActivityTab(this, REQUEST_RECORD_PAUSED, 1, Intent.FLAG_ACTIVITY_NEW_TASK));
        builder.setLocalOnly(true);
        builder.extend(new NotificationCompat.WearableExtender().setBridgeTag("localonly"));
        Notification n = Notifier.instance().buildNotification(builder, "GPS_RECORD_WARNING");
        // buildNotification can return null, and in that case nothing is posted.
        if(n==null) return;

        if(vibrationActive){
            // When vibration is enabled, the default vibration flag is added on top of the
            // explicit pattern.
            n.defaults = n.defaults | Notification.DEFAULT_VIBRATE ;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIF_RECORD_TOO_BIG, n);

    }

    /**
     * Reports a background interruption once per start. It sends an analytics event, an exception
     * for the crash reporter whose text names the provider preference and whether battery
     * optimizations are ignored, a persistent preference flag, and EVENT_RECORD_INTEGRITY_ISSUE
     * for listeners.
     */
    private void logAppDeepSleeping(){
        if(!mAppDeepSleepingWarned){
            AnalyticsReporter.instance().trackEvent("event_record_integrity_warning");
            String provider = App.getPreferences().getString("app.navigation.locationProvider", "fused");
            RuntimeException e = null;
            if(AndroidUtils.isIgnoringBatteryOptimizations(App.getApplication())){
                e = new RuntimeException("GPSRecorderService (using " + provider + ") was interrupted - battery optimizations disabled");
            }
            else{
                e = new RuntimeException("GPSRecorderService (using "+provider+") was interrupted");
            }
            CrashReporter.instance().logException(e);
            App.getPreferences().putBoolean("app.logic.backgroundExecutionIssueDetected", true);
            mAppDeepSleepingWarned = true;
            warnEvent(EVENT_RECORD_INTEGRITY_ISSUE, null);
        }
    }

    @Override
    protected void onListenerAdded(ServiceEventListener listener) {
        super.onListenerAdded(listener);
    }

    @Override
    protected void onListenerRemoved(ServiceEventListener listener) {
        super.onListenerRemoved(listener);
    }

    /**
     * Maps RecordManager events onto this service's codes and refreshes the notification. Updates
     * and metadata changes from records named "verbose_..." are dropped, but the state cases have
     * no such filter.
     */
    @Override
    public void onRecordEvent(int event, Object data) {
        switch(event){
            // RecordManager event codes. Started and resumed both report EVENT_RECORD_STARTED, and
            // each state change forces a notification refresh.
            case RecordManager.EVENT_RECORD_STARTED:
                warnEvent(EVENT_RECORD_STARTED, data);
                updateRecordNotification(true);
                break;
            case RecordManager.EVENT_RECORD_PAUSED:
                warnEvent(EVENT_RECORD_PAUSED, data);
                updateRecordNotification(true);
                break;
            case RecordManager.EVENT_RECORD_STOPPED:
                warnEvent(EVENT_RECORD_STOPPED, data);
                updateRecordNotification(true);
                break;
            case RecordManager.EVENT_RECORD_RESUMED:
                warnEvent(EVENT_RECORD_STARTED, data);
                updateRecordNotification(true);
                break;
            case RecordManager.EVENT_RECORD_PHOTO_ADDED:
            case RecordManager.EVENT_RECORD_PHOTO_REMOVED:
            case RecordManager.EVENT_RECORD_POI_ADDED:
            case RecordManager.EVENT_RECORD_POI_EDITED:
            case RecordManager.EVENT_RECORD_POI_REMOVED:
                if(!((Record) data).getName().startsWith("verbose_")){
                    warnEvent(EVENT_RECORD_METADATA_UPDATED, data);
                    updateRecordNotification(false);
                }
                break;
            case RecordManager.EVENT_RECORD_UPDATED:
                Record record = (Record) data;
                if(!record.getName().startsWith("verbose_")){
                    warnEvent(EVENT_RECORD_UPDATED, data);
                    updateRecordNotification(false);

                    // Gaps detected in the recorded data are treated as a background interruption
                    // and reported through logAppDeepSleeping.
                    if(record.getDatabase().areEmptySpacesDetected()){
                        logAppDeepSleeping();
                    }
                }
                break;
            case RecordManager.EVENT_RECORD_TOO_BIG:
                // Acts only while recording, so once pauseRecord has run, later too-big events are
                // ignored. It checks mCurrentRecord, not the record passed in data.
                if(!mCurrentRecord.isPaused()){
                    buildRecordTooBigNotification();
                    warnEvent(EVENT_RECORD_TOO_BIG, null);
                    pauseRecord();
                }

                break;
        }
    }

    @Override
    public void onNodesReceived(List<Node> nodes)  { /* No implementation needed on this side */ }

    @Override
    public void onWearEventSent(HashMap<String, Object> message) { /* No implementation needed on this side */ }

    @Override
    public void onWearEventReceived(String eventName, HashMap<String, Object> message) {
        // Lets the watch ask for an immediate push outside the timer's schedule and throttle.
        switch (eventName){
            case "FORCE_RECORDER_DATA_REFRESH": {
                sendDataToWear();
                break;
            }
        }
    }

    @Override
    public void onWearBundleSent(Bundle bundle) {  /* No implementation needed on this side */}

    @Override
    public void onWearBundleReceived(Bundle bundle, String eventName) {  /* No implementation needed on this side */}

    @Override
    public void onCounterpartReachable() {  /* No implementation needed on this side */}

    @Override
    public void onCounterpartUnreachable() {  /* No implementation needed on this side */}
}
