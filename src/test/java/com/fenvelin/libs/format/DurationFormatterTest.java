/*
 * Checks that the long and standard duration formats keep counting hours past 24 instead of
 * turning them into days. Given seconds, 26 h 5 min gives 26:05 and 26h 5min, and 3725 s gives
 * 1:02:05.
 */
package com.fenvelin.libs.format;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class DurationFormatterTest {

	@Test
	public void longFormatsKeepTheFullHourCountPastOneDay() {
		assertEquals("26:05", new DurationFormatter(DurationFormatter.FORMAT_LONG, Locale.ENGLISH).format(26 * 3600 + 5 * 60));
		assertEquals("1:02:05", new DurationFormatter(DurationFormatter.FORMAT_LONG_SECONDS, Locale.ENGLISH).format(3725));
		assertEquals("26h 5min", new DurationFormatter(DurationFormatter.FORMAT_STANDARD, Locale.ENGLISH).format(26 * 3600 + 5 * 60));
	}
}
