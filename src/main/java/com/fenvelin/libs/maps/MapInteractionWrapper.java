/*
 * Drives a map's camera from location and compass data using java.util.Timer tasks that post their
 * work to mHandler, so map, preference and listener calls run on that Handler's thread rather than
 * on timer threads. A follow state and an orientation mode decide which timers run. The follow
 * timer pans to the current fix each second. The rotation timer turns the map every 600 ms. A
 * separate update timer reports the location to the listener each second between start and stop.
 * suspendFollowGPS halts following and rotation, and a one-shot timer restarts them after
 * Defaults.millisBeforeRecenter. create applies the saved or default state, and destroy stops
 * every timer except the update timer, which only stop ends.
 */
package com.fenvelin.libs.maps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.geo.GLVCompassManager;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.util.GLog;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("WeakerAccess")
public class MapInteractionWrapper {

    /**
     * setFollowState acts only on these two values; any other int is stored but starts or stops
     * nothing.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_FOLLOWING = 1;

    /**
     * setOrientationMode treats every value other than NONE as a rotating mode, but the rotation
     * tick reads the compass only for COMPASS and otherwise uses the location manager's
     * orientation.
     */
    public static final int ORIENTATION_MODE_NONE = 100;
    public static final int ORIENTATION_MODE_NAVIGATION = 101;
    public static final int ORIENTATION_MODE_COMPASS = 102;

    /**
     * Fluent holder used by create when there is no saved state, as fallbacks in
     * onRestoreInstanceState, and for the suspend delay.
     */
    public static class Defaults {
        public int state;
        public int orientationMode;
        public long millisBeforeRecenter;
        public Defaults state(int state) { this.state = state; return this; }
        public Defaults orientationMode(int orientationMode) { this.orientationMode = orientationMode; return this; }
        /**
         * Takes an int and widens it into the long field, so delays above Integer.MAX_VALUE
         * milliseconds cannot be set through this method.
         */
        public Defaults millisBeforeRecenter(int millis) { this.millisBeforeRecenter = millis; return this; }
    }

    /**
     * Every callback is invoked from a Runnable posted to mHandler, never directly from a timer
     * thread.
     */
    public interface MapInteractionWrapperListener {
        void onGPSUpdate(android.location.Location location);
        void onRotationTick(float orientation);
        void onGPSTick();
        void onGPSRecenter();
    }

    private GMap mMap;
    private GLVLocationManager mLocationManager;
    private GLVCompassManager mCompassManager;
    private int mFollowState;
    private int mOrientationMode;
    private Defaults mDefaults;
    private Timer mUpdateGPSTimer;
    private Timer mRotationTimer;
    private Timer mFollowGPSTimer;
    /**
     * Created at construction, so it binds to the constructing thread's Looper; new Handler()
     * throws if that thread has no Looper.
     */
    private Handler mHandler = new Handler();
    private MapInteractionWrapperListener mListener = null;
    private Timer mSuspendFollowGPSTimer;
    /**
     * Set by stop and cleared by start; the follow and rotation tasks skip their work while it is
     * true, but their timers keep running.
     */
    private boolean mIsInBackground = false;

    public MapInteractionWrapper(GMap map, GLVLocationManager locationManager, GLVCompassManager compassManager, Defaults defaults) {
        mMap = map;
        mLocationManager = locationManager;
        mCompassManager = compassManager;
        mDefaults = defaults;
    }

    public void setListener(MapInteractionWrapperListener listener) {
        mListener = listener;
    }

    public int getOrientationMode() {
        return mOrientationMode;
    }
    /**
     * For a rotating mode, this also cancels any pending suspension and starts the follow timer
     * whatever the follow state is.
     */
    public void setOrientationMode(int orientationMode) {
        mOrientationMode = orientationMode;

        if (orientationMode == ORIENTATION_MODE_NONE) {
            stopRotationTimer();
            mCompassManager.stopIfNeeded();
        }
        else {
            if (orientationMode == ORIENTATION_MODE_NAVIGATION) {
                mCompassManager.stopIfNeeded();
            }
            else {
                mCompassManager.startIfNeeded();
            }
            stopSuspendFollowGPSTimer();

            if (mFollowGPSTimer == null) launchFollowGPSTimer();
            // launchRotationTimer has no guard of its own, so this null check is what keeps a
            // second rotation timer from being created.
            if (mRotationTimer == null) launchRotationTimer();
        }
    }

