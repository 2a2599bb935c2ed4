/*
 * Projects locations onto a Track like the base algorithm but keeps state between calls. The first
 * call may snap to segment 0 when the fix is close to the start. Later calls first restrict
 * candidates to segments within mMaximumDeltaIndex of the last projected segment, and fall back to
 * all candidates when that finds nothing on track. Each accepted projection's traveled distance
 * goes into a ring buffer; when too many successive pairs decrease, the next call inverts the
 * filter to look only at far segments, and isUnstable reports that call.
 */
package com.fenvelin.libs.tracking.logic;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.List;

public class SmartProjectionAlgorithmV2 extends ProjectionAlgorithm {
    /**
     * Pertinent distance below which the first fix is snapped onto segment 0.
     */
    private final static double MAXIMUM_DISTANCE_FOR_INDEX_0 = 6;
    private final int mMaximumDeltaIndex;
    private final double mDistanceMaxToBeOnTrack;
    private final double mIndicesPercentageThreshold;

    private int mLastProjectedIndex = -1;
    /**
     * Holds recent traveled distances cast to int, not segment indices.
     */
    private final CircularIntBuffer mLastProjectedIndices;
    /**
     * Set when the buffer shows mostly decreasing traveled distances; it inverts the index filter
     * for exactly one project call.
     */
    private boolean mMustResolveIssue;
    private boolean mLastExecutionWasUnstable;
    private boolean mAtStart;

    public SmartProjectionAlgorithmV2(Track track, int enveloppeWidth, double distanceMaxToBeOnTrack, int maximumDeltaIndex, int bufferCapacity, double indicesPercentageThreshold) {
        super(track, enveloppeWidth);
        mDistanceMaxToBeOnTrack = distanceMaxToBeOnTrack;
        mMaximumDeltaIndex = maximumDeltaIndex;
        mIndicesPercentageThreshold = indicesPercentageThreshold;
        mLastProjectedIndices = new CircularIntBuffer(bufferCapacity);
        mAtStart = true;
    }

    private boolean isIndexOutOfRange(int index) {
        // -1 means there is no reference segment: it is set before any projection and again after
        // a call that finds nothing on track.
        if (mLastProjectedIndex == -1) {
            return false; // first time : there is no reference to start
        } else {
            int distance = Math.abs(index - mLastProjectedIndex);
            // In resolve mode the test is inverted. With a last index of 20 and a delta of 5,
            // segments 15 to 25 are dropped and only farther ones are kept, so the projection can
            // move to a distant part of the track.
            if (mMustResolveIssue) {
                /**
                 * Let's assume that we are at an index that is out of range
                 */
                return distance <= mMaximumDeltaIndex;
            }

            return distance > mMaximumDeltaIndex;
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
        GLog.v("Trying to project " + location.toString() + "into track");

        final List<Integer> candidates = findBestIndexCandidates(location);

        // Only the first call tries the start snap; mAtStart is cleared before the attempt, so a
        // failed snap falls through to the normal path and is never retried.
        if (mAtStart) {
            mAtStart = false;
            ProjectedLocation projectedLocation = tryToProjectToSegment0(location, candidates);
            if (projectedLocation.isOnTrack()) {
                assignLastProjectedIndex(projectedLocation.getSegmentIndex(), projectedLocation.getTraveledDistance());
                return projectedLocation;
            }
        }

        // first try with only candidates in range
        final List<Integer> candidatesInRange = filterIndexCandidates(candidates);
        // The flag is read before it is cleared, so isUnstable reports whether this call used the
        // inverted filter; clearing it after filtering limits the inversion to this one pass.
        mLastExecutionWasUnstable = mMustResolveIssue;
        mMustResolveIssue = false;

        ProjectedLocation projectedLocation = tryToProject(location, candidatesInRange);
        if (projectedLocation.isOnTrack()) {
            // found ! return projection
            assignLastProjectedIndex(projectedLocation.getSegmentIndex(), projectedLocation.getTraveledDistance());
            return projectedLocation;
        }

        // then try with all points like vanilla algorithm
        projectedLocation = tryToProject(location, candidates);
        // This second pass uses every candidate, so it can accept a segment the filter just
        // excluded; an on-track result becomes the new reference.
        if (projectedLocation.isOnTrack()) {
            // ah we have to reset our analysis: update index & behave like vanilla algorithm
            assignLastProjectedIndex(projectedLocation.getSegmentIndex(), projectedLocation.getTraveledDistance());
            return projectedLocation;
        } else {
            // not found ? reset index
            // It won't be the first execution => filter for further point analysis,
            // but reset easily the index from fallback analysis, for the next analysis

            mLastProjectedIndex = -1; // let the algorithm behave like the vanilla algorithm

            return projectedLocation;
        }
    }

    @Override
    public boolean isUnstable() {
        return mLastExecutionWasUnstable;
    }

    private void assignLastProjectedIndex(int index, double traveledDistance) {
        mLastProjectedIndex = index;

        // track the recent traveled distances to detect when they keep decreasing
        mLastProjectedIndices.put((int)traveledDistance);
        // Example: with capacity 5 and threshold 0.5, distances 100, 95, 90, 92, 85 give three
        // falling pairs out of four; 0.75 > 0.5, so the next call runs in resolve mode.
        if (mLastProjectedIndices.isFull()) {
            mLastProjectedIndices.compute();

            final double higherPercentage = mLastProjectedIndices.getHigherPercentage();
            if (higherPercentage > mIndicesPercentageThreshold) {
                mMustResolveIssue = true;
                // Clearing the buffer means another detection needs a fresh full window of
                // accepted projections.
                mLastProjectedIndices.reset();
            }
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

        // Uses this class's own threshold, not the base mDistanceMaxOnTrack.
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

    private ProjectedLocation tryToProjectToSegment0(Location location, List<Integer> indexCandidates) {
        // Only candidate 0 is examined: other indices are skipped, and the loop breaks right after
        // checking it.
        for (Integer candidate : indexCandidates) {
            if (candidate != 0) {
                continue;
            }

            Track.TrackInfo trackInfo = mTrack.getTrackInfo(location, 0);

            if (trackInfo.getPertinentDistance() < MAXIMUM_DISTANCE_FOR_INDEX_0) {
                // A start snap always reports a traveled distance of 0 and on-track true, wherever
                // the closest point on segment 0 lies.
                return new ProjectedLocation(trackInfo.getClosestLatitude(), trackInfo.getClosestLongitude(),
                                             0, 0,
                                             mTotalTrackLength, true, 0);
            }

            break;
        }

        return new ProjectedLocation(0, 0, 0, 0, mTotalTrackLength, false, -1);
    }

    private static float getTotalDistanceForTrack(Track track) {
        if (track.size() < 2) {
            return 0;
        } else {
            return track.getCumulatedDistance(track.getTrack().size() - 2, track.getTrack().get(track.size() - 1));
        }
    }
}
