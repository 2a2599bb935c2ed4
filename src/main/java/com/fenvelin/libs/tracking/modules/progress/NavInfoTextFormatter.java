/*
 * Turns a NavInfo into display text through a DistanceFormatter. getStateInfo classifies the
 * snapshot into one of the NavInfo state codes, and the text methods choose between formatted
 * distances and "?" from that state or from the GPS and on-track flags. An optional suffix
 * accumulates through appendSuffix and is added by getTextInfo. The text methods read the NavInfo
 * directly and expect it to be non-null; only getStateInfo accepts null.
 */
package com.fenvelin.libs.tracking.modules.progress;

import com.fenvelin.libs.format.DistanceFormatter;

public class NavInfoTextFormatter {
    private NavInfo mNavInfo;
    private String mSuffix;

    public NavInfoTextFormatter(NavInfo navInfo){
        mNavInfo = navInfo;
        mSuffix = "";
    }

    public void appendSuffix(String str){
        // Each call appends, so calls with "a" then "b" leave "ab".
        mSuffix += str;
    }

    public String getTextInfo(DistanceFormatter formatter) {
        return getText(formatter, mSuffix);
    }

    public int getStateInfo(){
        // A null snapshot is the only case mapped to waiting for GPS, and being on track wins over
        // the was-on-track flag.
        if (mNavInfo == null){
            return NavInfo.STATE_WAITING_FOR_GPS;
        }else if (mNavInfo.isOnTrack()){
            return NavInfo.STATE_ON_TRAIL;
        }else if (!mNavInfo.wasOnTrack()){
            return NavInfo.STATE_JOIN_TRAIL_TO_BEGIN;
        }else{
            return NavInfo.STATE_WAS_ON_TRAIL;
        }
    }

    private String getText(DistanceFormatter formatter, String suffix){
        String str = "";

        double total = mNavInfo.getTotalDistance();
        String alrDone = "";

        // The travelled part uses whatever unit setting the formatter already has; units are
        // switched off and then back on before the total, so the total is always formatted with
        // units and the formatter is left with units on.
        if ((mNavInfo.gotGPS()) && (mNavInfo.isOnTrack())){
            alrDone = formatter.format((int) mNavInfo.getTravelledDistance());
            formatter.setUnitDisplay(false);
            alrDone = "" + alrDone;
        }else{
            alrDone = "?";
        }

        str = str + alrDone + " / ";
        formatter.setUnitDisplay(true);

        str = str + formatter.format((int)total);
        str = str + " ";
        if (suffix!=null){
            str = str + suffix;
        }

        return str;
    }


    /*
        Creates the textual representations of the travelled and total distances of the object. Takes into account
        the current state.
     */

    public String getTextForTraveledDistanceInformation(DistanceFormatter formatter){
        int state = getStateInfo();
        String text;
        if (state == NavInfo.STATE_ON_TRAIL){
            text = formatter.format((int) mNavInfo.getTravelledDistance());
            // Keeps the text before the first "km" and drops all whitespace, so a formatted "12.5
            // km" becomes "12.5"; text without "km" is kept whole apart from its spaces.
            text = text.split("km")[0];
            text = text.replaceAll("\\s+","");
        }else if (state == NavInfo.STATE_WAS_ON_TRAIL){
            text = formatter.format((int) mNavInfo.getTravelledDistance());
            text = text.split("km")[0];
            text = text.replaceAll("\\s+","");
        }else{
            text = "?";
        }
        return text;
    }

    public String getTextForTotalDistanceInformation(DistanceFormatter formatter){
        int state = getStateInfo();
        String text;
        if (state == NavInfo.STATE_ON_TRAIL){
            text = formatter.format((int)mNavInfo.getTotalDistance());
        }else if (state == NavInfo.STATE_WAS_ON_TRAIL){
            text = formatter.format((int)mNavInfo.getTotalDistance());
        }else{
            text = "?";
        }
        return text;
    }


}
