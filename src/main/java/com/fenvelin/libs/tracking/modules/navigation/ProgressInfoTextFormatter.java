/*
 * Turns a ProgressInfo into display strings and a state code. getStateInfo picks the state, the
 * distance getters show numbers only on or after the trail, and getTextInfo builds a "travelled /
 * total" line followed by an accumulated suffix.
 */
package com.fenvelin.libs.tracking.modules.navigation;

import com.fenvelin.libs.format.DistanceFormatter;

public class ProgressInfoTextFormatter {
    private ProgressInfo mNavInfo;
    private String mSuffix;

    public ProgressInfoTextFormatter(ProgressInfo navInfo) {
        this.mNavInfo = navInfo;
        this.mSuffix = "";
    }

    /**
     * Each call adds to the existing suffix rather than replacing it.
     */
    public void appendSuffix(String devResumeDistance) {
        this.mSuffix += devResumeDistance;
    }

    public String getTextInfo(DistanceFormatter distanceFormatter) {
        return this.getText(distanceFormatter, mSuffix);
    }

    public int getStateInfo() {
        // Checks run in order: no info means waiting for GPS, then on track, then never on track,
        // else was on track.
        if (this.mNavInfo == null) return ProgressInfo.STATE_WAITING_FOR_GPS;

        if (this.mNavInfo.isOnTrack()) return ProgressInfo.STATE_ON_TRAIL;

        if (!this.mNavInfo.wasOnTrack()) return ProgressInfo.STATE_JOIN_TRAIL_TO_BEGIN;

        return ProgressInfo.STATE_WAS_ON_TRAIL;
    }

    private String getText(DistanceFormatter dFormatter, String suffixText) {
        String travelledDistance;
        double totalDistance;

        totalDistance = this.mNavInfo.getTotalDistance();
        // Without GPS or while off track the travelled part shows "?", giving for example "? /
        // total " plus the suffix.
        if (this.mNavInfo.gotGPS() && this.mNavInfo.isOnTrack()) {
            travelledDistance = dFormatter.format((int) this.mNavInfo.getTravelledDistance());
            dFormatter.setUnitDisplay(false);
            travelledDistance = "" + travelledDistance;
        } else {
            travelledDistance = "?";
        }
        travelledDistance += " / ";
        // Total is always formatted with units shown, and the formatter is left in that mode.
        dFormatter.setUnitDisplay(true);
        travelledDistance += dFormatter.format((int) totalDistance);

        travelledDistance += " ";

        if (suffixText != null)
            travelledDistance += suffixText;
        return travelledDistance;
    }

    public String getTextForTraveledDistanceInformation(DistanceFormatter formatter) {
        if (this.getStateInfo() == ProgressInfo.STATE_ON_TRAIL)
            return formatter.format((int) this.mNavInfo.getTravelledDistance()).split("km")[0].replaceAll("\\s+", "");
        if (this.getStateInfo() == ProgressInfo.STATE_WAS_ON_TRAIL)
            return formatter.format((int) this.mNavInfo.getTravelledDistance()).split("km")[0].replaceAll("\\s+", "");
        else
            return "?";
    }

    public String getTextForTotalDistanceInformation(DistanceFormatter formatter) {
        if (this.getStateInfo() == ProgressInfo.STATE_ON_TRAIL)
            return formatter.format((int) this.mNavInfo.getTotalDistance());
        if (this.getStateInfo() == ProgressInfo.STATE_WAS_ON_TRAIL)
            return formatter.format((int) this.mNavInfo.getTotalDistance());
        else
            return "?";
    }
}
