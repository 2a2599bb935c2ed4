/*
 * Replay controls on top of GPSLocationProvider: start, pause and resume, speed multiplier,
 * progress fraction, stop, clear and waiting for completion.
 */
package com.fenvelin.libs.simulator;

import com.fenvelin.libs.tracking.GPSLocationProvider;

public interface GPSEmulator extends GPSLocationProvider {
    void start();
    void resume();
    void pause();
    void setSpeedMultiplier(float speedConfig);
    boolean isPaused();
    void stop();
    float getPercentage();
    void clear();
    String getProvider();

    void blockUntilDone();
}
