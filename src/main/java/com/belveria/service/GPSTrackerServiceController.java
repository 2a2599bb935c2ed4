/*
 * Singleton that holds the trail currently opened for guidance, its places, and a cached derived
 * copy of it, while mirroring the open state in preferences and on the wearable. The constructor
 * reopens the trail whose id was persisted. openTrail loads the trail's details, adjusts the
 * guide-mode and optimization preferences, converts the data and passes it to setOpenedTrail.
 * setOpenedTrail stores the trail, takes its distance from the stored route, loads its POIs and
 * notifies listeners. closeTrail resets the preferences and fields and notifies listeners. start
 * and stop control GPSTrackerService, and start needs a trail to be open.
 */
package com.belveria.service;

import android.os.Bundle;
import android.os.Parcel;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.wearable.WearableCommunicator;
import com.fenvelin.maps.entities.RoutingResult;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Trails;
import com.belveria.data.Place;
import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.converters.PlaceConverter;
import com.belveria.data.converters.TrailConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.data.entities.TrailDownloadBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GPSTrackerServiceController {
    private static GPSTrackerServiceController __INSTANCE;

    private WeakList<TrackerManagerListener> mListeners = new WeakList<>();

    private Trail mTrail;
    /**
     * Cache built by getSmartOpenedTrail; it is reset to null whenever mTrail is replaced or
     * cleared, so it is rebuilt from the new trail.
     */
    private Trail mSmartOpenedTrail;
    private ArrayList<Place> mPlaces;

    public static synchronized GPSTrackerServiceController instance() {
        if (__INSTANCE == null) __INSTANCE = new GPSTrackerServiceController();
        return __INSTANCE;
    }

    private GPSTrackerServiceController() {
        // closeTrail writes an empty string, so both null and "" mean no trail was open; otherwise
        // the stored trail is reopened without starting navigation.
        String id = App.getPreferences().getString("app.openedTrail.id", null);
        if (id!=null && !id.equals("")) {
            openTrail(Long.parseLong(id), false);
        }
    }

    public void addListener(TrackerManagerListener l) {
        mListeners.add(l);
    }

    public void removeListener(TrackerManagerListener l) {
        mListeners.remove(l);
    }

    public void setOpenedTrail(Trail trail, boolean startNavigation) {
        // A trail with no trace is reloaded from the database by id through openTrail instead of
        // being stored directly.
        if (trail.getDetails()==null || trail.getDetails().getTrace()==null) {
            openTrail(trail.getID(), startNavigation);
        } else {
            mTrail = trail;
            // Invalidates the derived copy so the next getSmartOpenedTrail call rebuilds it from
            // this trail.
            mSmartOpenedTrail = null;

            RoutingResult result = DatabaseHelper.getDataDatabase().getRouteForTrail(mTrail.getID());
            if (result!=null) {
                // When a route exists, the trail's distance becomes the routed path length,
                // truncated to a long.
                mTrail.setDistance((long)result.getPath().getLength());
            }

            ArrayList<Pois> pois = DatabaseHelper.getDataDatabase().getPoisOfTrail(trail.getID());
            PlaceConverter converter = new PlaceConverter();
            mPlaces = (ArrayList<Place>)converter.convert(pois);

            for(TrackerManagerListener l : mListeners.toArrayList()) {
                l.onTrailChanged(mTrail, startNavigation);
            }
        }
    }

    public Trail getOpenedTrail() {
        return mTrail;
    }

    /**
     * Returns null when no trail is open; otherwise it builds the derived copy once and serves it
     * from the cache until the trail changes.
     */
    public Trail getSmartOpenedTrail() {
        if (mTrail == null) return null;
        if (mSmartOpenedTrail != null) return mSmartOpenedTrail;

        ObjectIndex index = DatabaseHelper.getDataDatabase().getIndexForObject(mTrail.getID(), "trail");
        TrailDownloadBehavior behavior = null;
        if (index != null) {
            behavior = TrailDownloadBehavior.fromText(index.getObjectBehavior());
        }

        // A write-and-read round trip through a Parcel creates an independent Trail, so reversing
        // or replacing the copy's trace leaves mTrail untouched.
        Parcel parcel = Parcel.obtain();
        mTrail.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Trail copy = Trail.CREATOR.createFromParcel(parcel);

        // The trace is reversed when the trail's index entry carries a behavior that inverseOf
        // accepts.
        if (TrailDownloadBehavior.inverseOf(behavior)) {
            LocationPath path = copy.getDetails().getTrace().toLocationPath();
            LocationPath reversed = path.reversedLocationPath();
            copy.getDetails().setTrace(new Trace(reversed));
        }

        // Check if there is a result to be used if optimization is selected
        if (App.getPreferences().getBoolean("app.logic.trail.isOptimized", false)) {
            // The route's distance and WKT trace replace the copy's values only when the optimized
            // preference is on and a route is stored; in every other case the copy is cached as it
            // stands.
            RoutingResult result = DatabaseHelper.getDataDatabase().getRouteForTrail(mTrail.getID());
            if (result!=null) {
                copy.setDistance((long)result.getPath().getLength());
                copy.getDetails().setTrace(Trace.fromWKT(result.getPathWkt()));
                mSmartOpenedTrail = copy;
            } else {
                mSmartOpenedTrail = copy;
            }
        } else {
            mSmartOpenedTrail = copy;
        }

        return mSmartOpenedTrail;
    }

    public List<Place> getPlacesOfOpenedTrail() {
        return mPlaces;
    }

    public void openTrail(long trailID, boolean startNavigation) {
        // The id is persisted before the lookup; if the trail is not found, closeTrail immediately
        // overwrites it with "".
        App.getPreferences().putString("app.openedTrail.id", ""+trailID);

        Trails trails = DatabaseHelper.getDataDatabase().getTrailDetails(trailID);
        if (trails == null) {
            closeTrail();
        } else {
            // Guide mode 0 needs a stored route; without one, optimization is turned off and the
            // mode is switched to 1. Example: mode 0 with no route gives isOptimized=false and
            // currentGuideMode=1.
            if (App.getPreferences().getInt("app.logic.currentGuideMode", 0)==0) {
                // Without a route, the roadbook guide mode cannot be used
                RoutingResult startResult = DatabaseHelper.getDataDatabase().getRouteForTrail(trailID);
                if (startResult==null) {
                    App.getPreferences().putBoolean("app.logic.trail.isOptimized", false);
                    App.getPreferences().putInt("app.logic.currentGuideMode", 1);
                    GLog.w(this, "Cannot use the Roadbook guide mode (current) because route is not present. Swap to guide mode: compass.");
                }
            } else {
                // Control the behavior of the trail
                ObjectIndex index = DatabaseHelper.getDataDatabase().getIndexForObject(trailID, "trail");
                // A trail without an index entry has no download behavior, as a disabled one.
                TrailDownloadBehavior behavior = index == null ? null : TrailDownloadBehavior.fromText(index.getObjectBehavior());
                // In other modes, the optimized flag follows route presence only for trails with a
                // non-disabled download behavior; otherwise the flag keeps its previous value.
                if (behavior != null && !behavior.equals(TrailDownloadBehavior.TRAIL_DOWNLOAD_BEHAVIOR_DISABLED)) {
                    RoutingResult result = DatabaseHelper.getDataDatabase().getRouteForTrail(trailID);
                    App.getPreferences().putBoolean("app.logic.trail.isOptimized", result==null ? false : true);
                }
            }
            TrailConverter converter = new TrailConverter();
            // The converter is put in offline mode before converting the database details.
            converter.setOffline(true);
            setOpenedTrail(converter.convert(trails), startNavigation);

            App.getPreferences().putBoolean("app.logic.trailGraph.displayed", true);
        }
        // This bundle is sent after either branch, including the one where closeTrail has already
        // sent its own bundle.
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_trail_open", true);

        // Use a random magic number to always provoke a change event.
        bundle.putInt("magic_number", (new Random()).nextInt(10000));

        // The random value makes successive bundles differ, so even repeated opens produce a
        // change on the wearable side.
        WearableCommunicator.instance().setBundleAsync(bundle, "trail_open_state");
    }

    /**
     * Listeners are notified before the fields are cleared, so getOpenedTrail still returns the
     * old trail inside onTrailClosed.
     */
    public void closeTrail() {
        App.getPreferences().putString("app.openedTrail.id", "");
        App.getPreferences().putBoolean("app.logic.trailReviewed", false);
        App.getPreferences().putBoolean("app.logic.wasOnTrail", false);

        for(TrackerManagerListener l : mListeners.toArrayList()) {
            l.onTrailClosed();
        }

        mTrail = null;
        mSmartOpenedTrail = null;

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_trail_open", false);
        // Use a random magic number to always provoke a change event.
        bundle.putInt("magic_number", (new Random()).nextInt(10000));
        WearableCommunicator.instance().setBundleAsync(bundle, "trail_open_state");
    }

    /**
     * The preference is saved before listeners are told, so a listener that reads it sees the new
     * value; setAutoVoice follows the same order.
     */
    public void setShakeForInstructions(boolean enabled) {
        App.getPreferences().putBoolean("app.navigation.triggerVoiceOnShake", enabled);
        for(TrackerManagerListener l : mListeners.toArrayList()) l.onShakeForInstructionsChanged(enabled);
    }

    public void setAutoVoice(boolean enabled) {
        App.getPreferences().putBoolean("app.navigation.autoVoice", enabled);
        for(TrackerManagerListener l : mListeners.toArrayList()) l.onAutoVoiceChanged(enabled);
    }

    public void clearCheckpoints() {
        App.getPreferences().putString("app.logic.checkpoints", "-1|");
    }

    /**
     * Precondition: a trail must be open, because mTrail.getID() is read to store the tracking id.
     */
    public void start() {
        App.getPreferences().putBoolean("app.logic.isTracking", true);
        App.getPreferences().putString("app.logic.trackingID", ""+ mTrail.getID());

        ServiceRunner runner = ServiceRunner.getRunner(GPSTrackerService.class);
        if (runner.getService()==null) runner.startServiceSmartly();
    }

    public void stop() {
        GPSTrackerService service = (GPSTrackerService)ServiceRunner.getRunner(GPSTrackerService.class).getService();
        if(service==null) return;

        // The detector is stopped before the service is stopped, and the runner is then told to
        // stop the service as well.
        service.stopDetector();
        service.stopSelf();
        ServiceRunner.getRunner(GPSTrackerService.class).stopService();
    }
    
    /**
     * onInstructionReceived is part of the contract, but this class never calls it.
     */
    public interface TrackerManagerListener {
        void onInstructionReceived(Navigation.Notification instruction);

        void onTrailChanged(Trail trail, boolean startNavigation);

        void onTrailClosed();

        void onShakeForInstructionsChanged(boolean enabled);

        void onAutoVoiceChanged(boolean enabled);
    }
}
