/*
 * Keeps one reached flag per checkpoint plus a progress-state integer, and persists them in
 * preference "app.logic.checkpoints" in the form "state|1;0;1". The string constructor parses that
 * form, and toString produces it. setProgressState and setCheckpointReached write the string back
 * through save. updateProgress stores the fraction of reached checkpoints under
 * "app.logic.trailProgressionState". getSavedCheckpointsState rebuilds an instance from the stored
 * string, and clearCheckpointState resets both preferences without needing an instance.
 */
package com.belveria.location;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;

public class CheckpointsState {
    /**
     * Number of true flags, used as the numerator in updateProgress; it is counted while parsing
     * and incremented by setCheckpointReached.
     */
    private int nCheckpointsReached = 0;
    private ArrayList<Boolean> mCheckpointsStates;
    /**
     * -1 marks "no saved state"; the string constructor keeps it when the input is empty or starts
     * with "-1|".
     */
    private int mProgressState = -1;
    private float mProgress = 0;

    public CheckpointsState() {
        this.mCheckpointsStates = new ArrayList<>();
    }

    public CheckpointsState(String str, boolean progressOnly) {
        this.mCheckpointsStates = new ArrayList<>();
        // Example: "2|1;0;1" gives state 2, flags [true,false,true], two reached and progress
        // 2/3≈0.667. With progressOnly true, or with nothing after "|", only the state is read,
        // the flags stay empty and progress stays 0.
        if (str.equals("") || str.startsWith("-1|")) {
            mProgressState = -1;
            return;
        }
        String[] ar = str.split("\\|");
        this.mProgressState = Integer.parseInt(ar[0]);
        if (!progressOnly && ar.length > 1) {
            for (String b : ar[1].split(";")) {
                if (b.equals("1")) {
                    this.mCheckpointsStates.add(true);
                    nCheckpointsReached++;
                } else {
                    this.mCheckpointsStates.add(false);
                }
            }
            // updateProgress also writes the fraction to preferences, so parsing a saved string
            // rewrites the stored progress as a side effect.
            updateProgress();

        }
    }

    /**
     * The list is kept as given, and nCheckpointsReached stays 0 whatever the flags hold, so
     * progress only moves once setCheckpointReached is called.
     */
    public CheckpointsState(ArrayList<Boolean> mCheckpointsStates, int mProgressState) {
        this.mCheckpointsStates = mCheckpointsStates;
        this.mProgressState = mProgressState;
    }

    public static CheckpointsState getSavedCheckpointsState(boolean progressOnly) {
        String savedState = App.getPreferences().getString("app.logic.checkpoints", "");
        GLog.v("CheckpointTrailIndicator", "restored checkpoints state : " + savedState);
        return new CheckpointsState(savedState, progressOnly);
    }

    public ArrayList<Boolean> getCheckpointsStates() {
        return mCheckpointsStates;
    }

    public void setCheckpointsStates(ArrayList<Boolean> mCheckpointsStates) {
        this.mCheckpointsStates = mCheckpointsStates;
    }

    public int getProgressState() {
        return mProgressState;
    }

    /**
     * Saving here persists the flags together with the new state, since save serializes the whole
     * object.
     */
    public void setProgressState(int progressState) {
        mProgressState = progressState;
        save();
    }

    @Override
    public String toString() {
        // Inverse of the string constructor: state 2 with flags [true,false,true] gives "2|1;0;1",
        // and an empty list gives "2|".
        StringBuilder b = new StringBuilder(mProgressState + "|");
        for (int i = 0; i < mCheckpointsStates.size(); i++) {
            b.append(mCheckpointsStates.get(i) ? "1" : "0");
            if (i < mCheckpointsStates.size() - 1) {
                b.append(";");
            }
        }
        return b.toString();
    }

    private void save() {
        String stringState = this.toString();
        GLog.v("CheckpointTrailIndicator", "saved checkpoints state : " + stringState);
        App.getPreferences().putString("app.logic.checkpoints", stringState);

    }


    /**
     * The index must already exist in the list, or set throws IndexOutOfBoundsException; the
     * string is saved before updateProgress stores the new fraction.
     */
    public void setCheckpointReached(int checkPointIndex) {
        mCheckpointsStates.set(checkPointIndex, true);
        nCheckpointsReached++;
        save();
        updateProgress();
    }

    public float getProgress() {
        return mProgress;
    }

    private void updateProgress() {
        GLog.v("CheckpointTrailIndicator", nCheckpointsReached + " / " + mCheckpointsStates.size() + " checkpoints reached");
        // Example: 3 of 4 reached gives 0.75.
        mProgress = (float) nCheckpointsReached / (float) mCheckpointsStates.size();
        GLog.v("CheckpointTrailIndicator", "progress = " + mProgress);
        App.getPreferences().putFloat("app.logic.trailProgressionState", mProgress);
    }

    /**
     * Writes the current string back unchanged and zeroes only the stored progress; the in-memory
     * flags and mProgress are left as they were.
     */
    public void clear() {
        save();
        App.getPreferences().putFloat("app.logic.trailProgressionState", 0);
    }

    /**
     * Storing an empty string makes the next getSavedCheckpointsState return an instance with
     * state -1 and no flags.
     */
    public static void clearCheckpointState() {
        App.getPreferences().putString("app.logic.checkpoints", "");
        App.getPreferences().putFloat("app.logic.trailProgressionState", 0);
    }
}
