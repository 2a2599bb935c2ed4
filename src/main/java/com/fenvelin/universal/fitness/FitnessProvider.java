/*
 * Base of the platform's fitness integration. Subclasses start and stop a session for a workout
 * and handle permissions, while the shared method turns a category into the activity-type string
 * that a workout carries. start and stop throw PermissionDeniedException when permissions are
 * missing. hasPermissionsAndIsLoggedIn and askPermissions let a caller check for those permissions
 * and request them beforehand.
 */
package com.fenvelin.universal.fitness;

import android.app.Activity;

import com.belveria.data.Category;

/**
 * A fitness app (such as Google Fit) that records a workout along with the app's recording or
 * trail following. The platform gives one through PlatformSpecificUtils.getFitnessProvider(), or
 * null where there is none.
 */
public abstract class FitnessProvider {

    /** Activity types, as the fitness apps name them. */
    private static final String ACTIVITY_HIKING = "hiking";
    private static final String ACTIVITY_RUNNING = "running";
    private static final String ACTIVITY_BIKING = "biking";
    private static final String ACTIVITY_HORSEBACK_RIDING = "horseback_riding";
    private static final String ACTIVITY_SKIING = "skiing";
    /**
     * This is the fallback type for a missing or unmatched category.
     */
    private static final String ACTIVITY_OTHER = "other";

    /**
     * Starts a session for the workout.
     * @throws PermissionDeniedException if the fitness permissions are missing
     */
    public abstract void start(GLVWorkout workout) throws PermissionDeniedException;

    /**
     * Stops the current session.
     * @throws PermissionDeniedException if the fitness permissions are missing
     */
    public abstract void stop() throws PermissionDeniedException;

    public abstract boolean hasPermissionsAndIsLoggedIn();

    /**
     * Asks the user, from the given activity, for the fitness permissions (and the log in to the
     * fitness service) that the workouts need.
     */
    public abstract void askPermissions(Activity activity);

    /**
     * Maps a category to the fitness activity type: 100 hiking, 103 running, 200 cycling,
     * 300 horse riding, 500 skiing, any other one "other" (the same keys as the activity labels).
     */
    public String getActivityFromSityTrailCategory(Category category) {
        // A null category gives "other" rather than throwing.
        if (category == null) return ACTIVITY_OTHER;
        // Matching is on the exact ID only. Example: a category with ID 101 falls to the default
        // and gives "other".
        switch (category.getID()) {
            case 100:
                return ACTIVITY_HIKING;
            case 103:
                return ACTIVITY_RUNNING;
            case 200:
                return ACTIVITY_BIKING;
            case 300:
                return ACTIVITY_HORSEBACK_RIDING;
            case 500:
                return ACTIVITY_SKIING;
            default:
                return ACTIVITY_OTHER;
        }
    }
}
