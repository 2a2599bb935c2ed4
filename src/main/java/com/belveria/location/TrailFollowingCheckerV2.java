/*
 * Wraps a route-progress module and a maneuver module built over one path and instruction list,
 * feeds them Android fixes, and turns their notifications into service callbacks, speech and wear
 * messages. setup reads a Config from preferences, builds the progress module over a five-entry
 * memory store, picks a maneuver strategy by guide mode and registers the observer. reload stops
 * speech, drops both modules, rebuilds and restarts, in that order. checkAlarm combines the
 * progress module's on-track state, a persisted "was on trail" flag and a count of consecutive
 * off-trail checks into one of the alarm codes.
 */
package com.belveria.location;

import android.content.SharedPreferences;
import android.location.Location;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.geo.AndroidLocationConverter;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.routing.RoutingInstruction;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.modules.Config;
import com.fenvelin.libs.tracking.modules.ManeuverModule;
import com.fenvelin.libs.tracking.modules.ModuleObserver;
import com.fenvelin.libs.tracking.modules.RouteProgressModule;
import com.fenvelin.libs.tracking.modules.maneuver.AndyManeuverStrategy;
import com.fenvelin.libs.tracking.modules.maneuver.CompositeManeuverStrategy;
import com.fenvelin.libs.tracking.modules.maneuver.ManeuverStrategy;
import com.fenvelin.libs.tracking.modules.maneuver.instructions.OrientationInstruction;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfo;
import com.fenvelin.libs.tracking.stores.MemoryLocationStore;
import com.belveria.service.GPSTrackerService;

import java.util.List;

public class TrailFollowingCheckerV2 {

    /**
     * Alarm codes returned by checkAlarm: NONE means nothing to signal, CANCEL means on track (or
     * never on track), and the two occurrence codes fire at the first and last trigger counts.
     */
    public static final int ALARM_NONE = -1;
    public static final int ALARM_CANCEL = 400;
    public static final int ALARM_FIRST_OCCURENCE = 200;
    public static final int ALARM_SECOND_OCCURENCE = 300;

    public static final boolean DIRECTION_NORMAL = false;
    public static final boolean DIRECTION_REVERSED = true;
    /**
     * Fixes whose accuracy is above this value are ignored by checkAlarm.
     */
    private static final int LOCATION_ACCURACY_THRESHOLD = 84;

    // number of off-trail checks in a row that triggers the first alarm
    private int mFirstTriggerCount = 2;
    // number of off-trail checks in a row that triggers the second alarm
    private int mLastTriggerCount = 6;

    // number of checks in a row not on trail
    private int mOutOfTrailCount;

    /**
     * Created once in the constructor and kept across reload, which only stops and restarts it.
     */
    private BackgroundSpeechSynthesis mSpeechSynthesis;
    /**
     * Set true at the end of setup and cleared by reload before it rebuilds.
     */
    private boolean mReady;
    private LocationPath mPath;
    private List<RoutingInstruction> mInstructions;
    private ManeuverModule mManeuverModule;
    private RouteProgressModule mProgressModule;
    private Config mConfig;
    /**
     * Kept as a field because buildNotificationForCurrent reuses the same strategy that drives the
     * maneuver module.
     */
    private ManeuverStrategy strategy;
    private GPSTrackerService service;


    /**
     * setup runs here but start does not, so speech stays off until start is called; a null
     * instruction list forces the non-composite strategy in setup.
     */
    public TrailFollowingCheckerV2(GPSTrackerService service, LocationPath path, List<RoutingInstruction> instructions) {
        this.service = service;
        this.mSpeechSynthesis = new BackgroundSpeechSynthesis(service);
        mPath = path;
        mInstructions = instructions;
        setup();
    }

    public void setup() {
        MemoryLocationStore locationStore = new MemoryLocationStore(5);


        mConfig = buildConfigFromSettings();
        mProgressModule = new RouteProgressModule(mConfig, locationStore, mPath);
        PreferenceBasedAverageAheadDistanceCalculator aheadCalculator = new PreferenceBasedAverageAheadDistanceCalculator(2000L, mConfig.aheadAveragePointsCount);
        // The composite strategy is used only when guide mode is 0 and instructions exist; for
        // example mode 0 with null instructions, or mode 1, both fall back to
        // AndyManeuverStrategy.
        if (App.getPreferences().getInt("app.logic.currentGuideMode", 0) == 0 && mInstructions != null) {
            strategy = new CompositeManeuverStrategy(mConfig, mInstructions, aheadCalculator);
        } else {
            strategy = new AndyManeuverStrategy(mConfig, aheadCalculator);
        }
        mManeuverModule = new ManeuverModule(mConfig, mProgressModule, strategy);
        // Each notification goes first to the service's instruction callback, then to speech, then
        // to the wear device.
        mManeuverModule.addObserver((ModuleObserver<Navigation.Notification>) notification -> {
            handleNotification(notification);
            mSpeechSynthesis.handleNotification(notification);
            service.sendRoadbookNotificationToWear(notification);
        }, Navigation.Notification.class);

        mReady = true;
    }

