/*
 * Turns a distance in metres into a localized string in metric or imperial units. The format
 * constant picks the fraction digits and whether short distances switch to a smaller unit.
 * DETAILED always prints whole metres or yards, SHORT and INTERMEDIATE always use km or miles, and
 * the other formats switch to m or yd below 1 km or 1 mile. Each call builds a fresh DecimalFormat
 * with HALF_EVEN rounding. getFormat maps configuration strings to the format constants.
 */
package com.fenvelin.libs.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DistanceFormatter {
    public final static int FORMAT_SHORT = 1;
    public final static int FORMAT_INTELLIGENT = 2;
    public final static int FORMAT_LONG = 3;
    public final static int FORMAT_DETAILED = 4;
    public final static int FORMAT_INTERMEDIATE = 5;
    public final static int FORMAT_INTERMEDIATE_DOUBLE_PRECISION = 6;

    public final static int UNIT_METRIC = 10;
    public final static int UNIT_IMPERIAL = 11;
    public final static int UNIT_NAUTICAL = 12;

    /**
     * Yards per metre.
     */
    static final double DISTANCE_CONVERSION_YARD_UNIT = 1.0936;
    /**
     * Miles per metre. For example, 1609 m times 0.000621371 is about 1.0 mile.
     */
    static final double DISTANCE_CONVERSION_MILE_UNIT = 0.000621371;

    private boolean mDisplayUnit = true;
    /**
     * Metric is the default; setUnit accepts only the three UNIT constants.
     */
    private int mUnit = UNIT_METRIC;

    private Locale mLocale;
    /**
     * Not checked; an unknown value takes the final else branches and prints whole numbers.
     */
    private int mFormat;

    public DistanceFormatter(int format, Locale locale){
        mFormat = format;
        mLocale = locale;
    }

    public boolean isUnitDisplayed() {
        return mDisplayUnit;
    }

    public void setUnitDisplay(boolean displayUnit) {
        mDisplayUnit = displayUnit;
    }

    public void setUnit(int unit) {
        if (unit != UNIT_METRIC
                && unit != UNIT_IMPERIAL
                && unit != UNIT_NAUTICAL) {
            throw new IllegalArgumentException("Please use DistanceFormatter.UNIT_METRIC, DistanceFormatter.UNIT_IMPERIAL or DistanceFormatter.UNIT_NAUTICAL");
        }
        mUnit = unit;
    }

    public int getUnit() {
        return mUnit;
    }

    public String format(long distanceInMeter){
        double distanceConverted;
        int maxDigits, minDigits;
        if (mUnit == UNIT_NAUTICAL) {
            throw new UnsupportedOperationException("Not yet implemented");
        }
        else if(mUnit == UNIT_IMPERIAL){
            double mile, yard;

            // Both values are computed up front, and the mile value decides which unit is printed.
            yard = distanceInMeter * DISTANCE_CONVERSION_YARD_UNIT;
            mile = distanceInMeter * DISTANCE_CONVERSION_MILE_UNIT;

            // Truncates with a cast instead of rounding, and uses no locale formatting. For
            // example, 100 m is 109.36 yd and prints "109 yd".
            if (mFormat == FORMAT_DETAILED) {
                return mDisplayUnit
                        ? (long)yard + " yd"
                        : "" + (long)yard;
            }
            else{
                // Number of maximum and minimum digits to use
                if (mFormat == FORMAT_LONG){
                    maxDigits = 3;
                    minDigits = 3;
                } else if (mFormat == FORMAT_INTELLIGENT){
                    minDigits = 0;
                    // Above 20 miles the result is whole miles; at or below 20 it keeps one
                    // decimal.
                    if (mile > 20) {
                        maxDigits = 0;
                    } else {
                        maxDigits = 1;
                    }
                } else if (mFormat == FORMAT_INTERMEDIATE){
                    minDigits = 0;
                    maxDigits = 1;
                } else if (mFormat == FORMAT_INTERMEDIATE_DOUBLE_PRECISION) {
                    maxDigits = 2;
                    minDigits = 0;
                } else {
                    maxDigits = 0;
                    minDigits = 0;
                }

                // Miles or yards?
                if (mFormat != FORMAT_SHORT
                        && mFormat != FORMAT_INTERMEDIATE) {
                    // Below 1 mile, whole yards are printed. Grouping is left on here, so 1500 yd
                    // prints "1,500 yd" in an English locale.
                    if (mile < 1) {
                        distanceConverted = yard;
                        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(mLocale);
                        df.setRoundingMode(RoundingMode.HALF_EVEN);
                        df.setMinimumFractionDigits(0);
                        df.setMaximumFractionDigits(0);
                        String res = df.format(distanceConverted);
                        return mDisplayUnit
                                ? res + " yd"
                                : res;
                    } else {
                        // For example, with LONG, 5000 m is 3.106855 mi and prints "3.107 mi".
                        distanceConverted = mile;
                        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(mLocale);
                        df.setRoundingMode(RoundingMode.HALF_EVEN);
                        df.setMinimumFractionDigits(minDigits);
                        df.setMaximumFractionDigits(maxDigits);
                        df.setGroupingUsed(false);
                        String res = df.format(distanceConverted);
                        return mDisplayUnit
                                ? res + " mi"
                                : res;
                    }
                } else {
                    // SHORT and INTERMEDIATE use miles even for short distances. For example, with
                    // INTERMEDIATE, 100 m is 0.0621 mi and prints "0.1 mi".
                    distanceConverted = mile;
                    DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(mLocale);
                    df.setRoundingMode(RoundingMode.HALF_EVEN);
                    df.setMinimumFractionDigits(minDigits);
                    df.setMaximumFractionDigits(maxDigits);
                    df.setGroupingUsed(false);
                    String res = df.format(distanceConverted);
                    return mDisplayUnit
                            ? res + " mi"
                            : res;
                }
            }
        }
        else {
            if (mFormat == FORMAT_DETAILED) {
                // Prints the raw metre count with no locale formatting or grouping.
                return mDisplayUnit
                        ? distanceInMeter + " m"
                        : "" + distanceInMeter;
            }
            else{
                // Number of maximum and minimum digits to use
                if (mFormat == FORMAT_LONG){
                    maxDigits = 3;
                    minDigits = 3;
                } else if (mFormat == FORMAT_INTELLIGENT){
                    minDigits = 0;
                    // Above 20,000 m the result is whole km. For example, 25,400 m prints "25 km",
                    // while 15,260 m prints "15.3 km".
                    if (distanceInMeter > 20000) {
                        maxDigits = 0;
                    } else {
                        maxDigits = 1;
                    }
                } else if (mFormat == FORMAT_INTERMEDIATE){
                    minDigits = 0;
                    maxDigits = 1;
                } else if (mFormat == FORMAT_INTERMEDIATE_DOUBLE_PRECISION) {
                    maxDigits = 2;
                    minDigits = 0;
                } else {
                    maxDigits = 0;
                    minDigits = 0;
                }

                // Km or m?
                if (mFormat != FORMAT_SHORT
                        && mFormat != FORMAT_INTERMEDIATE) {
                    // Below 1000 m, whole metres are printed. For example, 999 m prints "999 m".
                    if (distanceInMeter < 1000) {
                        distanceConverted = distanceInMeter;
                        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(mLocale);
                        df.setRoundingMode(RoundingMode.HALF_EVEN);
                        df.setMinimumFractionDigits(0);
                        df.setMaximumFractionDigits(0);
                        df.setGroupingUsed(false);
                        String res = df.format(distanceConverted);
                        return mDisplayUnit
                                ? res + " m"
                                : res;
                    } else {
                        // For example, with LONG, 1234 m prints "1.234 km".
                        distanceConverted = ((double) distanceInMeter) / (1000);
                        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(mLocale);
                        df.setRoundingMode(RoundingMode.HALF_EVEN);
                        df.setMinimumFractionDigits(minDigits);
                        df.setMaximumFractionDigits(maxDigits);
                        df.setGroupingUsed(false);
                        String res = df.format(distanceConverted);
                        return mDisplayUnit
                                ? res + " km"
                                : res;
                    }
                } else {
                    // For example, 400 m prints "0 km" with SHORT and "0.4 km" with INTERMEDIATE.
                    distanceConverted = ((double) distanceInMeter) / (1000);
                    DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(mLocale);
                    df.setRoundingMode(RoundingMode.HALF_EVEN);
                    df.setMinimumFractionDigits(minDigits);
                    df.setMaximumFractionDigits(maxDigits);
                    df.setGroupingUsed(false);
                    String res = df.format(distanceConverted);
                    return mDisplayUnit
                            ? res + " km"
                            : res;
                }
            }
        }
    }

    /**
     * An unrecognized string falls back to INTERMEDIATE, the same as "intermediate". A null
     * argument throws NullPointerException on equals.
     */
    public static int getFormat(String formatStringRepresentation){
        if (formatStringRepresentation.equals("short")){
            return FORMAT_SHORT;
        } else if (formatStringRepresentation.equals("long")){
            return FORMAT_LONG;
        } else if (formatStringRepresentation.equals("intermediate_double")){
            return FORMAT_INTERMEDIATE_DOUBLE_PRECISION;
        } else if (formatStringRepresentation.equals("intermediate")){
            return FORMAT_INTERMEDIATE;
        } else if (formatStringRepresentation.equals("smart")){
            return FORMAT_INTELLIGENT;
        } else if (formatStringRepresentation.equals("detailed")){
            return FORMAT_DETAILED;
        } else {
            return FORMAT_INTERMEDIATE;
        }
    }
}
