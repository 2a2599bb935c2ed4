/*
 * Snapshot of progress along a route: travelled, remaining and total distance plus on-track and
 * GPS flags, read by ProgressInfoTextFormatter to choose a state and build text.
 */
package com.fenvelin.libs.tracking.modules.navigation;

public class ProgressInfo implements Navigation.Info
{
    /**
     * State codes returned by ProgressInfoTextFormatter.getStateInfo.
     */
    public static final int STATE_JOIN_TRAIL_TO_BEGIN = 201;
    public static final int STATE_ON_TRAIL = 202;
    public static final int STATE_WAITING_FOR_GPS = 200;
    public static final int STATE_WAS_ON_TRAIL = 203;
	private double mTravelledDistance;
	private double mRemainingDistance;
	private double mTotalDistance;
	private boolean mIsOnTrack;
	private boolean mWasOnTrack;
    private boolean mGpsFound;
    public ProgressInfo(double travelledDistance, double remainingDistance, boolean isOnTrack, boolean wasOnTrack)
	{
		mTravelledDistance = travelledDistance;
		mRemainingDistance = remainingDistance;
		// Total is derived, so 250 travelled and 750 remaining give 1000.
		mTotalDistance = mTravelledDistance + mRemainingDistance;
		mIsOnTrack = isOnTrack;
		mWasOnTrack = wasOnTrack;
        mGpsFound = true;
	}

    /**
     * Snapshot for before GPS is found: only the total is known, travelled and remaining stay 0
     * and gotGPS reports false.
     */
    public ProgressInfo(double totalDistance)
    {
        mTotalDistance = totalDistance;
        this.mTravelledDistance = 0;
        this.mRemainingDistance = 0;
        mIsOnTrack = false;
        mWasOnTrack = false;
        mGpsFound = false;
    }

	public double getTravelledDistance() { return mTravelledDistance; }

	public double getRemainingDistance() { return mRemainingDistance; }

    public double getTotalDistance() { return mTotalDistance; }

	public boolean isOnTrack() { return mIsOnTrack; }

	public boolean wasOnTrack() { return mWasOnTrack; }

    public boolean gotGPS() { return mGpsFound; }

    @Override
    public float getCurrentPercentage() {
        try {
            // Floating-point division does not throw, so a zero total yields NaN or infinity
            // rather than reaching the catch; 250 of 1000 gives 0.25, a fraction rather than a
            // percent.
            return (float) (this.getTravelledDistance() / this.getTotalDistance());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
	public String toString() {
		return "NavInfo{" +
                "travelledDistance=" + mTravelledDistance +
                ", remainingDistance=" + mRemainingDistance +
                ", isOnTrack=" + mIsOnTrack +
                '}';
	}
}