    public int getFollowState() {
        return mFollowState;
    }
    /**
     * STATE_NONE stops following and any pending recenter but leaves the rotation timer running.
     */
    public void setFollowState(int followState) {
        mFollowState = followState;
        if (followState == STATE_NONE) {
            stopSuspendFollowGPSTimer();
            stopFollowGPSTimer();
        }
        else if (followState == STATE_FOLLOWING){
            if (mFollowGPSTimer == null) launchFollowGPSTimer();
        }
    }
    /**
     * With no saved state, the defaults go through the setters, as a saved state does, which can
     * start timers.
     */
    public void create(Bundle savedState) {
        if (savedState != null) {
            onRestoreInstanceState(savedState);
        }
        else {
            // The follow state is applied before the orientation mode, so a rotating default mode
            // starts the follow timer even when the default state is STATE_NONE.
            setFollowState(mDefaults.state);
            setOrientationMode(mDefaults.orientationMode);
        }
    }

    public void destroy() {
        stopFollowGPSTimer();
        stopSuspendFollowGPSTimer();
        stopRotationTimer();
    }

    public void start() {
        mIsInBackground = false;
        launchUpdateGPSTimer();
    }

    public void stop() {
        mIsInBackground = true;
        stopUpdateGPSTimer();
    }

    public void pause() {}

    public void resume() {}


