/*
 * Snaps each location onto a segment of the track, and keeps state between calls, so results
 * depend on the order of calls on one instance. On the first call, project gives segment 0 a
 * single chance. After that it tries three ever wider candidate sets: forward and within 100 m of
 * the last cumulated distance, within 100 m in any direction, then every candidate. The first
 * on-track result wins. Each accepted projection feeds a circular buffer; when the full buffer's
 * computed percentage exceeds the threshold, a resolve flag inverts the distance window for the
 * next call, and isUnstable reports whether the latest call ran under that flag.
 */
package com.fenvelin.libs.tracking.logic;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.List;

public class SmartProjectionAlgorithmV3 extends ProjectionAlgorithm {

    /**
     * Half-width of the window around the last cumulated distance that isIndexOutOfRange applies;
     * it is always 100 after construction.
     */
    private final double mMaximumDeltaDistance; // In meters

    private static final double MAXIMUM_DISTANCE_FOR_INDEX_0 = 6; // In meters;

    /**
     * -1 means there is no reference projection, which turns off both the range filter and the
     * forward-only check.
     */
    private int mLastProjectedIndex = -1;
    private double mLastProjectedCumulatedDistance = 0;

    /**
     * Despite its name, it receives the traveled distance truncated to int on each accepted
     * projection, not the segment index.
     */
    private final CircularIntBuffer mLastProjectedIndices;
    private final double mIndicesPercentageThreshold;

    private final double mDistanceMaxToBeOnTrack; // In meters

    /**
     * Set by assignLastProjectedIndex, read by both filters on the following project call, then
     * cleared during that call.
     */
    private boolean mMustResolveIssue = false;
    private boolean mLastExecutionWasUnstable = false;

    private boolean mAtStart = true;

    /**
     * The maximumDeltaDistance argument is ignored; a fixed delta of 100 is used instead.
     */
    public SmartProjectionAlgorithmV3(Track track,
                                      final int maxIndexCandidates,
                                      final double distanceMaxToBeOnTrack,
                                      final double maximumDeltaDistance,
                                      final int bufferSize,
                                      final double indicesPercentageThreshold) {

        super(track, maxIndexCandidates);
        mDistanceMaxToBeOnTrack = distanceMaxToBeOnTrack;
        mMaximumDeltaDistance = 100;
        mIndicesPercentageThreshold = indicesPercentageThreshold;
        mLastProjectedIndices = new CircularIntBuffer(bufferSize);

    }

    private boolean isIndexOutOfRange(int index){
        // With no reference, every candidate is kept.
        if (mLastProjectedIndex == -1) return false;
        if (mLastProjectedIndex == index && !mMustResolveIssue){
            return false;
        } else {
            // The reference is the cumulated distance at the segment's own point, not at the spot
            // where the location would land on it.
            double candidateDistance = mTrack.getCumulatedDistance(index, mTrack.get(index));
            // In resolve mode the test is inverted, so only candidates more than 100 m away
            // survive. With a last distance of 500, a candidate at 550 (delta 50) is kept normally
            // but dropped here, while one at 900 (delta 400) is dropped normally but kept here.
            if (mMustResolveIssue){
                return Math.abs(candidateDistance - mLastProjectedCumulatedDistance) <= mMaximumDeltaDistance;
            } else {
                return Math.abs(candidateDistance - mLastProjectedCumulatedDistance) > mMaximumDeltaDistance;
            }
        }
    }

    private List<Integer> filterIndexCandidates(List<Integer> indexCandidates){

        List<Integer> filteredCandidates = new ArrayList<>();
        for (Integer index : indexCandidates){
            if (!isIndexOutOfRange(index)){
                filteredCandidates.add(index);
            }
        }
        return filteredCandidates;
    }

    private List<Integer> filterPositiveIndexCandidates(List<Integer> indexCandidates){
        List<Integer> filteredCandidates = new ArrayList<>();
        for (Integer index : indexCandidates){
            // With no reference (-1), every index passes the forward test.
            if (index >= mLastProjectedIndex && !isIndexOutOfRange(index)){
                filteredCandidates.add(index);
            }
        }
        return filteredCandidates;
    }


