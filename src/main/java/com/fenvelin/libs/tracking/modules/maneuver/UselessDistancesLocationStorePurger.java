/*
 * Trims the location store when two consecutive stored samples are farther apart along the track
 * than a speed-dependent tolerance allows. Each pair is projected on the track, and only pairs
 * with both points on the track are compared, by the absolute difference of traveled distance. The
 * latest such jump sets the cut point. Everything up to and including the later point of that pair
 * is removed, and the store is rewritten with reorganize.
 */
package com.fenvelin.libs.tracking.modules.maneuver;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.logic.ProjectedLocation;
import com.fenvelin.libs.tracking.logic.ProjectionAlgorithm;
import com.fenvelin.libs.tracking.logic.Track;
import com.fenvelin.libs.tracking.stores.MemoryLocationStore;
import com.fenvelin.libs.util.GLog;

import java.util.LinkedList;
import java.util.List;

/**
 * A class to purge abusive distance flashes between points on the track.
 *
 */
@Deprecated
public class UselessDistancesLocationStorePurger implements LocationStorePurger {
    /**
     * Cached together with mTrack and rebuilt only when a different track arrives.
     */
    private ProjectionAlgorithm mProjectionAlgorithm = null;
    private Track mTrack = null;

    /**
     * The maximum distance between two consecutive samples,
     * used at or under the speed threshold.
     */
    private double mDistanceToleranceMinima;

    /**
     * The maximum distance between two consecutive samples,
     * used above the speed threshold.
     */
    private double mDistanceToleranceMaxima;

    /**
     * Compared against the averaged speed multiplied by 3.6 to choose between the two tolerances.
     */
    private double mDistanceToleranceSpeedThreshold;

    public UselessDistancesLocationStorePurger(double distanceToleranceMinima, double distanceToleranceMaxima, double distanceToleranceSpeedThreshold) {
        mDistanceToleranceMinima = distanceToleranceMinima;
        mDistanceToleranceMaxima = distanceToleranceMaxima;
        mDistanceToleranceSpeedThreshold = distanceToleranceSpeedThreshold;
    }

    @Override
    public void purge(MemoryLocationStore locationStore, Track track) {
        GLog.d("WayDirector", "purge distance useless locations");

        if (mProjectionAlgorithm == null || mTrack != track) {
            // Built lazily, and rebuilt whenever a different track is passed.
            mProjectionAlgorithm = new ProjectionAlgorithm(track, 50);
            mTrack = track;
        }

        List<Location> locations = locationStore.restoreAllLocations();

        int ignorePosition = -1;

        // Every pair is checked and later jumps overwrite ignorePosition, so the cut is at the
        // last jump.
        for (int i = 1; i < locations.size(); i++) {
            Location loc0 = locations.get(i - 1);
            Location loc1 = locations.get(i);

            if (loc0 == null || loc1 == null) {
                continue;
            }

            final ProjectedLocation projectedLocation0 = mProjectionAlgorithm.project(loc0);
            final ProjectedLocation projectedLocation1 = mProjectionAlgorithm.project(loc1);

            if (projectedLocation0.isOnTrack() && projectedLocation1.isOnTrack()) {
                final double cumulatedDistance = StrictMath.abs(projectedLocation1.getTraveledDistance() - projectedLocation0.getTraveledDistance());

                double speed = 0;
                // Without two GPSLocations the speed stays 0, so the minima tolerance applies.
                if (loc0 instanceof GPSLocation && loc1 instanceof GPSLocation) {
                    final GPSLocation gpsLocation0 = (GPSLocation) loc0;
                    final GPSLocation gpsLocation1 = (GPSLocation) loc1;
                    speed = (gpsLocation0.getSpeed() + gpsLocation1.getSpeed()) / 2.0;
                }
                // Example: speeds 10 and 14 average 12, and 12 × 3.6 is 43.2. With a threshold of
                // 40 the maxima tolerance is used.
                double tolerance = speed * 3.6 > mDistanceToleranceSpeedThreshold ?
                        mDistanceToleranceMaxima : mDistanceToleranceMinima;
                if (cumulatedDistance > tolerance) { // we have traveled by too much
                    ignorePosition = i;
                }
            }
        }

        GLog.d("WayDirector", "Distance tolerance searching done. ignorePosition = " + ignorePosition);
        LinkedList<Location> newMemory = new LinkedList<Location>(locations);
        if (ignorePosition != -1) {
            GLog.d("WayDirector", "Distance tolerance removes from 0 to " + ignorePosition);
            // Removes ignorePosition + 1 entries from the head. Example: ignorePosition 3 removes
            // four locations.
            for (int i = 0; i <= ignorePosition; i++) {
                newMemory.remove();
            }
        }
        // Runs even when nothing was removed, rewriting the store with the same locations.
        locationStore.reorganize(newMemory);
    }
}
