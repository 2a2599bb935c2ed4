/*
 * Polls a GOrientationSource on a Timer thread every 10 ms and turns the map camera's bearing to
 * match, doing the map work on the main thread. While the source is enabled, rotate gestures are
 * switched off, so the user cannot work against the forced bearing; while it is disabled, they are
 * switched back on. Polling runs from construction until remove() cancels the timer.
 */
package com.fenvelin.libs.maps.impl.mapbox;

import android.os.Handler;
import android.os.Looper;

import com.fenvelin.libs.maps.GOrientationSource;

import java.util.Timer;
import java.util.TimerTask;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.maps.MapLibreMap;

public class MapboxOrientationSource {

    private final MapLibreMap map;
    private final GOrientationSource baseOrientationSource;
    private final Timer timer;
    private final TimerTask timerTask;
    /**
     * The last bearing applied; it is read and written only on the timer thread.
     */
    private float mLastOrientation = 0;

    public MapboxOrientationSource(MapLibreMap map, GOrientationSource orientationSource) {
        this.baseOrientationSource = orientationSource;
        this.map = map;
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                if (baseOrientationSource.isEnabled()) {
                    float orientation = (float) baseOrientationSource.getOrientation();
                    // Changes under 0.1 are skipped: with a last value of 90.0, a reading of 90.05
                    // posts nothing, while 90.2 moves the camera and becomes the new last value.
                    if (StrictMath.abs(orientation - mLastOrientation) < 0.1) { // optimization
                        return;
                    }
                    mLastOrientation = orientation;
                    new Handler(Looper.getMainLooper())
                            .post(() -> {
                                map.getUiSettings().setRotateGesturesEnabled(false);
                                // Copies the current camera and changes only its bearing, so the
                                // target, zoom and tilt stay as they are.
                                CameraPosition cameraPosition = new CameraPosition.Builder(map.getCameraPosition()).bearing(orientation).build();
                                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            });
                } else {
                    // This is posted on every tick while the source is disabled. mLastOrientation
                    // is kept, so after re-enabling, only a change of 0.1 or more from the last
                    // applied value moves the camera.
                    new Handler(Looper.getMainLooper())
                            .post(()->map.getUiSettings().setRotateGesturesEnabled(true));
                }

            }
        };
        this.timer = new Timer();
        this.timer.schedule(this.timerTask, 0, 10); //every 10ms
    }

    /**
     * Stops future ticks; an update already posted to the main thread may still run.
     */
    public void remove() {
        this.timer.cancel();
    }
}
