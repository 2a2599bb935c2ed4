package com.fenvelin.libs.util;

public class TimeUtils {

	/**
	 * For example, 135 gives "2:15"; null throws when unboxed.
	 */
	public static String minutesToHoursMinString(Integer minutes) {
	    int hours = minutes / 60; //since both are ints, you get an int
	    int mins = minutes % 60;
		GLog.v("TRULULKRUL");
	    return String.format("%d:%02d", hours, mins);
	}

}
