/*
 * Tracks progress along a route by sampling it into checkpoints and marking them reached as
 * location fixes come within 50 m. Each fix goes through browseCheckpointReaching, which records
 * reached checkpoints in a CheckpointsState. It then advances the progress state from
 * PROGRESS_JUST_BEGAN through MIDDLE and ALMOST_COMPLETE to COMPLETE, calling the
 * OnStateChangeListener at each step. Routes shorter than 500 m are flagged as ignored and get no
 * checkpoints. For that reason, browseCheckpointReaching, isStartReached, isFinishReached and
 * restoreCheckpointsState check that flag first.
 */
package com.belveria.location;

import android.location.Location;

import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.reporting.CrashReporter;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.List;

public class CheckpointTrailIndicator {
    /**
     * Spacing for routes of 500 to 1000 m: one checkpoint per full 100 m.
     */
    private static final int MINIMUM_METERS_BETWEEN_CHECKPOINTS = 100;
    /**
     * A fix closer than this many metres to a checkpoint reaches it.
     */
    private static final int MINIMUM_METERS_TO_REACH = 50;
    /**
     * Checkpoint count used for routes longer than 1000 m.
     */
    private static final int MAXIMUM_CHECKPOINTS = 10;
    /**
     * Routes shorter than this many metres are ignored.
     */
    private static final int MINIMUM_DISTANCE = 500;
    public static final int PROGRESS_UNKNOWN = -1;
    public static final int PROGRESS_JUST_BEGAN = 1;
    public static final int PROGRESS_MIDDLE = 2;
    public static final int PROGRESS_ALMOST_COMPLETE = 3;
    public static final int PROGRESS_COMPLETE = 4;
    public static final int PROGRESS_IGNORED = 5;
    /**
     * Progress above this fraction moves JUST_BEGAN to MIDDLE.
     */
    private static final float REACH_PERCENTAGE_MINIMAL = 0.4f;
    /**
     * Progress above this fraction moves MIDDLE to ALMOST_COMPLETE, provided the start or finish
     * has been reached.
     */
    private static final float REACH_PERCENTAGE_TRIGGER = 0.6f;

    /**
     * Stays null for ignored routes; index 0 is the start and the last index is the finish.
     */
    private ArrayList<CheckpointLocation> mCheckpoints;
    /**
     * Holds the reached flags by checkpoint index along with the progress state;
     * restoreCheckpointsState may replace it wholesale.
     */
    private CheckpointsState mCheckpointsState;
    private boolean mIgnored = false;
    private OnStateChangeListener mListener;

    public interface OnStateChangeListener{
        public void onProgressStateChanged(int progressState);
    }

    /**
     * Unlike the list constructor, this one does not restore any saved state.
     */
    public CheckpointTrailIndicator(LocationPath path){
        setupCheckpoints(path);
    }

    public CheckpointTrailIndicator(List<Location> poiLocations) {
        prepareCheckpointTrailIndicator(poiLocations);
    }

    private synchronized void prepareCheckpointTrailIndicator(List<Location> poiLocations) {

        LocationPath locationPath = new LocationPath();
        // Copies each platform location into a map location, keeping list order.
        for (Location location : poiLocations) {
            locationPath.addLocation(new com.fenvelin.libs.maps.Location(location.getLatitude(),location.getLongitude()));
        }
        setupCheckpoints(locationPath);
        restoreCheckpointsState();
    }

    public void setOnStateChangeListener(OnStateChangeListener state){
        mListener = state;
    }

    private synchronized void setupCheckpoints(LocationPath trail) {
        double length = trail.getDistance();
        if (length < MINIMUM_DISTANCE){
            mIgnored = true;
            return;
        }
        LocationPath checkpoints;
        // Worked counts: 2400 m gives 10 checkpoints, 1000 m gives floor(10.0) = 10, and 730 m
        // gives floor(7.3) = 7.
        if (length > 1000){
            checkpoints = trail.uniform(MAXIMUM_CHECKPOINTS,null);
        } else {
            double distanceBoundaries = StrictMath.floor(length / MINIMUM_METERS_BETWEEN_CHECKPOINTS);
            checkpoints = trail.uniform((int)distanceBoundaries,null);
        }

        // Every new checkpoint starts unreached, with a matching false flag at the same index.
        mCheckpoints = new ArrayList<>(checkpoints.getSize());
        ArrayList<Boolean> flags = new ArrayList<>(checkpoints.getSize());
        for (int i = 0; i < checkpoints.getSize(); i++) {
            com.fenvelin.libs.maps.Location checkpoint = checkpoints.getLocationAtIndex(i);
            CheckpointLocation cl = new CheckpointLocation(checkpoint.getLatitude(),checkpoint.getLongitude());
            mCheckpoints.add(cl);
            flags.add(false);
        }
        mCheckpointsState = new CheckpointsState(flags,PROGRESS_JUST_BEGAN);


    }

