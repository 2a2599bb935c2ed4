/*
 * Singleton that decides which location is the user's reference: the GPS fix, or the map center
 * saved in preferences, as chosen by "app.location.reference". It listens to the location manager
 * and forwards a fix to its listeners only when it is more than 500 m from the last forwarded one.
 * It also notifies them when the reference mode changes. displayChoiceDialog opens the chooser,
 * whose answer reaches setLocationReference through onDialogAnswered.
 */
package com.belveria.location;

import android.app.Activity;
import android.location.Location;

import androidx.fragment.app.FragmentActivity;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.geo.GLVLocationManagerListener;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.util.android.GeoUtils;
import com.belveria.ui.screens.dialogs.LocationReferenceDialogFragment;

import java.util.ArrayList;

public class LocationReference implements GLVLocationManagerListener {

    public static final int GPS = 0;
    public static final int MAP_CENTER = 1;
    private static final int DISTANCE_THRESHOLD_IN_METERS = 500;
    /**
     * Request code that onDialogAnswered matches; answers carrying any other code are ignored.
     */
    private static final int DIALOG_CHANGE_LOCATION_REFERENCE = -50;
    private static LocationReference __INSTANCE;
    private WeakList<LocationReferenceListener> mListeners = new WeakList<>();
    /**
     * Last location sent to listeners; it is the baseline for the 500 m check and the last
     * fallback of getReference in GPS mode.
     */
    private Location mLastLocation;

    private LocationReference() {
        // Registers with whichever manager the factory returns at construction; a later change of
        // the provider preference does not move this registration.
        LocationManagerFactory.getLocationManager().addListener(this);
    }

    public static LocationReference instance() {
        if (__INSTANCE == null)
            __INSTANCE = new LocationReference();

        return __INSTANCE;
    }

    public Location getReference() {
        // GPS fallback order: the manager's last location if valid, then its current location,
        // then mLastLocation. The result is null if none is available or the stored mode is
        // neither GPS nor MAP_CENTER.
        int ref = App.getPreferences().getInt("app.location.reference", GPS);
        if (ref == MAP_CENTER)
            return getMapCenterLocation();
        if (ref == GPS) {
            GLVLocationManager lm = LocationManagerFactory.getLocationManager();
            if (lm.isLastLocationValid())
                return lm.getLastLocation();
            else if (lm.isLocationValid())
                return lm.getLocation();
            else if (mLastLocation != null)
                return mLastLocation;
        }
        return null;
    }

    public Location getMapCenterLocation() {
        // x is read as longitude and y as latitude, stored as floats; the defaults apply when no
        // map position was saved.
        double x = App.getPreferences().getFloat("app.map.x", 2.519243f);
        double y = App.getPreferences().getFloat("app.map.y", 47.0021f);
        Location l = new Location("Fenvelin");
        l.setLatitude(y);
        l.setLongitude(x);
        return l;
    }

    public void addListener(LocationReferenceListener listener) {
        mListeners.add(listener);
        // Sends the current reference, possibly null, right away, but to every registered
        // listener, not only the new one.
        warnListenersLocationUpdated(getReference());
    }

    public void removeListener(LocationReferenceListener listener) {
        mListeners.remove(listener);
    }

    private void warnListenersLocationUpdated(Location location) {
        ArrayList<LocationReferenceListener> liteners = mListeners.toArrayList();
        for (LocationReferenceListener l : liteners)
            l.onLocationUpdate(location);
    }

    private void warnListenersLocationReferenceChanged(int locationReference) {
        ArrayList<LocationReferenceListener> liteners = mListeners.toArrayList();
        for (LocationReferenceListener l : liteners)
            l.onLocationReferenceChanged(locationReference);
    }

    public void setLocationReference(int locationReference) {
        // Returns early when the mode is unchanged, so no notifications are sent.
        if (locationReference == getLocationReference()) return;
        App.getPreferences().putInt("app.location.reference", locationReference);
        // Resets the baseline to the new mode's reference so later 500 m checks measure from it;
        // listeners get the location first, then the mode change.
        mLastLocation = getReference();
        warnListenersLocationUpdated(getReference());
        warnListenersLocationReferenceChanged(locationReference);
    }

    public int getLocationReference() {
        return App.getPreferences().getInt("app.location.reference", GPS);
    }

    public static void displayChoiceDialog(Activity parentActivity) {
        LocationReferenceDialogFragment dialog = LocationReferenceDialogFragment.newInstance(DIALOG_CHANGE_LOCATION_REFERENCE);
        dialog.show((FragmentActivity) parentActivity);
    }

    public static void onDialogAnswered(int requestCode, int resultCode) {
        // The result code is used directly as the mode, and only GPS (0) or MAP_CENTER (1) is
        // accepted.
        if (requestCode == DIALOG_CHANGE_LOCATION_REFERENCE)
            if (resultCode == MAP_CENTER || resultCode == GPS)
                LocationReference.instance().setLocationReference(resultCode);
    }

    @Override
    public void onLocationUpdate(Location location) {
        if (mLastLocation == null) {
            mLastLocation = location;
            warnListenersLocationUpdated(location);
            return;
        }
        // Example: with the baseline at A and a fix 300 m away, nothing is sent and the baseline
        // stays at A, so small steps add up until a fix is more than 500 m from A.
        float distance = GeoUtils.distanceBetween(location, mLastLocation);
        if (distance > DISTANCE_THRESHOLD_IN_METERS) {
            warnListenersLocationUpdated(location);
            mLastLocation = location;
        }
    }

    @Override
    public void onProviderDisabled(String s, Object o) {
        // Listeners receive a null location; mLastLocation is kept, so getReference can still fall
        // back to it.
        warnListenersLocationUpdated(null);
    }

    public void switchLocationReference(){
        // Toggles the mode: GPS goes to MAP_CENTER, and any other value goes to GPS.
        if(getLocationReference() == 0)
            setLocationReference(1);
        else
            setLocationReference(0);
    }

    /**
     * Only acts in MAP_CENTER mode. It re-reads the saved center and notifies listeners under the
     * same rule as onLocationUpdate: always when there is no baseline yet, otherwise only beyond
     * 500 m.
     */
    public static void forceMapCenterUpdate() {
        if (LocationReference.instance().getLocationReference() != MAP_CENTER)
            return;
        Location location = LocationReference.instance().getReference();
        if (LocationReference.instance().mLastLocation == null) {
            LocationReference.instance().warnListenersLocationUpdated(LocationReference.instance().getReference());
            LocationReference.instance().mLastLocation = location;
            return;
        }
        if (location != null) {
            float distance = GeoUtils.distanceBetween(location, LocationReference.instance().mLastLocation);
            if (distance > LocationReference.DISTANCE_THRESHOLD_IN_METERS) {
                LocationReference.instance().warnListenersLocationUpdated(LocationReference.instance().getReference());
                LocationReference.instance().mLastLocation = location;
            }
        }
    }

    public interface LocationReferenceListener {

        void onLocationUpdate(Location location);

        void onLocationReferenceChanged(int newLocationReference);
    }
}
