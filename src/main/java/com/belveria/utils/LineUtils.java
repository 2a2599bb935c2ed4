/*
 * Finds the point of a segment p1–p2 nearest to a location p. Longitude is treated as x and
 * latitude as y on a flat plane, so distances are in squared degrees and are not metres. One
 * method writes its results into an array the caller passes in. The other returns either a boxed
 * Double or a Location, and two wrappers cast that result to one type or the other.
 */
package com.belveria.utils;

import android.location.Location;

public class LineUtils {
    private LineUtils() {
        // Nothing to do, utility class !
    }

    /**
     * result must have at least three slots: [0] gets the squared distance, [1] the longitude and
     * [2] the latitude of the nearest point. t is compared with dl2 before any division, so the
     * division only happens when the projection falls inside the segment.
     */
    public static void pointToSegmentDistance2(double[] result, Location p, Location p1, Location p2) {
        double x = p1.getLongitude();
        double y = p1.getLatitude();
        double dx = p2.getLongitude() - x;
        double dy = p2.getLatitude() - y;
        double dl2 = dx * dx + dy * dy;
        // When p1 and p2 coincide, dl2 is 0, the nearest point stays p1 and no division by zero
        // occurs.
        if (dl2 > 0) {
            // Projection of p on the segment, not yet divided by dl2
            double t = (p.getLongitude() - x) * dx + (p.getLatitude() - y) * dy;
            // Example: p1=(0,0), p2=(2,0), p=(1,1) gives dx=2 and dl2=4, and t=2 lies between 0
            // and 4. t becomes 0.5, the nearest point is (1,0) and result[0]=1. If t is 0 or less,
            // the nearest point stays p1.
            if (t > dl2) {
                x = p2.getLongitude();
                y = p2.getLatitude();
            } else if (t > 0) {
                t = t / dl2;
                x += dx * t;
                y += dy * t;
            }
        }
        dx = p.getLongitude() - x;
        dy = p.getLatitude() - y;
        result[0] = dx * dx + dy * dy;
        result[1] = x;
        result[2] = y;
    }

    @Deprecated
    public static double PointToSegmentDistance(Location p, Location p1, Location p2) {
        // The square root of the squared degree distance, still in degree units.
        return StrictMath.sqrt((Double) SqClosestPointOnSegment(p, p1, p2, true));
    }

    public static Location ClosestPointOnSegment(Location p, Location p1, Location p2) {
        return (Location) SqClosestPointOnSegment(p, p1, p2, false);
    }

    /**
     * Returns a boxed Double when squareDistance is true and a Location otherwise, so callers must
     * cast to match the flag. The Location is built either way.
     */
    public static Object SqClosestPointOnSegment(Location p, Location p1, Location p2, boolean squareDistance) {
        double x = p1.getLongitude();
        double y = p1.getLatitude();
        double dx = p2.getLongitude() - x;
        double dy = p2.getLatitude() - y;
        double dl2 = dx * dx + dy * dy;
        if (dl2 > 0) {
            // dl2 != 0
            double t = ((p.getLongitude() - x) * dx + (p.getLatitude() - y) * dy) / dl2;
            if (t > 1) {
                x = p2.getLongitude();
                y = p2.getLatitude();
            } else if (t > 0) {
                x += dx * t;
                y += dy * t;
            }
        }
        dx = p.getLongitude() - x;
        dy = p.getLatitude() - y;

        Location resultingLoc = new Location("Fenvelin");
        resultingLoc.setLatitude(y);
        resultingLoc.setLongitude(x);

        if (squareDistance) return dx * dx + dy * dy;
        else return resultingLoc;
    }
}