    /**
     * Nulling the modules before setup makes provideLocation, checkAlarm and the getters return
     * early during the rebuild; setup rereads preferences, so config changes take effect here. The
     * off-trail counter and persisted flag carry over.
     */
    public void reload(){
        stop();
        mReady = false;
        mProgressModule = null;
        mManeuverModule = null;
        setup();
        start();
    }

    public void start(){
        mSpeechSynthesis.start();
    }
    public void stop(){
        mSpeechSynthesis.stop();
    }

    public boolean isReady(){
        return mReady;
    }

    /**
     * Synchronized so fixes reach the progress module one at a time; fixes arriving while no
     * module exists are dropped.
     */
    public synchronized void provideLocation(Location location){
        if(mProgressModule == null){
            return;
        }
        GPSLocation loc = AndroidLocationConverter.toGPSLocation(location);
        mProgressModule.provideLocation(loc);
    }


    private void handleNotification(Navigation.Notification notification) {
        service.onInstructionReceived(notification);
    }

    /**
     * Increments or resets the counter; checkAlarm with update false only reads the current count
     * and flag.
     */
    public int updateAlarm(GLVLocationManager glvLocationManager) {
        return checkAlarm(glvLocationManager, true);
    }

    /**
     * Worked case with triggers 2 and 6 after being on track: off-track updates give count 1 →
     * NONE, 2 → FIRST, 3 to 5 → NONE, 6 → SECOND, 7 and beyond → NONE, since only exact equality
     * fires. An on-track update resets the count to 0.
     */
    public int checkAlarm(GLVLocationManager location, boolean update) {
        if(mProgressModule == null){
            return ALARM_NONE;
        }
        // horizontal precision only
        if (!location.isLocationValid() || !(location.getAccuracy() <= LOCATION_ACCURACY_THRESHOLD)) {
            // Invalid or inaccurate fixes return here without touching the counter or the flag.
            return ALARM_NONE;
        }

        // The on-track branch returns CANCEL whether or not update is set; only with update does
        // it reset the count and persist the flag.
        if (mProgressModule.getCurrentState().isOnTrack()) {
            if (update) {
                mOutOfTrailCount = 0;
                flagWasOnTrail(true);
            }
            return ALARM_CANCEL;
        } else if (wasOnTrail()) {
            if (update) {
                mOutOfTrailCount += 1;
            }
            if (mOutOfTrailCount == mFirstTriggerCount || mOutOfTrailCount == mLastTriggerCount) {
                if (mOutOfTrailCount == mFirstTriggerCount)
                    return ALARM_FIRST_OCCURENCE;
                else
                    return ALARM_SECOND_OCCURENCE;
            } else {
                return ALARM_NONE;
            }
        } else {
            // Off track but never on track yet: nothing to alarm about, so any pending alarm is
            // cancelled.
            return ALARM_CANCEL;
        }
    }

