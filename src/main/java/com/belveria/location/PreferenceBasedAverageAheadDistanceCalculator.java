/*
 * Computes how far ahead to look, in meters, from an averaged speed and an ahead time in seconds.
 * The ahead time is read on every call from preference "app.debug.navigation.aheadTime3", with
 * default 5. The result is clamped between the distances covered in that time at 5 km/h and at 120
 * km/h.
 */
package com.belveria.location;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.tracking.logic.AverageAheadDistanceCalculator;
import com.fenvelin.libs.util.GLog;

public class PreferenceBasedAverageAheadDistanceCalculator extends AverageAheadDistanceCalculator {

    public PreferenceBasedAverageAheadDistanceCalculator(int queueSize) {
        this(0, queueSize);
    }

    public PreferenceBasedAverageAheadDistanceCalculator(long offsetInMillis, int queueSize) {
        super(-1, offsetInMillis, queueSize);
    }

    private void computeMinMaxAheadDistance() {
        int aheadTime = App.getPreferences().getInt("app.debug.navigation.aheadTime3", 5);
        // With the default of 5 s: min = ceil(1.389×5) = 7 and max = ceil(33.33×5) = 167.
        minAheadDistance = (int) Math.ceil((5.0/3.6) * aheadTime); // 5 km/h
        maxAheadDistance = (int) Math.ceil(120.0/3.6 * aheadTime); // 120 km/h
    }

    @Override
    public int getDistanceAhead(long timeTick, double currentSpeed) {
        computeMinMaxAheadDistance();
        // Speed is fed only when the tick differs from lastTime, so repeated calls within one tick
        // do not add it again.
        if(lastTime != timeTick) {
            feedSpeedIfNeeded(currentSpeed);
        }

        int aheadTime = App.getPreferences().getInt("app.debug.navigation.aheadTime3", 5);
        double averageSpeed = queue.getPertinentSpeed(currentSpeed);

        // Example: offset 0, ahead time 5 and average speed 10 m/s give 50; an offset of 2000 ms
        // gives 70. The result is then clamped to the range 7 to 167.
        double computedAheadDistance = (((double)offsetTime + aheadTime * 1000.0) / 1000.0) * averageSpeed;

        if(computedAheadDistance < minAheadDistance)
            computedAheadDistance = minAheadDistance;
        else if(computedAheadDistance > maxAheadDistance)
            computedAheadDistance = maxAheadDistance;

        GLog.v("PreferenceBasedAverageAheadDistanceCalculator", "speed = " + (queue.getAverageSpeed() * 3.6) + " km/h - aheadTime = " + this.aheadTime + " => aheadDistance = " + computedAheadDistance);

        return (int) computedAheadDistance;
    }

}
