/*
 * Checks BBOX through the ways the app makes and reads it: from a proximity filter criterion,
 * through its string form and parseBBOX, and from the points of a LocationPath. Distances come
 * from GeoUtils.distanceBetween in meters, while box sides are compared in degrees, with x for
 * longitude and y for latitude.
 */
package com.fenvelin.libs.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvelin.libs.sityapi.filtering.FilterCriteria;

import org.junit.Test;

/**
 * The boxes that proximity searches and stored map areas rest on.
 */
public class BBOXTest {

    @Test
    public void proximityCriteriaHoldsABoxReachingTheRangeAroundTheLocation() {
        Location here = new Location(50.0, 4.0);
        FilterCriteria criteria = FilterCriteria.byProximity("depart", 10000, here);
        // byProximity stores a BBOX as the criterion's value, so the cast holds; 10000 is the
        // range in meters that both distance checks below expect.
        BBOX box = (BBOX) criteria.getValue();

        assertTrue(box.contains(here));
        Location center = box.getCenter();
        // East-west from the centre to the west edge, as FilterCriteriaConverter reads the radius.
        assertEquals(10000, GeoUtils.distanceBetween(center.getLatitude(), center.getLongitude(), center.getLatitude(), box.getLowerLeftCorner().getLongitude()), 20);
        // North-south from the centre to the top edge, so the box reaches the range both ways,
        // within 20 m.
        assertEquals(10000, GeoUtils.distanceBetween(center.getLatitude(), center.getLongitude(), box.ymax, center.getLongitude()), 20);
        // 0.2 degree of longitude at 50 N is about 14.3 km, beyond the 10 km range.
        assertFalse(box.contains(new Location(50.0, 4.2)));
    }

    @Test
    public void stringFormRoundTripsThroughParse() {
        BBOX box = new BBOX(4.0, 5.5, 50.0, 51.25);
        // The exact values come back with a tolerance of 0, so the string form must not round
        // them.
        BBOX parsed = BBOX.parseBBOX(box.toString());
        assertEquals(4.0, parsed.xmin, 0);
        assertEquals(5.5, parsed.xmax, 0);
        assertEquals(50.0, parsed.ymin, 0);
        assertEquals(51.25, parsed.ymax, 0);
    }

    @Test
    public void parseGivesNullForMissingOrBrokenStrings() {
        assertNull(BBOX.parseBBOX(null));
        // Three numbers are too few for a box and letters are not numbers; both give null, not an
        // exception.
        assertNull(BBOX.parseBBOX("4,50,5"));
        assertNull(BBOX.parseBBOX("a,b,c,d"));
    }

    @Test
    public void locationPathBoxSpansItsPoints() {
        LocationPath path = new LocationPath();
        path.addLocation(new Location(50.0, 4.0));
        path.addLocation(new Location(50.5, 3.5));
        path.addLocation(new Location(49.8, 4.2));
        BBOX box = path.getBBOX();
        assertEquals(3.5, box.xmin, 1e-9);
        assertEquals(4.2, box.xmax, 1e-9);
        assertEquals(49.8, box.ymin, 1e-9);
        assertEquals(50.5, box.ymax, 1e-9);
        // About 49.9 km (0.7 degree of longitude at 50.15 N) by 77.8 km.
        assertEquals(49.9 * 77.8, box.getAreaKm2(), 20);
    }
}
