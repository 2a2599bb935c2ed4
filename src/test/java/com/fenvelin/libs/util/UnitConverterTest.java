/*
 * Converts one unit of length each way through UnitConverter and compares the results with the
 * standard conversion factors.
 */
package com.fenvelin.libs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.fenvelin.libs.util.UnitConverter.Conversions;

/**
 * Lengths converted between meters and yards, feet and miles.
 */
public class UnitConverterTest {

	private static double convert(double value, UnitConversion conversion) {
		return (Double) new UnitConverter(value).convert(conversion);
	}

	@Test
	public void lengthsGoBothWays() {
		// A yard, a foot and a mile are exactly 0.9144, 0.3048 and 1609.344 m; the meters-to-unit
		// expectations are rounded to four decimals, hence the 1e-4 tolerance.
		assertEquals(0.9144, convert(1.0, new Conversions.YardsToMetersConversion()), 1e-6);
		assertEquals(1.0936, convert(1.0, new Conversions.MetersToYardsConversion()), 1e-4);
		assertEquals(0.3048, convert(1.0, new Conversions.FeetToMetersConversion()), 1e-6);
		assertEquals(3.2808, convert(1.0, new Conversions.MetersToFeetConversion()), 1e-4);
		assertEquals(1609.3, convert(1.0, new Conversions.MilesToMetersConversion()), 0.1);
		assertEquals(1.0, convert(1609.344, new Conversions.MetersToMilesConversion()), 1e-4);
	}
}
