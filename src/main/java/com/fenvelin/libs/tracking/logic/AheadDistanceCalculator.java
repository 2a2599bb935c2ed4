package com.fenvelin.libs.tracking.logic;

import com.fenvelin.libs.util.GLog;

/**
 * Core utility class to calculate the distance to display (ahead of the present position)
 */
public class AheadDistanceCalculator {

    // Distance can't be less than 5km/h (= 1.3888 m/s)
    // or more than 120 km/h (= 33.33 m/s)
    protected int minAheadDistance;
    protected int maxAheadDistance;
    protected final long aheadTime;
    protected long offsetTime;

    /**
     * Same as the two-argument form with no offset time.
     */
    public AheadDistanceCalculator(long aheadTime) {
        this(aheadTime, 0);
    }

    public AheadDistanceCalculator(long aheadTime, long offsetTime) {
        this.aheadTime = aheadTime;
        this.offsetTime = offsetTime;
        // aheadTime is in milliseconds; e.g. 30000 ms gives 30 s, so min = ceil(1.389*30) = 42 m
        // and max = ceil(33.33*30) = 1000 m.
        final double aheadSeconds = aheadTime / 1000d;
        final double MIN_SPEED_MS = 5 * 1000d / 3600d; // 5km/h in m/s
        minAheadDistance = (int) Math.ceil(MIN_SPEED_MS * aheadSeconds);
        final double MAX_SPEED_MS = 120 * 1000d / 3600d; // 120km/h in m/s
        maxAheadDistance = (int) Math.ceil(aheadSeconds * MAX_SPEED_MS);
    }

    /**
     *
     * @param speed speed in m/s
     * @return the ahead distance calculated
     */
    public int getDistanceAhead(long time, double speed) {
        // Offset time only lengthens the projected distance; the clamp bounds still come from
        // aheadTime alone, e.g. 30 s ahead plus 10 s offset at 10 m/s gives 400 m.
        double aheadDistance = (aheadTime+offsetTime) / 1000d * speed;
        if (aheadDistance < minAheadDistance) {
            aheadDistance = minAheadDistance;
        } else if (aheadDistance > maxAheadDistance) {
            aheadDistance = maxAheadDistance;
        }

        GLog.v( "AheadDistanceCalculator", "speed = " + speed*3.6 + " km/h - aheadTime = " + aheadTime
                          + " => aheadDistance = " + aheadDistance );

        // Truncates toward zero after clamping, so the result stays within [min, max].
        return (int) aheadDistance;
    }
}
