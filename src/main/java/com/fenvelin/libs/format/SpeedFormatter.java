package com.fenvelin.libs.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats a speed given in meters per second as a whole number in km/h or mph.
 */
public class SpeedFormatter {
	
	public static final int FORMAT_STANDARD = 1;
	
	/** Define the metric system for formatting speed. It is the default unit. Examples : 110 km/h*/
	public static final int UNIT_METRIC = 10;
	
	/** Define the imperial system for formatting speed. Examples : 65 mph*/
	public static final int UNIT_IMPERIAL = 11;
	
	/** Define the nautical system for formatting speed. Not yet supported by format.*/
	public static final int UNIT_NAUTICAL = 12; //nautical miles
	
	/**
	 * There are 3600 seconds in an hour and 1000 meters in a kilometer, so 1 m/s equals 3.6 km/h.
	 * For example, 30.56 m/s gives 110 km/h.
	 */
	final static double SPEED_CONVERSION_KMH_UNIT = 3.6;
	final static double SPEED_CONVERSION_MPH_UNIT = 2.23694;

	private int unit = UNIT_METRIC;
	private boolean displayUnit = true;
	
	private Locale locale;
	/**
	 * This value is stored but never read by format.
	 */
	private int format;
	
	public SpeedFormatter(int format,Locale locale){
		this.format = format;
		this.locale = locale;
	}
	
	/**
	 * Test wether the unit is displayed with the formatted value.
	 * Default is true.
	 */
	public boolean isUnitDisplayed() {
		return displayUnit;
	}

	/**
	 * Sets wether the unit is displayed with the formatted value.
	 */
	public void setUnitDisplay(boolean displayUnit) {
		this.displayUnit = displayUnit;
	}

	/**
	 * Sets the used unit. Use DistanceFormatter.UNIT_METRIC, DistanceFormatter.UNIT_IMPERIAL or DistanceFormatter.UNIT_NAUTICAL
	 * @param unit DistanceFormatter.UNIT_METRIC, DistanceFormatter.UNIT_IMPERIAL or DistanceFormatter.UNIT_NAUTICAL
	 */
	public void setUnit(int unit) {
		// The check accepts UNIT_NAUTICAL, but format then throws UnsupportedOperationException
		// for it.
		if (unit != UNIT_METRIC && unit != UNIT_IMPERIAL && unit != UNIT_NAUTICAL){
			throw new IllegalArgumentException("Please use DistanceFormatter.UNIT_METRIC, DistanceFormatter.UNIT_IMPERIAL or DistanceFormatter.UNIT_NAUTICAL");
		}
		this.unit = unit;
	}
	
	/**
	 * 
	 * @return the unit used by this formatter. It will be either SpeedFormatter.UNIT_METRIC, SpeedFormatter.UNIT_IMPERIAL or SpeedFormatter.UNIT_NAUTICAL
	 */
	public int getUnit(){
		return unit;
	}

	/**
	 * 
	 * @param speedMs speed value in meters per second
	 * @return the formatted speed string
	 */
	public String format(float speedMs){
		if(unit == UNIT_NAUTICAL){
			throw new UnsupportedOperationException("Not yet implemented");
		}else if(unit == UNIT_IMPERIAL){
			DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(locale);
			// Zero fraction digits with HALF_EVEN rounding means a value exactly halfway rounds to
			// the even integer. For example, 2.5 becomes 2.
			df.setRoundingMode(RoundingMode.HALF_EVEN);
			df.setMinimumFractionDigits(0);
			df.setMaximumFractionDigits(0);
			// Grouping is turned off so that large values print without locale thousand
			// separators.
			df.setGroupingUsed(false);
			return displayUnit?df.format(speedMs * SPEED_CONVERSION_MPH_UNIT)+" mph" : df.format(speedMs * SPEED_CONVERSION_MPH_UNIT);
		} else if(unit == UNIT_METRIC){
			DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(locale);
			df.setRoundingMode(RoundingMode.HALF_EVEN);
			df.setMinimumFractionDigits(0);
			df.setMaximumFractionDigits(0);
			df.setGroupingUsed(false);
			return displayUnit?df.format(speedMs * SPEED_CONVERSION_KMH_UNIT)+" km/h" : df.format(speedMs * SPEED_CONVERSION_KMH_UNIT);
		}else {
			return "";
		}
	}

}
