/*
 * Lazily created singleton that drives the GPSRecorderService through its ServiceRunner. start()
 * builds a fresh Record, configures it from preferences, stores its name as the current record
 * identifier, and then launches the service only if none is running. start(GLVWorkout) does the
 * same and also hands the workout to the platform fitness provider. clear, save, stop and
 * setAllowAutomaticPause each look up the running service and return silently when there is none.
 * Listeners can be registered, but no method here notifies them.
 */
package com.belveria.service;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.universal.fitness.FitnessProvider;
import com.fenvelin.universal.fitness.GLVWorkout;
import com.fenvelin.universal.fitness.PermissionDeniedException;
import com.belveria.data.Record;
import com.belveria.data.managers.RecordManager;

import java.util.Date;

public class GPSRecorderServiceController {
    private static GPSRecorderServiceController __INSTANCE;

    /**
     * Registered listeners are kept in a WeakList, and nothing in this class ever iterates or
     * calls them.
     */
    private WeakList<GPSRecorderManagerListener> mListeners = new WeakList<>();

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized GPSRecorderServiceController instance() {
        if (__INSTANCE == null) __INSTANCE = new GPSRecorderServiceController();
        return __INSTANCE;
    }

    private GPSRecorderServiceController() {
    }
    
    public void addListener(GPSRecorderManagerListener l) {
        mListeners.add(l);
    }
    
    public void removeListener(GPSRecorderManagerListener l) {
        mListeners.remove(l);
    }
    
    public void clear() {
        GPSRecorderService service = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (service==null) return;

        service.clearRecord();
    }

    public void save(Trails trail) {
        GPSRecorderService service = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (service==null) return;

        service.saveRecord(trail);
    }
    
    /**
     * The record and service are started first; a permission denial from the fitness provider is
     * only logged, so recording goes on without the workout.
     */
    public void start(GLVWorkout workout) {
        start();
        FitnessProvider provider = PlatformSpecificUtils.getFitnessProvider();
        if (provider != null) {
            try {
                provider.start(workout);
            } catch (PermissionDeniedException e) {
                GLog.d("FITNESS_PROVIDER", e.getMessage());
            }
        }
    }
    
    public void start() {
        // The name is "recorder_" followed by the current time in milliseconds, so two records
        // started in different milliseconds get different names.
        Record newRecord = RecordManager.buildFromName("recorder_"+new Date().getTime());
        newRecord.setAlgorithm(App.getPreferences().getString("app.debug.recorder.algorithm", "default"));
        // optimizeGPS defaults to true, so the provider is "fused" unless that preference has been
        // turned off.
        newRecord.setLocationProvider(App.getPreferences().getBoolean("app.navigation.optimizeGPS", true) ? "fused" : "basic");
        newRecord.setState(20);
        // The identifier is written before the service is started.
        App.getPreferences().putString("app.logic.currentRecord.identifier", newRecord.getName());
        
        ServiceRunner runner = ServiceRunner.getRunner(GPSRecorderService.class);
        // A service that is already running is not restarted, so a second start() writes a new
        // identifier but leaves the running service as it is.
        if (runner.getService()==null) runner.startServiceSmartly();
    }
    
    public void stop() {
        GPSRecorderService service = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (service == null) return;

        service.stopSelf();
    }
    
    public void setAllowAutomaticPause(boolean allowAutoPause) {
        GPSRecorderService service = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if (service == null) return;

        Record record = service.getRecord();
        // Auto-pause is only changed when the running service currently holds a record; otherwise
        // the call has no effect.
        if (record != null) RecordManager.instance().setAllowCounterPause(record, allowAutoPause);
    }
    
    public interface GPSRecorderManagerListener {
    }
}
