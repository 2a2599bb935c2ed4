/*
 * Defines the side codes shared by instructions, and the interfaces for instructions,
 * notifications and route progress that navigation code passes around.
 */
package com.fenvelin.libs.tracking.modules.navigation;

public final class Navigation {

    /**
     * Left-hand codes are negative and right-hand ones positive, with larger magnitude meaning a
     * sharper turn; 0 means go straight.
     */
    public static final int SIDE_CONTINUE       = 0;
    public static final int SIDE_SLIGHT_LEFT    = -1;
    public static final int SIDE_LEFT           = -2;
    public static final int SIDE_SHARP_LEFT     = -3;
    public static final int SIDE_FINISH         = 4;
    public static final int SIDE_VIA            = 5;


    public static final int SIDE_ENTER_ROUNDABOUT = 6;
    public static final int SIDE_LEAVE_ROUNDABOUT = -6;

    /**
     * SIDE_UTURN (-98) stands apart from the signed U-turn pair of 8 and -8.
     */
    public static final int SIDE_UTURN       = -98;
    public static final int SIDE_KEEP_LEFT = -7;
    public static final int SIDE_KEEP_RIGHT = 7;

    public static final int SIDE_UTURN_RIGHT = 8;
    public static final int SIDE_UTURN_LEFT = -8;

    public static final int SIDE_SHARP_RIGHT    = 3;
    public static final int SIDE_RIGHT          = 2;
    public static final int SIDE_SLIGHT_RIGHT   = 1;

    /**
     * getText(processor) lets callers pass a formatter, though the implementations here ignore it
     * and return the same text as getText().
     */
    public interface Instruction {
        byte[] image();
        boolean hasText();
        String getText();
        String getText(StringProcessor processor);
        int getSide();
    }

    public interface Notification{
        byte[] image();
        String getType();
        String getText();
        String getText(StringProcessor processor);
        int getSide();
        String getNaviCode();
    }

    public interface Info {
        float getCurrentPercentage();
        boolean gotGPS();
        double getTotalDistance();
        double getRemainingDistance();
        double getTravelledDistance();
        boolean isOnTrack();
        boolean wasOnTrack();
    }
}
