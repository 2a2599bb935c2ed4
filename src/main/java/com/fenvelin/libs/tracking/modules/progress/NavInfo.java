/*
 * Snapshot of progress along a trail: distance covered and remaining, whether the position is on
 * the trail now or was before, and whether a GPS fix existed. The four-argument constructor
 * describes a fix and derives the total, while the one-argument one describes the state before any
 * fix.
 */
package com.fenvelin.libs.tracking.modules.progress;

/**
 * Model class that represents navigation information at one point in time.
 */
public class NavInfo {

    /**
     * Values returned by NavInfoTextFormatter.getStateInfo and compared there by equality.
     */
    public static final int STATE_WAITING_FOR_GPS = 200;
    public static final int STATE_JOIN_TRAIL_TO_BEGIN = 201;
    public static final int STATE_ON_TRAIL = 202;
    public static final int STATE_WAS_ON_TRAIL = 203;

    private double mTotalDistance;
    private double mTravelledDistance;
    private double mRemainingDistance;

    private boolean mIsOnTrack;
    private boolean mWasOnTrack;

    private boolean mGpsFound;

    public NavInfo(double alreadyDone, double remaining, boolean onTrack, boolean wasOnTrack){
        mTravelledDistance = alreadyDone;
        mRemainingDistance = remaining;
        // The total is derived rather than passed in, so travelled 300 plus remaining 700 gives
        // 1000.
        mTotalDistance = alreadyDone + remaining;
        mIsOnTrack = onTrack;
        mWasOnTrack = wasOnTrack;
        mGpsFound = true;
    }

    public NavInfo(double totalDistance){
        mTotalDistance = totalDistance;
        mTravelledDistance = 0;
        mRemainingDistance = 0;

        mIsOnTrack = false;
        mWasOnTrack = false;

        // With both track flags false, getStateInfo maps this instance to
        // STATE_JOIN_TRAIL_TO_BEGIN, not STATE_WAITING_FOR_GPS.
        mGpsFound = false;
    }

    public double getTravelledDistance() {
        return mTravelledDistance;
    }

    public double getRemainingDistance() {
        return mRemainingDistance;
    }

    public double getTotalDistance() {
        return mTotalDistance;
    }

    public boolean isOnTrack() {
        return mIsOnTrack;
    }

    public boolean wasOnTrack() {
        return mWasOnTrack;
    }

    public boolean gotGPS() {
        return mGpsFound;
    }

    public int getCurrentPercentage(){
        int percent = 0;
        try{
            // Double division does not throw, so a total of 0 gives NaN or infinity before the int
            // cast, and NaN casts to 0; travelled 250 of total 1000 gives 25.
            percent = (int)( getTravelledDistance() /  getTotalDistance() * 100);
        }catch(Exception e){}
        return percent;
    }

    /**
     * This method is just thought for debugging purposes.
     * @return A {@link String} that contains the most important {@link NavInfo} values.
     */
    @Override
    public String toString() {
        return "NavInfo{" +
                "travelledDistance=" + mTravelledDistance +
                ", remainingDistance=" + mRemainingDistance +
                ", isOnTrack=" + mIsOnTrack +
                '}';
    }
}
