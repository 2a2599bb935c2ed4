/*
 * Collects the key-value pairs of a roadbook navigation update in a map through chained calls, and
 * each call adds its keys only when its input is present. Calls may come in any order; a later
 * call that writes the same key replaces the earlier value. build hands out a copy, so the builder
 * can keep adding after it.
 */
package com.belveria.utils;

import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfo;

import java.util.HashMap;

/**
 * Builds the data of an "UPDATE_ROADBOOK_NAVIGATION" event sent to the watch: out of trail state,
 * current instruction (its image under a key ending with "image") and progression on the trail.
 */
public class RoadbookMapBuilder {

    private final HashMap<String, Object> mData = new HashMap<>();

    /**
     * @param alarmState the tracker's outside alarm state (0 = on the trail)
     */
    public RoadbookMapBuilder outOfTrailState(ProgressInfo progress, int alarmState) {
        mData.put("out_of_trail_state", alarmState);
        // Derived flag: any nonzero alarm state, for example 2, sets is_out_of_trail to true.
        mData.put("is_out_of_trail", alarmState != 0);
        // Without progress only the two alarm keys are written.
        if (progress != null) {
            mData.put("is_on_track", progress.isOnTrack());
            mData.put("was_on_track", progress.wasOnTrack());
            mData.put("got_gps", progress.gotGPS());
        }
        return this;
    }

    public RoadbookMapBuilder instruction(Navigation.Instruction instruction) {
        if (instruction != null) {
            mData.put("instruction_image", instruction.image());
            // Text falls back to an empty string, so once an instruction is given the key is
            // always present.
            mData.put("instruction_text", instruction.hasText() ? instruction.getText() : "");
            mData.put("instruction_side", instruction.getSide());
        }
        return this;
    }

    public RoadbookMapBuilder progression(ProgressInfo progress) {
        if (progress != null) {
            mData.put("trail_percentage", progress.getCurrentPercentage());
            // Distances are divided by 1000 as doubles; for example, 2500 gives 2.5 for
            // covered_kms.
            mData.put("covered_kms", progress.getTravelledDistance() / 1000d);
            mData.put("total_kms", progress.getTotalDistance() / 1000d);
            mData.put("remaining_kms", progress.getRemainingDistance() / 1000d);
        }
        return this;
    }

    public RoadbookMapBuilder force(boolean force) {
        mData.put("force", force);
        return this;
    }

    public HashMap<String, Object> build() {
        // A new map each time, so later builder calls do not change maps already built.
        return new HashMap<>(mData);
    }
}
