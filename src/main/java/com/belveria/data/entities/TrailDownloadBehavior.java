/*
 * Wraps a behavior string of the form described below, and static readers pull accuracy, engine,
 * U-turn removal and direction back out of it. fromParams builds the string and fromText wraps it,
 * turning null into the shared disabled value. Two instances are equal when their raw strings are
 * equal.
 */
package com.belveria.data.entities;

import com.fenvelin.libs.app.App;

/**
 * A class representing a behavior to be applied for downloading a trail locally.
 * A simple string is used, based on :
 * <accuracy_you_keep>[|snapping_engine|inverse]
 *
 * Ex.: 30m|LiveroPathV2
 * Ex.: 50m|GraphHopperRoutingEngineV2|inverse
 */
public class TrailDownloadBehavior implements ObjectDownloadBehavior {
    public static final TrailDownloadBehavior TRAIL_DOWNLOAD_BEHAVIOR_DISABLED = new TrailDownloadBehavior("disabled");
    private final String contents;

    private TrailDownloadBehavior(String contents) {
        this.contents = contents;
    }

    public static TrailDownloadBehavior fromText(String contents) {
        if (contents == null) {
            return TRAIL_DOWNLOAD_BEHAVIOR_DISABLED;
        }
        return new TrailDownloadBehavior(contents);
    }

    /**
     * removeUTurns is not written into the string; removeUturnsOf derives that value from the
     * engine name instead. For example, (30, "X", any, true) gives "30m|X|inverse", and (-1, null,
     * any, false) gives "disabled".
     */
    public static TrailDownloadBehavior fromParams(int accuracy, String engine, boolean removeUTurns, boolean inverse) {
        StringBuilder sb = new StringBuilder();
        if (accuracy == -1) {
            sb.append("disabled");
        } else {
            sb.append(String.format("%dm", accuracy));
        }
        if (engine != null)  {
            sb.append("|").append(engine);
        }
        if (inverse) {
            sb.append("|inverse");
        }
        return fromText(sb.toString());
    }

    /**
     * Only the prefixes 50m, 30m and 10m are recognised. fromParams with accuracy 20 yields "20m"
     * and reads back as -1, like "disabled" and null.
     */
    public static int accuracyOf(TrailDownloadBehavior behavior) {
        if (behavior == null) {
            return -1;
        }
        if (behavior.contents.startsWith("50m")) {
            return 50;
        } else if (behavior.contents.startsWith("30m")) {
            return 30;
        } else if (behavior.contents.startsWith("10m")) {
            return 10;
        } else {
            return -1;
        }
    }

    /**
     * Takes the second |-separated part as the engine unless it is "inverse". For example, "30m|X"
     * gives X. "30m|inverse", null and strings without | fall back to the preference
     * app.debug.snappingEngine, default "auto".
     */
    public static String engineOf(TrailDownloadBehavior behavior) {
        String engine = null;
        if (behavior != null) {
            if (behavior.contents.contains("|")) {
                String[] parts = behavior.contents.split("\\|");
                if (parts.length >= 1 && !parts[1].equals("inverse")) {
                    engine = parts[1];
                }
            }
        }
        if (engine == null) {
            engine = App.getPreferences().getString("app.debug.snappingEngine", "auto");
        }
        return engine;
    }

    /**
     * U-turns are removed unless the string names the single engine tested below; a null behavior
     * also removes them.
     */
    public static boolean removeUturnsOf(TrailDownloadBehavior behavior) {
        if (behavior == null) {
            return true;
        }
        return !(behavior.contents.contains("GraphHopperRoutingEngineV2"));
    }

    /**
     * Plain substring test, so "inverse" anywhere in the string sets it, including inside an
     * engine name.
     */
    public static boolean inverseOf(TrailDownloadBehavior behavior) {
        if (behavior == null) {
            return false;
        }
        return behavior.contents.contains("inverse");
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TrailDownloadBehavior) {
            return contents.equals(((TrailDownloadBehavior)o).contents);
        }
        return false;
    }

    @Override
    public String toString() {
        return contents;
    }
}
