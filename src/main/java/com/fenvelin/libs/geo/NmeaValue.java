/*
 * Immutable altitude and geoid pair stamped with its wall-clock creation time; isUpToDate treats
 * it as fresh below ten seconds, so one made at t is stale from t+10000 ms.
 */
package com.fenvelin.libs.geo;

public class NmeaValue {
    private static final long MAX_AGE = 10000;
    private double mGeoid;
    private double mAltitude;
    private long mTime;

    public NmeaValue(double altitude, double geoid) {
        mTime = System.currentTimeMillis();
        mAltitude = altitude;
        mGeoid = geoid;
    }

    public long getTime() {
        return mTime;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public double getGeoid() {
        return mGeoid;
    }

    public boolean isUpToDate() {
        return (System.currentTimeMillis() - mTime) < MAX_AGE;
    }
}
