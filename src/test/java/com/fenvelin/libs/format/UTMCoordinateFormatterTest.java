/*
 * Checks UTMProjection in both directions and the text that UTMCoordinateFormatter makes from its
 * result. unproject turns a location into easting, northing, zone and band, and project goes back.
 * The formatter rounds easting and northing to whole meters and adds the zone and band in
 * brackets; the long format also names the hemisphere.
 */
package com.fenvelin.libs.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.UTMCoordinate;
import com.fenvelin.libs.projection.UTMProjection;

public class UTMCoordinateFormatterTest {

	@Test
	public void aLocationIsShownInItsUtmZoneToTheMeter() {
		// The CN Tower, Toronto: 43°38'33.24"N 79°23'13.7"W is 630084 E 4833438 N in zone 17T.
		Location cnTower = new Location(43 + 38 / 60d + 33.24 / 3600d, -(79 + 23 / 60d + 13.7 / 3600d));
		UTMCoordinate utm = new UTMProjection().unproject(cnTower, 0);
		assertEquals(630084, utm.x, 1);
		assertEquals(4833438, utm.y, 1);
		assertEquals(17, utm.zone);
		assertEquals("T", utm.band);
		// Rounded to whole meters, without grouping.
		utm.x = 630084.4;
		utm.y = 4833438.6;
		assertEquals("630084 ; 4833439 (17T)", new UTMCoordinateFormatter(UTMCoordinateFormatter.FORMAT_SHORT, Locale.ENGLISH).format(utm));
	}

	@Test
	public void theSouthernHemisphereIsNamedInTheLongFormat() {
		// On the central meridian of zone 31, south of the equator: northings count from 10000 km.
		UTMCoordinate utm = new UTMProjection().unproject(new Location(-0.5d, 3d), 0);
		// On a zone's central meridian the easting is exactly the 500000 m false easting.
		assertEquals(500000, utm.x, 0.001);
		// Half a degree south is about 55.3 km, so the northing is 10000000 minus that, within 50
		// m.
		assertEquals(10000000 - 55287, utm.y, 50);
		assertEquals("M", utm.band);
		String text = new UTMCoordinateFormatter(UTMCoordinateFormatter.FORMAT_LONG, Locale.ENGLISH).format(utm);
		// "99447" is the start of 9944713, the northing expected above, and the long form ends
		// with the band and S for south.
		assertTrue(text, text.startsWith("500000 ; 99447") && text.endsWith(" (31M) S."));
	}

	@Test
	public void utmCoordinatesGoBackToTheirLocation() {
		UTMCoordinate utm = new UTMCoordinate(595000, 5634000, 31, "", false);
		Location location = new UTMProjection().project(utm, 0);
		UTMCoordinate back = new UTMProjection().unproject(location, 0);
		// Only easting and northing are compared after the round trip, each to a centimeter.
		assertEquals(595000, back.x, 0.01);
		assertEquals(5634000, back.y, 0.01);
	}

	@Test(expected = IllegalStateException.class)
	public void aLatitudeOutOfUtmIsRefused() {
		// 85 degrees north is beyond the latitudes UTM covers, so unproject throws.
		new UTMProjection().unproject(new Location(85d, 10d), 0);
	}
}