    public List<CheckpointLocation> getCheckpoints() {
        return mCheckpoints;
    }
    public void browseCheckpointReaching(Location loc) {
        if (mIgnored) {
            GLog.v(this,"Trail too short - ignored");
            return;
        }
        // A completed route stays complete; later fixes change nothing.
        if (getCheckpointsState().getProgressState() == PROGRESS_COMPLETE) {
            GLog.v(this,"already PROGRESS_COMPLETE");
            return;
        }
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        int size = mCheckpoints.size();
        // start/end flags of the last checkpoint reached during this pass
        boolean start = false;
        boolean end = false;
        int i;
        for (i = 0; i < size; i++) {

            CheckpointLocation checkpoint = mCheckpoints.get(i);
            // Reached intermediate checkpoints are skipped, but the start and end are tested on
            // every fix so their arrival can drive the final transition.
            if (!isNotReachedOrStartOrEnd(size, i, checkpoint)) continue;
            double distanceBetween = GeoUtils.distanceBetween(lat, lon, checkpoint.getLatitude(), checkpoint.getLongitude());
            boolean reached = false;
            if (distanceBetween < MINIMUM_METERS_TO_REACH) {
                reached = true;
            }

            if ( reached ){
                GLog.v(this,"Checkpoint " + i + " reached");
                // Only the first arrival is recorded in the state; repeat arrivals at the start or
                // end still set start or end below.
                if (!checkpoint.isReached()){
                    checkpoint.setReached(true);
                    getCheckpointsState().setCheckpointReached(i);
                }
                start = i == 0;
                if (start) {
                    GLog.v(this,"Start point reached");
                }

                end = i == size-1;
                if (end) {
                    GLog.v(this,"End point reached");
                }

                // Stops the scan once the route is almost complete and an end point is reached, so
                // that point's start or end value decides completion below.
                if (getCheckpointsState().getProgressState() == PROGRESS_ALMOST_COMPLETE && (start || end)) {
                    GLog.v(this,"Already PROGRESS_ALMOST_COMPLETE and start or end point reached");
                    break;
                }
            }
        }

        // The three checks run in order, so one fix can advance more than one state, with a
        // listener call for each.
        if (getCheckpointsState().getProgressState() == PROGRESS_JUST_BEGAN && getCheckpointsState().getProgress() > REACH_PERCENTAGE_MINIMAL) {
            GLog.v(this,"Progress set to PROGRESS_MIDDLE");
            getCheckpointsState().setProgressState(PROGRESS_MIDDLE);
            if (mListener != null) mListener.onProgressStateChanged(getCheckpointsState().getProgressState());
        }

        // isStartReached and isFinishReached use flags kept from any earlier fix, whereas the
        // final check needs the start or end reached on this fix.
        if (getCheckpointsState().getProgressState() == PROGRESS_MIDDLE && (isStartReached() || isFinishReached()) &&
            getCheckpointsState().getProgress() > REACH_PERCENTAGE_TRIGGER) {
            GLog.v(this,"Progress set to PROGRESS_ALMOST_COMPLETE");
            getCheckpointsState().setProgressState(PROGRESS_ALMOST_COMPLETE);
            if (mListener != null) mListener.onProgressStateChanged(getCheckpointsState().getProgressState());
        }

        if (getCheckpointsState().getProgressState() == PROGRESS_ALMOST_COMPLETE && (start || end)) {
            GLog.v(this,"Progress set to PROGRESS_COMPLETE");
            getCheckpointsState().setProgressState(PROGRESS_COMPLETE);
            if (mListener != null) mListener.onProgressStateChanged(getCheckpointsState().getProgressState());
        }
    }


    private boolean isNotReachedOrStartOrEnd(int size, int i, CheckpointLocation checkpoint) {
        // True for unreached checkpoints and always for the first and last; e.g. with size 10,
        // indexes 0 and 9 pass even when already reached.
        return !checkpoint.isReached() || i == 0 || i == size - 1;
    }

    public boolean isStartReached() {
        // False for ignored routes, whose checkpoint list is null.
        return mIgnored ? false : mCheckpoints.get(0).isReached();
    }

    public boolean isFinishReached() {
        return mIgnored ? false : mCheckpoints.get(mCheckpoints.size() - 1).isReached();
    }

    public void restoreCheckpointsState() {
        if (mIgnored) {
            GLog.v(this,"restoreCheckpointsState - Trail too short - ignored");
            return;
        }
        CheckpointsState savedState = CheckpointsState.getSavedCheckpointsState(false);
        // An empty saved flag list or PROGRESS_UNKNOWN leaves the fresh state from
        // setupCheckpoints in place.
        if (savedState.getCheckpointsStates().isEmpty()){
            return;
        }
        else if (savedState.getProgressState() == PROGRESS_UNKNOWN){
            return;
        }

        // A saved state for a different checkpoint count cannot be mapped by index, e.g. 7 saved
        // flags against 10 checkpoints. In that case all flags reset to a fresh JUST_BEGAN state
        // and the mismatch is reported.
        if (mCheckpoints.size() != savedState.getCheckpointsStates().size()){
            ArrayList<Boolean> flags = new ArrayList<>();
            for (int i = 0; i < mCheckpoints.size(); i++) {
                mCheckpoints.get(i).setReached(false);

                flags.add(false);
            }
            mCheckpointsState = new CheckpointsState(flags, PROGRESS_JUST_BEGAN);
            CrashReporter.instance().logException(new Exception("Checkpoints size must remain the same"));
            return;
        }
        mCheckpointsState = savedState;

        // Copies each saved flag onto the checkpoint at the same index, so the checkpoints and the
        // state agree.
        for (int i = 0; i < getCheckpointsState().getCheckpointsStates().size(); i++) {
            Boolean checkpointReached = getCheckpointsState().getCheckpointsStates().get(i);

            CheckpointLocation checkpoint = mCheckpoints.get(i);
            checkpoint.setReached(checkpointReached);
        }
    }

    public synchronized CheckpointsState getCheckpointsState() {
        return mCheckpointsState;
    }

    public void clear() {
        // Ignored routes have no instance state, so the static clear is used instead.
        if (mCheckpointsState == null) CheckpointsState.clearCheckpointState();
        else mCheckpointsState.clear();
    }

}
