/*
 * A GPSLocation snapped onto a track. It carries the distance traveled along the track, the
 * track's total length, whether the fix was close enough to count as on the track, and the index
 * of the segment it was projected on, where -1 means no projection.
 */
package com.fenvelin.libs.tracking.logic;

import com.fenvelin.libs.tracking.GPSLocation;

public class ProjectedLocation extends GPSLocation {
    // Distance traveled along the track
    private double traveledDistance;
    private double gapDistance;
    // Total distance of the tracking track
    private double totalDistance;
    // whether the position is close enough to the track
    private boolean onTheTrack;
    // Indice du segment ou la position a ete projetee
    private int segmentIndex;

    public ProjectedLocation( double latitude, double longitude, double traveledDistance, double gapMeters, double totalDistance, boolean onTheTrack, int segmentIndex ) {
        super(latitude, longitude);
        this.traveledDistance = traveledDistance;
        this.gapDistance = gapMeters;
        this.totalDistance = totalDistance;
        this.onTheTrack = onTheTrack;
        this.segmentIndex = segmentIndex;
    }

    /**
     * Copies the coordinates and the track fields only; other GPSLocation fields such as speed and
     * bearing are not carried over.
     */
    public ProjectedLocation( ProjectedLocation projectedLocation ) {
        super(projectedLocation.getLatitude(), projectedLocation.getLongitude() );
        this.traveledDistance = projectedLocation.traveledDistance;
        this.gapDistance = projectedLocation.gapDistance;
        this.totalDistance = projectedLocation.totalDistance;
        this.onTheTrack = projectedLocation.onTheTrack;
        this.segmentIndex = projectedLocation.segmentIndex;
    }

    public double getTraveledDistance() {
        return traveledDistance;
    }

    public double getGapDistance() { return gapDistance; }

    public double getTotalDistance() {
        return totalDistance;
    }

    /**
     * Clamped at zero: for example, 1200 traveled out of a total of 1000 gives 0 instead of -200.
     */
    public double getRemainingDistance() { return totalDistance - traveledDistance > 0 ? totalDistance - traveledDistance : 0; }

    public boolean isOnTrack() { return onTheTrack; }

    public int getSegmentIndex() { return segmentIndex; }

    /**
     * Validity here depends only on the segment index, not on the coordinates.
     */
    @Override
    public boolean isValid() { return getSegmentIndex() >= 0; }

    @Override
    public void setSpeed(double mSpeed) {
        // Delegates to setSpeedInternal, which stores the same field the base setter writes.
        setSpeedInternal(mSpeed);
    }
}
