package com.fenvelin.libs.tracking.modules;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProvider;
import com.fenvelin.libs.tracking.logic.ProjectedLocation;
import com.fenvelin.libs.tracking.logic.Track;
import com.fenvelin.libs.tracking.modules.maneuver.ManeuverStrategy;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Module responsible of calculating the next maneuver / instruction
 *
 * This module receive a new location either from a previous module (default behavior is to
 * receive the output of the {@link RouteProgressModule}) or by directly calling the
 * {@link #provideLocation(com.fenvelin.libs.tracking.GPSLocation)} method.
 *
 */
public class ManeuverModule implements Module, ModuleObserver<ProjectedLocation> {

    public static class DebugInfo {
        public Location refinedLocation;
        public Location projectedLocation;
        public HashMap<String, Object> properties = new HashMap<>();

        DebugInfo() {
        }
    }

    private ManeuverStrategy mStrategy;

    private final ArrayList<ModuleObserver<Navigation.Instruction>> mInstructionObservers;
    private final ArrayList<ModuleObserver<Navigation.Notification>> mNotificationObservers;

    private final DebugInfo mDebug;
    private final Config mConfig;
    private Navigation.Instruction mCurrentState;
    private final RouteProgressModule mProgressModule;

    /**
     * Constructor
     * @param config The config describing the behaviour of the module
     * @param module The progress module to be used as a source for new locations
     * @param strategy The strategy used to compute instructions and notifications
     */
    public ManeuverModule(Config config, RouteProgressModule module, ManeuverStrategy strategy) {
        mConfig = config;
        mProgressModule = module;
        mInstructionObservers = new ArrayList<>();
        mNotificationObservers = new ArrayList<>();
        mDebug = new DebugInfo();
        mStrategy = strategy;
        // Registers with the progress module last, as locations can arrive before this
        // constructor returns.
        mProgressModule.addObserver(this, ProjectedLocation.class);
    }

    @Override
    public void setReverse(boolean reverse) {
        // Reverses the Track owned by the progress module, so that module's view of the track
        // flips too.
        getTrack().setReverse(reverse);
    }

    @Override
    public GPSLocationProvider getProvider() {
        return mProgressModule.getProvider();
    }

    @Override
    public void addObserver(ModuleObserver o, Class clazz) {
        if (clazz == Navigation.Instruction.class) {
            mInstructionObservers.add(o);
        } else if (clazz == Navigation.Notification.class) {
            mNotificationObservers.add(o);
        }
    }

    @Override
    public void removeObserver(ModuleObserver o, Class clazz) {
        if (clazz == Navigation.Instruction.class) {
            mInstructionObservers.remove(o);
        } else if (clazz == Navigation.Notification.class) {
            mNotificationObservers.remove(o);
        }
    }

    protected void warnInstructionObservers(Object thing) {
        if (thing instanceof Navigation.Instruction) {
            for (ModuleObserver<Navigation.Instruction> ui : mInstructionObservers)
                ui.observe((Navigation.Instruction) thing);
        }
    }

    protected void warnNotificationObservers(Object thing) {
        if (thing instanceof Navigation.Notification) {
            for (ModuleObserver<Navigation.Notification> ui : mNotificationObservers)
                ui.observe((Navigation.Notification) thing);
        }
    }

    @Override
    public void observe(ProjectedLocation object) {
        provideLocation(object);
    }

    /**
     * Getter
     * @return The track of the attached {@link RouteProgressModule}
     */
    public Track getTrack() {
        return mProgressModule.getTrack();
    }

    /**
     * Getter
     * @return true if the attached {@link RouteProgressModule} is unstable
     */
    public boolean isUnstable() {
        return mProgressModule.isUnstable();
    }

    public void provideLocation(GPSLocation value) {
        // The cast assumes callers pass a ProjectedLocation; any other GPSLocation throws
        // ClassCastException.
        ProjectedLocation pj = (ProjectedLocation)value;

        if (!pj.isValid())
            return;

        // Currently always the single strategy given to the constructor.
        ManeuverStrategy strategy = findBestStrategyFromCurrentState();

        // Apply ManeuverBefore
        strategy.applyBefore(this);

        // Refine location
        Location refLoc = strategy.refineLocation(this, pj);

        // Compute instruction
        Navigation.Instruction state = strategy.compute(this, refLoc, pj.getSegmentIndex());

        // Notify UI
        if (mCurrentState == null || !mCurrentState.equals(state)) {
            mCurrentState = state;
            warnInstructionObservers(state);
        }

        // Uses mStrategy directly rather than the strategy chosen above; these are the same object
        // today.
        Navigation.Notification notification = mStrategy.handleNotificationIfApplicable(this, state, mProgressModule.getCurrentState(), pj);
        if (notification != null)
            warnNotificationObservers(notification);

        // Apply ManeuverAfter
        strategy.applyAfter(this, refLoc, pj);
    }

    private ManeuverStrategy findBestStrategyFromCurrentState() {
        return mStrategy;
    }

    public Navigation.Instruction getCurrentInstruction() {
        return mCurrentState;
    }

    public DebugInfo getDebugInfo() {
        return mDebug;
    }
}