    private void flagWasOnTrail(boolean onTrail) {
        SharedPreferences.Editor editor = App.getPreferences().getSharedPreferences().edit();
        editor.putBoolean("app.logic.wasOnTrail", onTrail);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private boolean wasOnTrail() {
        return App.getPreferences().getSharedPreferences().getBoolean("app.logic.wasOnTrail", false);
    }

    /**
     * Stable once the progress module's debug history holds at least 5 locations; a null history
     * counts as unstable.
     */
    public boolean arePositionsStable(){
        if(mProgressModule == null){
            return false;
        }
        List<com.fenvelin.libs.maps.Location> locations = mProgressModule.getDebugInfo().historicLocations;
        return locations != null && locations.size() >= 5;
    }

    public Navigation.Instruction getRoadbookInstruction(){
        if(mManeuverModule == null){
            return null;
        }
        return mManeuverModule.getCurrentInstruction();
    }

    /**
     * Returns 0 for a missing module, a missing instruction or a non-orientation instruction, so 0
     * cannot be told apart from a real direction of 0.
     */
    @Deprecated
    public float getRoadbookAngle(){
        if(mManeuverModule == null){
            return 0f;
        }
        Navigation.Instruction instruction = mManeuverModule.getCurrentInstruction();
        if(instruction == null){
            return 0f;
        }
        if(!(instruction instanceof OrientationInstruction)) {
            return 0f;
        }
        OrientationInstruction orientationInstruction = ((OrientationInstruction) instruction);
        return orientationInstruction.getDirection();
    }

    public ProgressInfo getNavInfo() {
        if(mProgressModule == null){
            return null;
        }
        return mProgressModule.getCurrentState();
    }

    public ManeuverModule.DebugInfo getManeuverDebugInfo(){
        if(mManeuverModule == null){
            return null;
        }
        return mManeuverModule.getDebugInfo();
    }

    public RouteProgressModule.DebugInfo getProgressDebugInfo(){
        if(mProgressModule == null){
            return null;
        }
        return mProgressModule.getDebugInfo();
    }


    /**
     * Returns null when there is no current instruction; the progress info is passed to the
     * strategy as it is.
     */
    public Navigation.Notification buildNotificationForCurrent(){
        Navigation.Instruction instruction = getRoadbookInstruction();
        ProgressInfo info = getNavInfo();
        if(instruction == null){
            return null;
        }
        return strategy.buildNotificationFromInstruction(instruction, info);
    }

    /**
     * Builds the navigation Config from debug preferences, each read with a default. Values stored
     * as strings and read with Integer.parseInt or Double.parseDouble throw NumberFormatException
     * when not numeric, which propagates out of setup.
     */
    private Config buildConfigFromSettings() {
        int headSize = App.getPreferences().parseStringAsInt("app.debug.navigation.head.count",5);
        int headDistanceForCalc = App.getPreferences().parseStringAsInt("app.debug.navigation.head.initDistance", 0);
        int gapDistance = App.getPreferences().parseStringAsInt("app.debug.navigation.head.betweenDistance", 5);
        int tailSize = App.getPreferences().parseStringAsInt("app.debug.navigation.tail.count", 5);
        int tailDistance = App.getPreferences().parseStringAsInt("app.debug.navigation.tail.minDistance", 5);
        int purgeDirectionsChangeCount = App.getPreferences().parseStringAsInt("app.debug.navigation.tail.purgeDirectionsChangeCount", 2);
        double purgeDirectionsChangeTolerance = App.getPreferences().parseStringAsDouble("app.debug.navigation.tail.purgeDirectionsChangeTolerance", 35);
        double purgeDirectionsChangeToleranceValidity = App.getPreferences().parseStringAsDouble("app.debug.navigation.tail.purgeDirectionsChangeToleranceValidity", 60);
        App.getPreferences().parseStringAsDouble("app.debug.navigation.tail.purgeToleranceMin", 40);
        App.getPreferences().parseStringAsDouble("app.debug.navigation.tail.purgeToleranceMax", 100);
        App.getPreferences().parseStringAsDouble("app.debug.navigation.tail.purgeToleranceSpeedThreshold", 50);
        int projectionEnveloppe = App.getPreferences().parseStringAsInt("app.debug.navigation.projection.enveloppe",50);
        int maxDistanceOnTrack = App.getPreferences().parseStringAsInt("app.debug.navigation.projection.maxDistanceOnTrack",40);
        int maxDeltaIndex = App.getPreferences().parseStringAsInt("app.debug.navigation.projection.maxDeltaIndex",10);
        int indicesCount = App.getPreferences().parseStringAsInt("app.debug.navigation.projection.indicesCount",8);
        double indicesThreshold = App.getPreferences().parseStringAsDouble("app.debug.navigation.projection.indicesThreshold",0.6);
        double indexDistancePenaltyFactor = App.getPreferences().parseStringAsDouble("app.debug.navigation.projection.indexDistancePenaltyFactor",0.5);
        int ttshold1 = Integer.parseInt(App.getPreferences().getString("app.debug.navigation.voice.threshold1", "20"));
        int ttshold2 = App.getPreferences().getInt("app.debug.navigation.voice.threshold2b", 45);
        int ttshold3 = Integer.parseInt(App.getPreferences().getString("app.debug.navigation.voice.threshold3", "160"));
        int confirmation = Integer.parseInt(App.getPreferences().getString("app.debug.navigation.voice.confirmation", "2"));
        App.getPreferences().getBoolean("app.navigation.autoVoice", true);
        int instructionDistanceThreshold = Integer.parseInt(App.getPreferences().getString("app.debug.navigation.instruction.threshold", "10"));

        double nearDistanceMultiplier = Double.parseDouble(App.getPreferences().getString("app.Debug.navigation.instruction.nearMultiplier", "1"));
        boolean triggerIntermediates = App.getPreferences().getBoolean("app.navigation.triggerIntermediates", false);

        Config.Builder builder = new Config.Builder()
                .headConfig(headSize, headDistanceForCalc, gapDistance)
                .tailConfig(tailSize, tailDistance)
                .tailPurgeDirectionsConfig(purgeDirectionsChangeTolerance, purgeDirectionsChangeCount, purgeDirectionsChangeToleranceValidity)
                .projectionConfig(projectionEnveloppe, maxDistanceOnTrack, maxDeltaIndex, indicesCount, indicesThreshold, indexDistancePenaltyFactor)
                .ttsThresholds(ttshold1, ttshold2, ttshold3, confirmation)
                .ahead(-1, 15, instructionDistanceThreshold)
                .maneuverFlags(false, triggerIntermediates, nearDistanceMultiplier);
        return builder.build();
    }

    /**
     * The same instance is returned across reloads.
     */
    public BackgroundSpeechSynthesis getSpeechSynthesis() {
        return mSpeechSynthesis;
    }
}
