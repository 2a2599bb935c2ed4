/*
 * Adds a loop switch and a loop count to the replay controls.
 */
package com.fenvelin.libs.simulator;

public interface GPSLoopableEmulator extends GPSEmulator {
    void setLoop(boolean loop);
    int getLoopCount();

}
