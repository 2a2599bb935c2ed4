/*
 * Draws debug markers on the map for the tracking service's trail-following projection and for its
 * checkpoints, each shown only while its own debug preference is on. forceRefresh runs both
 * refreshers in turn. Each one fetches the GPSTrackerService through ServiceRunner and removes its
 * own markers when the service, its helper or the preference is missing. Otherwise it creates
 * markers on the first call and moves or recolors them on later calls. Marker fields persist
 * between refreshes, and clearing nulls them so the next enabled refresh builds them anew.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.Color;
import android.location.Location;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.geo.AndroidLocationConverter;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.prefs.GLVPreferenceManager;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.ManeuverModule;
import com.belveria.location.CheckpointLocation;
import com.belveria.maps.dynamical.layers.store.DisplayableBitmapStore;
import com.belveria.service.GPSTrackerService;

import java.util.List;

public class VectorDebugLayer extends ObjectLayer {
	/**
	 * White marker at the maneuver debug info's projected location; it is null until first drawn
	 * and again after clearing.
	 */
	private GMarker mProjectedMarker;
	/**
	 * Magenta marker at the refined location, with the same lifecycle as the projected marker.
	 */
	private GMarker mProjectedAheadMarker;
    /**
     * Removed and nulled together with the projection markers whenever trail-following info is
     * cleared.
     */
    private GMarker[] mTailMarkers;
    private GMarker[] mHeadMarkers;
    /**
     * One marker per checkpoint, in the indicator's list order; its length is compared with the
     * list size to detect a changed checkpoint set.
     */
    private GMarker[] mCheckpoints;

	/**
	 * Refreshes trail-following markers first, then checkpoint markers; the two are independent,
	 * so one group can be shown while the other is cleared.
	 */
	public void forceRefresh() {
		refreshTrailFollowingInfo();
        refreshCheckpointsInfo();
    }

	private void refreshTrailFollowingInfo() {
		boolean display = App.getPreferences().getBoolean("app.debug.displayProjectionInformation", false);

		GPSTrackerService service = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
		// Any missing piece removes the markers instead of leaving stale ones on the map.
		if (service==null || service.getTrailFollowingChecker() == null || !display) {
            clearTrailFollowingInfo();
            return;
        }

        ManeuverModule.DebugInfo debug = service.getTrailFollowingChecker().getManeuverDebugInfo();
        // Without debug info the markers stay where they were rather than being cleared.
        if (debug == null) return;
		// Assigning the return value keeps the field pointing at the marker created on the first
		// call.
		mProjectedMarker = drawLocationWithColor(AndroidLocationConverter.toAndroidLocation(debug.projectedLocation), mProjectedMarker, 24, Color.WHITE);
		mProjectedAheadMarker = drawLocationWithColor(AndroidLocationConverter.toAndroidLocation(debug.refinedLocation), mProjectedAheadMarker, 24, Color.MAGENTA);
	}

    /**
     * Builds maxPoints markers once, when the array is null and locations arrive. It then shows
     * the first locations.size() markers at those positions and hides the rest. For example,
     * maxPoints 10 with 3 locations shows markers 0–2 and hides 3–9, and locations beyond
     * maxPoints get no marker. The array is returned so the caller can store it.
     */
    private GMarker[] drawLocationsWithColor(List<Location> locations, int maxPoints, GMarker[] markers, int size, int color) {
        if (locations!=null && markers==null) {
            markers = new GMarker[maxPoints];

            for (int i=0; i<maxPoints; i++) {
                if (markers[i]==null) {
                    markers[i] = getMap().getMarkerFactory().newMarker();
                    markers[i].setIcon(DisplayableBitmapStore.drawDebugPoint(size, color));
                    markers[i].setAnchor(0.5,0.5);
                    markers[i].setZIndex(500);
                    addMarker(markers[i]);
                }
            }
        }
        if (markers!=null && locations!=null)
            for (int i = 0; i<markers.length; i++)
                if (i >= locations.size()) {
                    markers[i].setVisible(false);
                } else {
                    markers[i].setVisible(true);
                    markers[i].setPosition(new GLatLng(locations.get(i).getLatitude(), locations.get(i).getLongitude()));
                }

        return markers;
    }

	/**
	 * Creates the marker on the first non-null location and only moves it afterwards; a null
	 * location returns the marker unchanged, even when it is null. Z-index 490 orders it below the
	 * 500 of list points and the 505 of checkpoints.
	 */
	private GMarker drawLocationWithColor(Location location, GMarker marker, int size, int color) {
		if (location != null) {
            GLatLng pos = new GLatLng(location.getLatitude(), location.getLongitude());

            if (marker == null) {
                marker = getMap().getMarkerFactory().newMarker();
                marker.setIcon(DisplayableBitmapStore.drawDebugPoint(24, color));
                marker.setAnchor(0.5, 0.5);
                marker.setPosition(pos);
                marker.setZIndex(490);
                addMarker(marker);
            } else {
                marker.setPosition(pos);
            }
		}

		return marker;	
	}

	/**
	 * Removes each marker from the map and nulls its field, so the next enabled refresh creates
	 * fresh markers instead of reusing removed ones.
	 */
	private void clearTrailFollowingInfo() {
		if (mProjectedMarker != null) {
			mProjectedMarker.remove();
			mProjectedMarker = null;
		}

		if (mProjectedAheadMarker != null) {
			mProjectedAheadMarker.remove();
			mProjectedAheadMarker = null;
		}

        if (mTailMarkers != null) {
            for (GMarker m : mTailMarkers) m.remove();
            mTailMarkers = null;
        }

        if (mHeadMarkers != null) {
            for (GMarker m : mHeadMarkers) m.remove();
            mHeadMarkers = null;
        }
	}

    private void refreshCheckpointsInfo() {
        GLVPreferenceManager prefs = App.getPreferences();
        boolean display = prefs.getBoolean("app.debug.displayCheckpointsInformation", false);
        GPSTrackerService service = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
        if (service==null || service.getCheckpointIndicator() == null || !display) {
            clearCheckpointsInfo();
            return;
        }

        List<CheckpointLocation> checkpoints = service.getCheckpointIndicator().getCheckpoints();
        // A null or empty list returns without clearing, so previously drawn checkpoints stay
        // visible.
        if (checkpoints == null || checkpoints.isEmpty()) return;
        // First build: one marker per checkpoint, green when reached and red otherwise; the method
        // returns here because icons and positions are already current.
        if (mCheckpoints==null) {
            mCheckpoints = new GMarker[checkpoints.size()];
            for (int i=0; i<mCheckpoints.length; i++) {
                mCheckpoints[i] = getMap().getMarkerFactory().newMarker();
                mCheckpoints[i].setCalloutEnabled(false);
                if (checkpoints.get(i).isReached())
                    mCheckpoints[i].setIcon(DisplayableBitmapStore.drawDebugPoint(24, Color.GREEN));
                else
                    mCheckpoints[i].setIcon(DisplayableBitmapStore.drawDebugPoint(24, Color.RED));
                mCheckpoints[i].setPosition(new GLatLng(checkpoints.get(i).getLatitude(), checkpoints.get(i).getLongitude()));
                mCheckpoints[i].setAnchor(0.5,0.5);
                mCheckpoints[i].setZIndex(505);
                addMarker(mCheckpoints[i]);
            }
            return;
        }

        // A changed count drops all markers and draws nothing this time; the next refresh rebuilds
        // them. For example, 5 markers against 6 checkpoints leaves no checkpoint markers now and
        // shows 6 on the following call.
        if (mCheckpoints.length != checkpoints.size()) {
            clearCheckpointsInfo();
            return;
        }

        // With the same count, index i is taken as the same checkpoint, so only its icon and
        // position are updated; a fresh debug bitmap is drawn for every marker on each refresh.
        for (int i=0; i<mCheckpoints.length; i++) {
            if (checkpoints.get(i).isReached())
                mCheckpoints[i].setIcon(DisplayableBitmapStore.drawDebugPoint(24, Color.GREEN));
            else
                mCheckpoints[i].setIcon(DisplayableBitmapStore.drawDebugPoint(24, Color.RED));
            mCheckpoints[i].setPosition(new GLatLng(checkpoints.get(i).getLatitude(), checkpoints.get(i).getLongitude()));
        }
    }

    /**
     * Nulling the array makes the next refresh take the first-build path.
     */
    private void clearCheckpointsInfo() {
        if (mCheckpoints != null) {
            for (GMarker m : mCheckpoints) m.remove();
            mCheckpoints = null;
        }
    }
}
