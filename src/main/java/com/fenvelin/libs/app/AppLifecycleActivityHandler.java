/*
 * Counts the started activities: the count rising from 0 to 1 means the application came to the
 * foreground, and falling back to 0 means it went to the background. The last resumed screen is
 * held by a weak reference, so a change of screen is reported once per distinct activity without
 * keeping a destroyed activity in memory. The handler does nothing until registered with
 * registerActivityLifecycleCallbacks, and the count is kept whether or not a listener is set.
 */
package com.fenvelin.libs.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the activities of the application to know whether it is in foreground or background,
 * and tells an OnAppStateChangeListener about these changes and about the displayed screens.
 */
public class AppLifecycleActivityHandler implements Application.ActivityLifecycleCallbacks {

    public interface OnAppStateChangeListener {
        void onAppInForeground(Activity currentActivity);

        void onAppInBackground();

        void onScreenChange(Activity newScreen);

        void onScreenStarted(Activity screen);

        void onScreenStopped(Activity screen);
    }

    /**
     * Never below 0, since onActivityStopped decrements only above 0; an activity started before
     * registration is not counted.
     */
    private int mStartedActivities = 0;
    private WeakReference<Activity> mCurrentScreen = new WeakReference<>(null);
    private OnAppStateChangeListener mListener;

    public AppLifecycleActivityHandler() {
    }

    public void setOnAppStateChangeListener(OnAppStateChangeListener listener) {
        mListener = listener;
    }

    /**
     * @return true when no activity of the application is started (visible).
     */
    public boolean isAppInBackground() {
        return mStartedActivities <= 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
        if (mListener != null) {
            // The first started activity brings the application to the foreground.
            if (mStartedActivities == 1) {
                mListener.onAppInForeground(activity);
            }
            // Called on every start, after onAppInForeground when both fire.
            mListener.onScreenStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Identity check: resuming the same activity again, e.g. after a dialog, does not repeat
        // onScreenChange.
        if (mCurrentScreen.get() != activity) {
            mCurrentScreen = new WeakReference<>(activity);
            if (mListener != null) {
                mListener.onScreenChange(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop arrives whose start was never
        // counted.
        if (mStartedActivities > 0) {
            mStartedActivities--;
        }
        if (mListener != null) {
            // onScreenStopped comes before onAppInBackground when both fire.
            mListener.onScreenStopped(activity);
            // The last stopped activity sends the application to the background.
            if (mStartedActivities == 0) {
                mListener.onAppInBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Forgetting the destroyed screen makes the next resumed activity count as a change, even
        // a new instance of the same class.
        if (mCurrentScreen.get() == activity) {
            mCurrentScreen = new WeakReference<>(null);
        }
    }
}
