/*
 * Checks the keys of a TimelineStats series built from two dates: from 20 January to 10 March
 * gives three months, and from June 2022 to March 2024 gives three years, the end's period
 * included each time.
 */
package com.fenvelin.belveria.entities;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TimelineStatsTest {

	@Test
	public void theMonthAndTheYearHoldingTheEndAreInTheSeries() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(Arrays.asList("2024-01", "2024-02", "2024-03"), new ArrayList<>(new TimelineStats<String>(day.parse("2024-01-20"), day.parse("2024-03-10"), null).keySet()));
		assertEquals(Arrays.asList("2022", "2023", "2024"), new ArrayList<>(new TimelineStats<String>(day.parse("2022-06-20"), day.parse("2024-03-10"), null).keySet()));
	}
}
