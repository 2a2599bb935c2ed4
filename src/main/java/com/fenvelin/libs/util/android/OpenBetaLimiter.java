/*
 * Allows use only until NUMBER_OF_DAYS_AVAILABLE days after the build date from CompileInfo;
 * checkAvailabilityOrCrash turns a failed check into an UnsupportedOperationException.
 */
package com.fenvelin.libs.util.android;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class OpenBetaLimiter {
	
	public static final int NUMBER_OF_DAYS_AVAILABLE = 30000;
	
	public static boolean isAvailable() {
		final long NOW_MILLIS = (new java.util.Date()).getTime();
		final long COMPILE_MILLIS = CompileInfo.instance().getCompileDate().getTime();
		// 30000 days is 2,592,000,000,000 ms, far inside long range.
		return NOW_MILLIS <= COMPILE_MILLIS + TimeUnit.DAYS.toMillis(NUMBER_OF_DAYS_AVAILABLE);
	}

	public static void checkAvailabilityOrCrash() {

		if(!isAvailable()) {
			throw new UnsupportedOperationException("This version cannot be used anymore. Please update to RELEASE version or update to a newer version.");
		}

	}
	
}