    /**
     * No-op if already running; the first report comes at once, with a delay of 0, then every 1000
     * ms at a fixed rate.
     */
    private synchronized void launchUpdateGPSTimer() {
        if (mUpdateGPSTimer != null) return;
        GLog.i("gpsfollowing", "launching update gps timer");
        mUpdateGPSTimer = new Timer("updategpstimer");
        mUpdateGPSTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onGPSUpdate(mLocationManager.getLocation());
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Nulled after cancel because a cancelled Timer cannot schedule again; the next start creates
     * a new one.
     */
    private synchronized void stopUpdateGPSTimer() {
        if (mUpdateGPSTimer== null) return;

        GLog.i("gpsfollowing", "Stopping update gps timer");
        mUpdateGPSTimer.cancel();
        mUpdateGPSTimer.purge();
        mUpdateGPSTimer = null;
    }

    private void launchRotationTimer() {
        mRotationTimer = new Timer("timerRotation");
        mRotationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This check precedes the background check, so a tick in NONE mode resets
                        // the map to orientation 0 even while in background.
                        if (getOrientationMode() == MapInteractionWrapper.ORIENTATION_MODE_NONE) {
                            GLog.i("Orientation", "[1] Setting map orientation to 0");
                            mMap.setOrientation(0);
                            mMap.refresh();
                            return;
                        }

                        // On ne fait rien si on est en background
                        if (mIsInBackground) return;

                        // On récupère l'orientation du GPS ou de la boussole selon le mode
                        float orientation;
                        if (getOrientationMode() == ORIENTATION_MODE_COMPASS) {
                            // Reads the GLVCompassManager.instance() singleton rather than the
                            // injected mCompassManager.
                            orientation = GLVCompassManager.instance().getOrientation();
                        }
                        else {
                            orientation = (float)mLocationManager.getOrientation();
                        }

                        GCameraPosition pos = mMap.getCameraPosition();
                        if (pos == null) return;

                        // Animates only on a change of 2 degrees or more. For example, with the
                        // camera at 90.0, a heading of 91.5 does nothing and 92.0 animates. The
                        // difference is not wrapped, so 359 against 1 counts as 358.
                        if (StrictMath.abs(pos.orientation - orientation) >= 2.0d) {
                            GCameraPosition p = new GCameraPosition();
                            p.orientation = orientation;
                            mMap.animateContinuous(p);
                        }

                        // Called on every tick that gets past the checks, whether or not the
                        // camera moved.
                        if (mListener != null) {
                            mListener.onRotationTick(orientation);
                        }
                    }
                });
            }
        }, 0, 600);
    }
    private synchronized void stopRotationTimer() {
        if (mRotationTimer != null) {
            GLog.i("maporientation", "stopping rotation timer");
            mRotationTimer.cancel();
            mRotationTimer.purge();
            mRotationTimer = null;
        }
    }



    private synchronized void launchFollowGPSTimer() {
        if (mFollowGPSTimer != null) return;
        GLog.i("gpsfollowing", "launching follow gps timer");
        mFollowGPSTimer = new Timer("followgpstimer");
        mFollowGPSTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checked on the timer thread to avoid posting, and again in the Runnable because
                // stop may run between posting and execution.
                if (mHandler == null || mIsInBackground) return;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsInBackground) return;

                        // Without a valid fix the tick does nothing, including no onGPSTick.
                        if (mLocationManager.isLocationValid()) {
                            GLog.i("gpsfollowing", "going to gps location");
                            GCameraPosition newPos = new GCameraPosition();
                            newPos.target = new GLatLng(mLocationManager.getLatitude(), mLocationManager.getLongitude());
                            mMap.animateContinuous(newPos);

                            // On the first fix, while the stored flag is false, this zooms in to
                            // 18 and stores the flag so the step runs only once. If the zoom is
                            // already 18 or more, the flag stays false and the check repeats on
                            // later ticks.
                            if (!App.getPreferences().getBoolean("app.locationFound", false) && mMap.getZoom() < 18) {
                                mMap.setZoom(18);

                                SharedPreferences.Editor editor = App.getPreferences().edit();
                                editor.putBoolean("app.locationFound", true);
                                // commit writes synchronously on the Handler's thread.
                                editor.commit();
                            }

                            if (mListener != null) mListener.onGPSTick();
                        }
                    }
                });
            }
        }, 0, 1000);
    }
    private synchronized void stopFollowGPSTimer() {
        // Stopping the follow timer always drops a pending recenter as well.
        stopSuspendFollowGPSTimer();
        if (mFollowGPSTimer != null) {
            GLog.i("gpsfollowing", "stopping follow gps timer");
            mFollowGPSTimer.cancel();
            mFollowGPSTimer = null;
        }
    }

    /**
     * wasWorking is true while following or while already suspended, so each call restarts the
     * countdown. With a delay of 5000 ms, calls at 0 and 3000 ms recenter at 8000 ms. If neither
     * timer was running, rotation is stopped and nothing restarts it.
     */
    public synchronized void suspendFollowGPS() {
        GLog.i("gpsfollowing", "suspending follow gps");
        boolean wasWorking = (mFollowGPSTimer != null || mSuspendFollowGPSTimer != null );

        stopFollowGPSTimer();
        stopRotationTimer();
        stopSuspendFollowGPSTimer();

        if (wasWorking) {
            launchSuspendFollowGPSTimer();
        }
    }

    private synchronized void launchSuspendFollowGPSTimer() {
        GLog.i("gpsfollowing", "launching suspend follow gps timer");
        mSuspendFollowGPSTimer = new Timer("suspendfollowgpstimer");
        // One-shot; Timer.schedule throws IllegalArgumentException for a negative
        // millisBeforeRecenter, and 0 fires at once.
        mSuspendFollowGPSTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSuspendFollowGPSTimer();
                        // Restarts following regardless of the follow state, then rotation only
                        // for a rotating mode.
                        launchFollowGPSTimer();
                        if (getOrientationMode() != ORIENTATION_MODE_NONE) {
                            launchRotationTimer();
                        }
                    }
                });
            }
        }, mDefaults.millisBeforeRecenter);
    }
    private synchronized void stopSuspendFollowGPSTimer() {
        if (mSuspendFollowGPSTimer != null) {
            GLog.i("gpsfollowing", "stopping suspend follow gps timer");
            mSuspendFollowGPSTimer.cancel();
            mSuspendFollowGPSTimer = null;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // These keys must match those read in onRestoreInstanceState.
        outState.putInt("mFollowState", mFollowState);
        outState.putInt("mOrientationMode", mOrientationMode);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key falls back to the defaults, and the values go through the setters so the
        // matching timers start.
        setFollowState(savedInstanceState.getInt("mFollowState", mDefaults.state));
        setOrientationMode(savedInstanceState.getInt("mOrientationMode", mDefaults.orientationMode));
    }
}
