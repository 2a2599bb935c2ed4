/*
 * An immutable value holding a workout's name, activity type and description; the three strings
 * are set once in the constructor and only read afterwards.
 */
package com.fenvelin.universal.fitness;

/**
 * A workout to record in the fitness app, handed to {@link FitnessProvider#start(GLVWorkout)}:
 * its name, its activity type (as given by {@link FitnessProvider#getActivityFromSityTrailCategory})
 * and its description.
 */
public class GLVWorkout {

    private final String mName;
    private final String mActivity;
    private final String mDescription;

    /**
     * The constructor does no checks, so nulls are stored as given.
     */
    public GLVWorkout(String name, String activity, String description) {
        mName = name;
        mActivity = activity;
        mDescription = description;
    }

    public String getName() {
        return mName;
    }

    public String getActivity() {
        return mActivity;
    }

    public String getDescription() {
        return mDescription;
    }
}
