/*
 * Runs a one-shot countdown that tells a listener when to recenter the camera.
 * startAutoRecenterGPS cancels any pending countdown and schedules a new Timer. When the Timer
 * fires, it hops to the activity's UI thread, clears the timer and calls onAutoRecentered.
 * stopAutoRecenterGPS cancels a pending countdown. The listener must be set before a countdown
 * ends.
 */
package com.fenvelin.libs.maps.behaviors;

import android.app.Activity;
import android.location.Location;
import android.view.MotionEvent;

import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.markers.GVectorObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Enables to auto-recenter the camera after a certain amount of time
 */
public class CameraAutoRecenterBehavior implements Behavior, GMapListener {

    /**
     * The delay is in milliseconds, as used by Timer.schedule.
     */
    private long mAutoRecenterDelay;
    private CameraAutoRecenterBehaviorListener mListener;
    /**
     * The flag is only stored and returned here; startAutoRecenterGPS does not read it.
     */
    private boolean mEnabled;

    public interface CameraAutoRecenterBehaviorListener {
        void onAutoRecentered();
    }

    /**
     * Null when no countdown is pending. Each start creates a Timer with its own background
     * thread.
     */
    private Timer mSuspendFollowGPSTimer;
    private Activity mContext;

    public CameraAutoRecenterBehavior(final Activity context, long delay) {
        mContext = context;
        mAutoRecenterDelay = delay;
    }

    public void setListener(CameraAutoRecenterBehaviorListener listener) {
        mListener = listener;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }


    public void startAutoRecenterGPS() {
        // Cancelling first means repeated calls restart the delay instead of stacking several
        // callbacks.
        stopAutoRecenterGPS();
        // Notify the listener on the UI thread once the delay has elapsed
        mSuspendFollowGPSTimer = new Timer("suspendFollowGPS");
        mSuspendFollowGPSTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Moves the callback off the Timer's background thread so the listener runs on the
                // UI thread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancels the Timer and ends its thread before the listener runs.
                        stopAutoRecenterGPS();
                        // Throws NullPointerException if setListener was never called.
                        mListener.onAutoRecentered();
                    }
                });
            }
        }, mAutoRecenterDelay);
    }

    public void stopAutoRecenterGPS() {
        // Cancel the pending auto-recenter, if any
        if(mSuspendFollowGPSTimer != null) {
            // Timer.cancel discards the scheduled task and lets the Timer thread end. Calling stop
            // with nothing pending does nothing.
            mSuspendFollowGPSTimer.cancel();
            mSuspendFollowGPSTimer = null;
        }
    }

    @Override
    public void bindTo(GMap map) {}

    @Override
    public void unbind() {}

    /**
     * Every GMapListener callback below is empty, so the countdown is driven only by explicit
     * start and stop calls.
     */
    @Override
    public void onMapLoaded() {
    }

    @Override
    public void onMapReady() {
    }

    @Override
    public void onGPSLocationChange(Location location) {
    }

    @Override
    public void onUserStartInteractionOnMap() {
    }

    @Override
    public void onUserEndInteractionOnMap() {
    }

    @Override
    public void onUserInteractionOnMap(boolean mapCameraMoving) {
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onCameraChange(GCameraPosition gCameraPosition) {
    }

    @Override
    public void onMapTouched(MotionEvent motionEvent) {
    }

    @Override
    public void onMapClick(GLatLng coordinate) {
    }

    @Override
    public void onMapLongClick(GLatLng coordinate) {
    }

    @Override
    public void onNativeInfoWindowClick(Object overlay) {
    }

    @Override
    public void onInfoWindowClick(GVectorObject vectorObject) {
    }

    @Override
    public void onNativeMarkerClick(Object overlay) {
    }

    @Override
    public void onMarkerTrigger(GVectorObject overlay) {
    }

    @Override
    public void onMarkerClick(GVectorObject overlay) {
    }

    @Override
    public void onMarkerLongClick(GVectorObject overlay) {
    }

    @Override
    public void onMarkerDragStart(GVectorObject overlay) {
    }

    @Override
    public void onMarkerDrag(GVectorObject overlay) {
    }

    @Override
    public void onMarkerDragEnd(GVectorObject overlay) {
    }

    @Override
    public void onMapError(int error) {
    }

    @Override
    public void onMapZoomed() {
    }

    @Override
    public void onMapDezoomed() {
    }
}
