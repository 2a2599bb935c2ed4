/*
 * Converts geometries between the PostGIS JDBC types and JTS. Points and line strings go to JTS
 * through one generic converter that the typed helpers cast from, and a line string can also
 * become a JTS polygon. An XYZM line is split into two JTS lines that both use the third ordinate,
 * one for Z and one for M. The reverse path rebuilds a single PostGIS XYZM line from such a pair.
 * Each conversion creates its own GeometryFactory, so calls share no state.
 */
package com.fenvelin.libs.maps;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import net.postgis.jdbc.geometry.LineString;
import net.postgis.jdbc.geometry.Point;

public class GeometriesConverter {

    /**
     * Returns a JTS point or line string with X, Y and Z copied from each PostGIS point, and M is
     * dropped. Any other input, null included, fails the instanceof checks and reaches the catch
     * below, which prints the stack trace and leaves the result null.
     */
    public static Geometry convertPostgisGeometry(net.postgis.jdbc.geometry.Geometry geom) {
        Geometry jtsGeom = null;
        try {
            if (geom instanceof Point) {
                Point geomPoint = (Point) geom;
                Coordinate coord = new Coordinate(geomPoint.getX(), geomPoint.getY(), geomPoint.getZ());
                jtsGeom = new GeometryFactory().createPoint(coord);
            } else if (geom instanceof LineString) {
                LineString geomLineString = (LineString) geom;
                Coordinate[] coordinates = new Coordinate[geomLineString.numPoints()];
                for (int i = 0; i < geomLineString.numPoints(); i++) {
                    Point geomPoint = geomLineString.getPoint(i);
                    Coordinate coord = new Coordinate(geomPoint.getX(), geomPoint.getY(), geomPoint.getZ());
                    coordinates[i] = coord;
                }
                jtsGeom = new GeometryFactory().createLineString(coordinates);
            } else {
                throw new UnsupportedOperationException();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jtsGeom;
    }

    public static com.vividsolutions.jts.geom.Point convertPostgisPoint(Point geom) {
        if (geom == null)
            return null;
        // The cast holds because a PostGIS point either converts to a JTS point or yields null.
        return (com.vividsolutions.jts.geom.Point) convertPostgisGeometry(geom);
    }

    public static com.vividsolutions.jts.geom.LineString convertPostgisLineString(LineString geom) {
        if (geom == null)
            return null;
        return (com.vividsolutions.jts.geom.LineString) convertPostgisGeometry(geom);
    }

    public static Polygon convertPostgisPolygon(LineString geom) {
        if (geom == null)
            return null;
        // The line is converted to a JTS LineString and its coordinates form the polygon shell.
        com.vividsolutions.jts.geom.LineString line = convertPostgisLineString(geom);
        if (line == null)
            return null;
        GeometryFactory factory = new GeometryFactory();
        // JTS rejects a ring whose first and last coordinates differ, so the input line must
        // already be closed. The null second argument gives a polygon with no holes.
        return factory.createPolygon(factory.createLinearRing(line.getCoordinates()), null);
    }


    /**
     * Creates 2 lines that are copies of the one in parameter, the first of them being XYZ exactly and the second one XYM exactly
     */
    public static XYZMLineStrings convertPostgisXYZMLineString(LineString geom) {
        if (geom == null)
            return null;
        Coordinate[] coordinatesXYZ = new Coordinate[geom.numPoints()];
        Coordinate[] coordinatesXYM = new Coordinate[geom.numPoints()];
        for (int i = 0; i < geom.numPoints(); i++) {
            Point geomPoint = geom.getPoint(i);
            double x = geomPoint.getX();
            double y = geomPoint.getY();
            double z = geomPoint.getZ();
            // Both output lines reuse the third ordinate, the first for Z and the second for M, so
            // a point (1, 2, 30, 400) becomes (1, 2, 30) and (1, 2, 400).
            double m = geomPoint.getM();
            Coordinate coord = new Coordinate(x, y, z);
            coordinatesXYZ[i] = coord;

            coord = new Coordinate(x, y, m);
            coordinatesXYM[i] = coord;
        }
        GeometryFactory factory = new GeometryFactory();
        com.vividsolutions.jts.geom.LineString lineXYZ = factory.createLineString(coordinatesXYZ);
        com.vividsolutions.jts.geom.LineString lineXYM = factory.createLineString(coordinatesXYM);
        return new XYZMLineStrings(lineXYZ, lineXYM);
    }

    static public LineString convertXYZMLineStrings(XYZMLineStrings xyzmLineStrings) {
        if (xyzmLineStrings == null) {
            return null;
        }
        // Without an XYZ line there are no positions, so null is returned. The XYM line is
        // optional and only supplies measures by index.
        if (xyzmLineStrings.getXYZLineString() == null) {
            return null;
        }
        Coordinate[] coordinatesXYZ = xyzmLineStrings.getXYZLineString().getCoordinates();
        Coordinate[] coordinatesXYM = null;
        if (xyzmLineStrings.getXYMLineString() != null) {
            coordinatesXYM = xyzmLineStrings.getXYMLineString().getCoordinates();
        }
        int nbPoints = coordinatesXYZ.length;
        Point[] pgPoints = new Point[nbPoints];
        for (int i = 0; i < nbPoints; i++) {
            // JTS keeps longitude in x and latitude in y, so they are read crosswise and set back
            // as X and Y on the PostGIS point.
            double lat = coordinatesXYZ[i].y;
            double lng = coordinatesXYZ[i].x;
            PGPointWithoutScientistNotation tmpPoint = new PGPointWithoutScientistNotation();
            // Dimension is fixed at 3 so every written point carries a Z value.
            tmpPoint.dimension = 3;
            tmpPoint.setX(lng);
            tmpPoint.setY(lat);
            double alt = coordinatesXYZ[i].z;
            // NaN, the -9999 marker and exactly 0 are all written as -9999, so an altitude of 0 is
            // stored as unknown, while 125.5 passes through unchanged.
            if (Double.isNaN(alt) || alt == -9999.0 || alt == 0) {
                tmpPoint.setZ(-9999); // Unknown value
            } else {
                tmpPoint.setZ(alt);
            }
            double measure = 0;
            if (coordinatesXYM != null) {
                // If the XYM line has fewer points than the XYZ line, the index error is swallowed
                // and the measure stays 0.
                try {
                    measure = coordinatesXYM[i].z;
                } catch (Exception e) {

                }
            }
            // When the XYM line is present, a measure is written for every point, including 0.
            if (coordinatesXYM != null)
                tmpPoint.setM(measure);
            pgPoints[i] = tmpPoint;
        }
        return new LineString(pgPoints);
    }
}
