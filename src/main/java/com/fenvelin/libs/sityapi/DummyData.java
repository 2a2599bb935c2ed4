/*
 * Holds one fixed placeholder per value type, shared by every caller as static final instances.
 */
package com.fenvelin.libs.sityapi;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.Date;

/**
 * Placeholder values used to serialize empty objects.
 */
public final class DummyData {
    public static final String DUMMY_STRING = "";
    /**
     * Boxed types: compare with equals, since == between two boxes of this value can be false.
     */
    public static final Integer DUMMY_INTEGER = -9999999;
    public static final Double DUMMY_DOUBLE = -9999999.999999;
    public static final Boolean DUMMY_BOOLEAN = false;
    public static final Date DUMMY_DATE = new Date(0); //January 1, 1970, 00:00:00 GMT
    /**
     * Built once when the class loads, using a default GeometryFactory.
     */
    public static final Point DUMMY_POINT = new GeometryFactory().createPoint(new Coordinate(5.5, 50.5)); // in Belgium
}
