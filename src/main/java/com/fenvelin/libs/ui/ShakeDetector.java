/*
 * A thin subclass that only passes the listener to the library's constructor; all of its behaviour
 * is inherited unchanged.
 */
package com.fenvelin.libs.ui;

/**
 * Detects the shakes of the device from the accelerometer: Square's seismic ShakeDetector
 * (com.squareup:seismic), under the libraries' name. Its Listener (hearShake) is
 * ShakeDetector.Listener here too.
 */
public class ShakeDetector extends com.squareup.seismic.ShakeDetector {

    public ShakeDetector(Listener listener) {
        super(listener);
    }
}
