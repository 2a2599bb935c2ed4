/*
 * Computes a look-ahead distance like its base class, but from a smoothed speed. getDistanceAhead
 * feeds moving speeds into a fixed-size queue, then uses the larger of the current speed and the
 * queue average once the queue is full. The result is clamped to the minimum and maximum distances
 * set by the base class.
 */
package com.fenvelin.libs.tracking.logic;

import com.fenvelin.libs.util.GLog;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class AverageAheadDistanceCalculator extends AheadDistanceCalculator {
    final protected SpeedQueue queue;
    protected long lastTime;


    public AverageAheadDistanceCalculator(long aheadTime, long aheadOffsetTime, int numberSamples) {
        super(aheadTime, aheadOffsetTime);
        lastTime = -1;

        queue = new SpeedQueue(numberSamples);
    }

    public AverageAheadDistanceCalculator(int aheadTime, int numberSamples) {
        this(aheadTime, 0, numberSamples);
    }

    @Override
    public int getDistanceAhead(long time, double currentSpeed) {
        // A sample is added only when the timestamp changes, so repeated calls for the same fix
        // don't weight it twice; lastTime starts at -1 so that the first call feeds the queue.
        if (lastTime != time) {
            feedSpeedIfNeeded(currentSpeed);
        }
        lastTime = time;

        // Example: with aheadTime 10000, offset 0, a full queue averaging 8 m/s and a current
        // speed of 5 m/s, the distance is 10 * max(5, 8) = 80, which lies inside the clamp range
        // of 14 to 334.
        double aheadDistance = (aheadTime+offsetTime) / 1000d * queue.getPertinentSpeed(currentSpeed);

        if (aheadDistance < minAheadDistance) {
            aheadDistance = minAheadDistance;
        } else if (aheadDistance > maxAheadDistance) {
            aheadDistance = maxAheadDistance;
        }

        GLog.v( "AverageAheadDistanceCalculator", "speed = " + queue.getAverageSpeed()*3.6 + " km/h - aheadTime = " + aheadTime
                              + " => aheadDistance = " + aheadDistance );

        return (int) aheadDistance;
    }

    public void feedSpeedIfNeeded(double speed) {
        // Speeds at or below 0.3 never enter the queue, so near-stationary readings don't lower
        // the average.
        if (speed > 0.3) {
            queue.add(speed);
        }
    }




    public static class SpeedQueue extends CircularFifoQueue<Double> {
        public SpeedQueue(int size) {
            super(size);
        }

        public double getPertinentSpeed(double currentSpeed) {
            return isStable() ? Math.max(currentSpeed, getAverageSpeed()) : currentSpeed;
        }

        public double getAverageSpeed() {
            double cumulatedValue = 0;
            for (double value : this) {
                cumulatedValue += value;
            }
            return cumulatedValue / size();
        }

        public boolean isStable() {
            return size() == maxSize();
        }
    }
}
