package com.fenvelin.libs.tracking.logic;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Prefers segments near the last projected index, so on self-crossing or looping tracks the
 * position does not jump to another pass of the track.
 */
public class SmartProjectionAlgorithmV1 extends ProjectionAlgorithm {
    private final int mMaximumDeltaIndex;
    private final double mDistanceMaxToBeOnTrack;
    private int mLastProjectedIndex = -1;

    public SmartProjectionAlgorithmV1(Track track, int enveloppeWidth, double distanceMaxToBeOnTrack, int maximumDeltaIndex) {
        super(track, enveloppeWidth);
        mDistanceMaxToBeOnTrack = distanceMaxToBeOnTrack;
        mMaximumDeltaIndex = maximumDeltaIndex;
    }

    private boolean isIndexOutOfRange(int index) {
        if (mLastProjectedIndex == -1) {
            return false; // first time : there is no reference to start
        } else {
            // E.g. last index 10 and delta 3 keep candidates 7 to 13.
            return Math.abs(index - mLastProjectedIndex) > mMaximumDeltaIndex;
        }
    }

    private List<Integer> filterIndexCandidates(List<Integer> candidates) {
        List<Integer> list = new ArrayList<>();

        for (Integer index : candidates) {
            if (!isIndexOutOfRange(index)) {
                list.add(index);
            }
        }

        return list;
    }

    @Override
    public ProjectedLocation project(Location location) {
        // Unlike the base class this has no null check; a null location fails here.
        GLog.v("Trying to project " + location.toString() + "into track");

        final List<Integer> candidates = findBestIndexCandidates(location);

        // first try with only candidates in range
        final List<Integer> candidatesInRange = filterIndexCandidates(candidates);

        ProjectedLocation projectedLocation = tryToProject(location, candidatesInRange);
        if (projectedLocation.isOnTrack()) {
            // found ! return projection
            mLastProjectedIndex = projectedLocation.getSegmentIndex();
            return projectedLocation;
        }

        // then try with all points like vanilla algorithm
        projectedLocation = tryToProject(location, candidates);
        if (projectedLocation.isOnTrack()) {
            // ah we have to reset our analysis: update index & behave like vanilla algorithm
            mLastProjectedIndex = projectedLocation.getSegmentIndex();
            return projectedLocation;
        } else {
            // not found ? reset index
            // It won't be the first execution => filter for further point analysis,
            // but reset easily the index from fallback analysis, for the next analysis

            mLastProjectedIndex = -1; // let the algorithm behave like the vanilla algorithm

            return projectedLocation;
        }
    }

    private ProjectedLocation tryToProject(Location location, List<Integer> indexCandidates) {
        double minimumDistance = Double.MAX_VALUE;
        Location nearestPoint = null;
        int segmentIndex = -1;

        for (Integer candidate : indexCandidates) {
            Track.TrackInfo trackInfo = mTrack.getTrackInfo(location, candidate);
            if (trackInfo.getPertinentDistance() < minimumDistance) {
                minimumDistance = trackInfo.getPertinentDistance();
                segmentIndex = candidate;
                nearestPoint = new Location(trackInfo.getClosestLatitude(), trackInfo.getClosestLongitude());
            }
        }

        // Uses this class's own on-track threshold rather than the one held by the base class.
        boolean onTrack = minimumDistance < mDistanceMaxToBeOnTrack;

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
            return track.getCumulatedDistance(track.getTrack().size() - 2, track.getTrack().get(track.size() - 1));
        }
    }
}
