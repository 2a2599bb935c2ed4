/*
 * Sorts a slope percentage into one of nine named bands, and compare tests a value against a band
 * whose bounds can each be inclusive or exclusive. The constants cover (-99, 99) with no gaps or
 * overlaps. The down bands include their upper bound, the up bands include their lower bound, and
 * FLAT excludes both. So -5 falls in LOW_DOWN, 5 falls in LOW_UP and 10 falls in MODERATE_UP.
 * Values at or beyond ±99 match no constant.
 */
package com.fenvelin.maps.entities;

public class SlopeCategory {
    public static final SlopeCategory HUGE_DOWN = new SlopeCategory("huge-down", -99, false, -30, true);
    public static final SlopeCategory HIGH_DOWN = new SlopeCategory("high-down", -30, false, -15, true);
    public static final SlopeCategory MODERATE_DOWN = new SlopeCategory("moderate-down", -15, false, -10, true);
    public static final SlopeCategory LOW_DOWN = new SlopeCategory("low-down", -10, false, -5, true);
    public static final SlopeCategory FLAT = new SlopeCategory("flat", -5, false, 5, false);
    public static final SlopeCategory LOW_UP = new SlopeCategory("low-up", 5, true, 10, false);
    public static final SlopeCategory MODERATE_UP = new SlopeCategory("moderate-up", 10, true, 15, false);
    public static final SlopeCategory HIGH_UP = new SlopeCategory("high-up", 15, true, 30, false);
    public static final SlopeCategory HUGE_UP = new SlopeCategory("huge-up", 30, true, 99, false);
    
    private double mPercentageMin;
    private boolean mMinIncluded;

    private double mPercentageMax;
    private boolean mMaxIncluded;
    
    private String mName;
    
    private SlopeCategory(String name, double percentageMin, boolean minIncluded, double percentageMax,
            boolean maxIncluded) {
        this(percentageMin, minIncluded, percentageMax, maxIncluded);
        mName = name;
    }

    /**
     * Builds an unnamed band, so name() returns null for it.
     */
    public SlopeCategory(double percentageMin, boolean minIncluded, double percentageMax,
            boolean maxIncluded) {
        mPercentageMin = percentageMin;
        mMinIncluded = minIncluded;
        mPercentageMax = percentageMax;
        mMaxIncluded = maxIncluded;
    }

    /**
     * Example for LOW_DOWN (-10 excluded, -5 included): -5 passes both checks, while -10 fails
     * minOk.
     */
    public boolean compare(double slopePercentage) {
        boolean minOk = mMinIncluded ? slopePercentage >= mPercentageMin
                : slopePercentage > mPercentageMin;
        boolean maxOk = mMaxIncluded ? slopePercentage <= mPercentageMax : slopePercentage
                < mPercentageMax;
        return minOk && maxOk;
    }
    
    public String name(){
        return mName;
    }
}
