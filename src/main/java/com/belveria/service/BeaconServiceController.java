/*
 * A lazily created singleton starts and stops the beacon. It writes the live flag, frequency and
 * end time to preferences and drives BeaconService through its ServiceRunner. Listeners are held
 * in a WeakList and are only added and removed here.
 */
package com.belveria.service;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.service.ServiceRunner;
import com.belveria.data.Beacon;

import java.util.Date;

public class BeaconServiceController {
    public interface BeaconManagerListener {

    }

    private static BeaconServiceController __INSTANCE;

    private WeakList<BeaconManagerListener> mListeners = new WeakList<>();

    private BeaconServiceController(){}

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public synchronized static BeaconServiceController instance() {
        if (__INSTANCE == null) __INSTANCE = new BeaconServiceController();
        return __INSTANCE;
    }

    public void addListener(BeaconManagerListener listener){
        mListeners.add(listener);
    }
    public void removeListener(BeaconManagerListener listener){
        mListeners.remove(listener);
    }

    public void stop(){
        final BeaconService service = (BeaconService) ServiceRunner.getRunner(BeaconService.class).getService();
        // The flag is cleared before the null check, so a service created later still sees
        // not-live and stops itself.
        App.getPreferences().putBoolean("app.logic.isLive",false);
        if (service == null) return;

        service.stopBeacon();
        service.stopSelf();
    }

    public void start(Beacon beacon) {
        App.getPreferences().putBoolean("app.logic.isLive",true);
        // Frequency and duration are milliseconds, matching the Handler delays and Date
        // comparisons in BeaconService.
        App.getPreferences().putLong("app.logic.beacon.frequency",beacon.getFrequency());
        final long now = new Date().getTime();
        // For example, a duration of 7,200,000 ms gives an end two hours from now.
        final long end = now + beacon.getDuration();
        App.getPreferences().putLong("app.logic.beacon.end",end);

        final ServiceRunner beaconRunner = ServiceRunner.getRunner(BeaconService.class);
        // An already running service is stopped first (which clears live mode, set again here),
        // so the new service's startBeacon picks up the new frequency and end values.
        final BeaconService running = (BeaconService) beaconRunner.getService();
        if (running != null){
            running.stopBeacon();
            App.getPreferences().putBoolean("app.logic.isLive",true);
        }
        // The new service's onServiceCreated reads the live flag and the values stored above.
        beaconRunner.startServiceSmartly();
    }
}
