/*
 * Lazily created process-wide holder for a single SmallMovementDetector built with argument 10.
 * instance() creates the holder on first use, and getSmd returns the same detector every time.
 */
package com.belveria.location;

import com.fenvelin.libs.recorder.SmallMovementDetector;

public class GLVSmallDetectorDataContainer {

    private static GLVSmallDetectorDataContainer __instance;
    private SmallMovementDetector smd;

    public static GLVSmallDetectorDataContainer instance() {
        if(__instance == null)
            __instance = new GLVSmallDetectorDataContainer();

        return __instance;
    }

    private GLVSmallDetectorDataContainer() {
        smd = new SmallMovementDetector(10);
    }

    public SmallMovementDetector getSmd() {
        return smd;
    }
}