    @Override
    public ProjectedLocation project(Location location) {

        GLog.v("Trying to project " + location.toString() + "into track");
        List<Integer> candidateIndices = findBestIndexCandidates(location);
        // SPECIAL CASE -- AT START !
        //  Allow for a maximum offset of a few meters so as to give more
        //  chance to segments with index 0 than other segments (that could
        //  be in the vicinity while it is not yet the right one when starting
        //  from the beginning
        // Now, the first time, try to project to 0
        if (mAtStart) {
            // Cleared before the attempt, so segment 0 gets exactly one chance even if it fails.
            mAtStart = false;
            ProjectedLocation projectedLocation = tryToProjectToSegment0(location, candidateIndices);
            // Is this projection onTrack ?
            if (projectedLocation.isOnTrack()) {
                assignLastProjectedIndex(projectedLocation.getSegmentIndex(), projectedLocation.getTraveledDistance());
                return projectedLocation;
            }
        }
        // We proceed to normal way, from start to end, excluding going back.
        // Except in case of unstability. In which case that must be restarted from the beginning

        List<Integer> validPositiveCandidateIndices = filterPositiveIndexCandidates(candidateIndices);
        // Both lists are built while the resolve flag is still set, so they use the inverted
        // window when it is armed.
        List<Integer> validCandidateIndices = filterIndexCandidates(candidateIndices);

        // The flag is consumed here. isUnstable reports true for the call that used the inverted
        // filters, and the flag stays off unless this call's accepted projection arms it again.
        mLastExecutionWasUnstable = mMustResolveIssue;
        mMustResolveIssue = false;

        ProjectedLocation projectedLocation = tryToProject(location, validPositiveCandidateIndices);
        if (projectedLocation.isOnTrack()){
            assignLastProjectedIndex(projectedLocation.getSegmentIndex(), projectedLocation.getTraveledDistance());
            return projectedLocation;
        }

        projectedLocation = tryToProject(location, validCandidateIndices);
        if (projectedLocation.isOnTrack()){
            assignLastProjectedIndex(projectedLocation.getSegmentIndex(), projectedLocation.getTraveledDistance());
            return projectedLocation;
        }

        // The last resort ignores both the window and the direction.
        projectedLocation = tryToProject(location, candidateIndices);
        if (projectedLocation.isOnTrack()){
            assignLastProjectedIndex(projectedLocation.getSegmentIndex(), projectedLocation.getTraveledDistance());
            return projectedLocation;
        }

        // Dropping the reference makes the next call accept every candidate again, so the search
        // restarts from anywhere on the track.
        mLastProjectedIndex = -1;
        mLastProjectedCumulatedDistance = 0;
        return projectedLocation;

    }

    @Override
    public boolean isUnstable() {
        return mLastExecutionWasUnstable;
    }

    private void assignLastProjectedIndex(int newLastIndex, double newLastDistance){
        mLastProjectedIndex = newLastIndex;
        mLastProjectedCumulatedDistance = newLastDistance;
        mLastProjectedIndices.put((int) newLastDistance);
        // The buffer is evaluated only when full; if it exceeds the threshold, it is emptied, so a
        // fresh set of samples is needed before the flag can be armed again.
        if (mLastProjectedIndices.isFull()){
            mLastProjectedIndices.compute();
            if (mLastProjectedIndices.getHigherPercentage() > mIndicesPercentageThreshold){
                mMustResolveIssue = true;
                mLastProjectedIndices.reset();
            }
        }
    }

    private ProjectedLocation tryToProject(Location location, List<Integer> indices){
        Location projectedLocation = null;
        double minimalDistance = Double.MAX_VALUE;
        int selectedSegmentIndex = -1;
        // The strict comparison keeps the first candidate on ties, and an empty list leaves
        // projectedLocation null.
        for (int index : indices){
            Track.TrackInfo trackInfo = mTrack.getTrackInfo(location, index);
            if (trackInfo.getPertinentDistance() < minimalDistance){
                minimalDistance = trackInfo.getPertinentDistance();
                projectedLocation = new Location(trackInfo.getClosestLatitude(), trackInfo.getClosestLongitude());
                selectedSegmentIndex = index;
            }
        }
        // With no candidates, minimalDistance stays at Double.MAX_VALUE, so the result is off
        // track.
        boolean onTrack = minimalDistance < mDistanceMaxToBeOnTrack;
        if (projectedLocation != null) {
            return new ProjectedLocation(projectedLocation.getLatitude(),
                    projectedLocation.getLongitude(),
                    mTrack.getCumulatedDistance(selectedSegmentIndex, projectedLocation),
                    0,
                    mTotalTrackLength,
                    onTrack,
                    selectedSegmentIndex);
        }
        return new ProjectedLocation(0,0,0,0, mTotalTrackLength, false, -1);
    }

    private ProjectedLocation tryToProjectToSegment0(Location location, List<Integer> indices){
        ProjectedLocation projectedLocation2 = new ProjectedLocation(0,0,0,0, mTotalTrackLength, false, -1);
        for (int index:indices){
            // Only segment 0 is examined, and the loop stops at its first occurrence whether or
            // not it lies within 6 m.
            if (index != 0) continue;
            Track.TrackInfo trackInfo = mTrack.getTrackInfo(location, index);
            // This method is deciding, basically, before looking for a better candidate. It decides
            // as soon as the segment of index 0 is found
            if (trackInfo.getPertinentDistance() < MAXIMUM_DISTANCE_FOR_INDEX_0){
                // Within 6 m the result is accepted as on track, with 0 in the slot where
                // tryToProject puts the cumulated distance, so the reference starts at the
                // beginning of the track.
                projectedLocation2 = new ProjectedLocation(trackInfo.getClosestLatitude(),
                        trackInfo.getClosestLongitude(),
                        0,
                        0,
                        mTotalTrackLength,
                        true,
                        0);
            }
            break;
        }
        return projectedLocation2;
    }
}
