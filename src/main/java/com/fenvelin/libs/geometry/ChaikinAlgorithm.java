/*
 * Smooths a JTS LineString by Chaikin corner cutting. Each pass replaces every segment with two
 * points cut at fractions t and 1-t along it, and chaikin recurses until iterations reaches zero.
 */
package com.fenvelin.libs.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.List;

public class ChaikinAlgorithm {
    private static double lerp(double min, double max, double t){
        return min*(1-t) + max*(t);
    }

    /**
     * For c0 (0,0), c1 (4,0) and t 0.25, this gives (1,0) near c0 and (3,0) near c1.
     */
    private static Coordinate[] chaikinCut(Coordinate c0, Coordinate c1, double t){
        Coordinate[] cpoints = new Coordinate[2];
        cpoints[0] = new Coordinate(lerp(c0.x,c1.x,t), lerp(c0.y,c1.y,t));
        cpoints[1] = new Coordinate(lerp(c1.x,c0.x,t), lerp(c1.y,c0.y,t));
        return cpoints;
    }

    public static LineString chaikin(LineString lineString, double t, int iterations, boolean keepEnds){
        if (iterations==0) return lineString;

        List<Coordinate> coordsList = new ArrayList<>();
        LineString ls = lineString;

        int numPoints = lineString.getNumPoints();

        // Without keepEnds, the closing segment is skipped, and the first and last segments keep
        // the original start and end points. With keepEnds, the modulo index below joins the last
        // point back to the first, so the line is smoothed as a closed ring.
        if (!keepEnds){
            numPoints -= 1;
        }

        for(int i=0; i<numPoints; i++){

            Coordinate c0 = lineString.getCoordinateN(i);
            Coordinate c1 = lineString.getCoordinateN((i + 1)%lineString.getNumPoints());

            Coordinate points[] = chaikinCut(c0, c1, t);

            if (!keepEnds && i==0){
                coordsList.add(new Coordinate(c0.x, c0.y));
                coordsList.add(new Coordinate(points[1].x, points[1].y));
            } else if (!keepEnds && i==numPoints-1){
                coordsList.add(new Coordinate(points[0].x, points[0].y));
                coordsList.add(new Coordinate(c1.x, c1.y));
            } else {
                coordsList.add(new Coordinate(points[0].x, points[0].y));
                coordsList.add(new Coordinate(points[1].x, points[1].y));
            }
        }

        Coordinate[] coords = new Coordinate[coordsList.size()];
        coords = coordsList.toArray(coords);
        GeometryFactory gf = new GeometryFactory();
        ls = gf.createLineString(coords);

        return chaikin(ls, t, iterations-1, keepEnds);
    }

}
