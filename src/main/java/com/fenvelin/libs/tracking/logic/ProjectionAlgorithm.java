/*
 * Projects a location onto a Track. Track.getSegmentIndexes supplies the segments for a box of
 * mEnveloppeWidth around the location, each one is measured with Track.getTrackInfo, and the
 * segment with the smallest pertinent distance gives the snapped point and its traveled distance.
 * The track length is computed once, in the constructor. Subclasses reuse findBestIndexCandidates,
 * mTrack and mTotalTrackLength, and override project and isUnstable.
 */
package com.fenvelin.libs.tracking.logic;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class used to project a position on the track
 */
public class ProjectionAlgorithm {
    // Options
    private final int mEnveloppeWidth;
    private final int mDistanceMaxOnTrack;
    /**
     * Default on-track threshold used by the two-argument constructor; a projection counts as on
     * track only when its distance is strictly below it.
     */
    private final static int ON_TRACK_DISTANCE_MAX = 40;

    protected final Track mTrack;

    protected final float mTotalTrackLength;

    public ProjectionAlgorithm(Track track, int enveloppeWidth) {
        this(track, enveloppeWidth, ON_TRACK_DISTANCE_MAX);
    }

    public ProjectionAlgorithm(Track track, int enveloppeWidth, int distanceMaxOnTrack) {
        mTrack = track;
        mEnveloppeWidth = enveloppeWidth;
        mTotalTrackLength = getTotalDistanceForTrack(track);
        mDistanceMaxOnTrack = distanceMaxOnTrack;
    }

    protected List<Integer> findBestIndexCandidates(Location location) {
        BBOX enveloppe = BBOX.envelope(location, mEnveloppeWidth);

        Location lowerLeft = enveloppe.getLowerLeftCorner();
        Location upperRight = enveloppe.getUpperRightCorner();

        ArrayList<Integer> candidates = mTrack.getSegmentIndexes(lowerLeft, upperRight);

        // Sort array before using it
        Collections.sort(candidates);
        return candidates;
    }

    public ProjectedLocation project(Location location) {
        if (location == null) {
            // A null location yields an off-track result with segment -1, so isValid() is false,
            // while the total length is still reported.
            return new ProjectedLocation(0, 0, 0, 0, mTotalTrackLength, false, -1);
        }

        GLog.v("Trying to project " + location.toString() + "into track");

        double minimumDistance = Double.MAX_VALUE;
        Location nearestPoint = null;
        int segmentIndex = -1;

        List<Integer> candidates = findBestIndexCandidates(location);

        // Candidates are sorted ascending and a new best is kept only on a strictly smaller
        // distance, so on a tie the lowest segment index wins.
        for (Integer candidate : candidates) {
            Track.TrackInfo trackInfo = mTrack.getTrackInfo(location, candidate);
            if (trackInfo.getPertinentDistance() < minimumDistance) {
                minimumDistance = trackInfo.getPertinentDistance();
                segmentIndex = candidate;
                nearestPoint = new Location(trackInfo.getClosestLatitude(), trackInfo.getClosestLongitude());
            }
        }

        // With no candidates, minimumDistance stays at Double.MAX_VALUE, so onTrack is false.
        boolean onTrack = minimumDistance < mDistanceMaxOnTrack;

        if (nearestPoint != null) {
            double traveledDistance = mTrack.getCumulatedDistance(segmentIndex, nearestPoint);
            return new ProjectedLocation(nearestPoint.getLatitude(), nearestPoint.getLongitude(),
                                         traveledDistance, 0,
                                         mTotalTrackLength, onTrack, segmentIndex);
        } else {
            // No candidate segment found
            return new ProjectedLocation(0, 0, 0, 0, mTotalTrackLength, false, -1);
        }
    }

    private static float getTotalDistanceForTrack(Track track) {
        if (track.size() < 2) {
            return 0;
        } else {
            // The total length is the cumulated distance up to the last point, measured along the
            // last segment (index size - 2); a track with fewer than two points gives 0.
            return track.getCumulatedDistance(track.getTrack().size() - 2, track.getTrack().get(track.size() - 1));
        }
    }

    public boolean isUnstable() {
        // The base algorithm holds only final fields and keeps no state between calls, so it
        // always returns false.
        return false;
    }
}
