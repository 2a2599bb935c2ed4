// Stand-in for android.support.v4.view.VelocityTrackerCompat (com.android.support:support-compat, not served),
// needed at run time by slidinguppanel 3.4.0. Called members only, on the platform VelocityTracker API.
package android.support.v4.view;

import android.view.VelocityTracker;

public final class VelocityTrackerCompat {
    private VelocityTrackerCompat() {
    }

    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getXVelocity(pointerId);
    }

    public static float getYVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getYVelocity(pointerId);
    }
}
