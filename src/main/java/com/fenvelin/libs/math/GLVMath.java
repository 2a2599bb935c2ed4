package com.fenvelin.libs.math;

import android.graphics.PointF;

/**
 * Plane geometry helpers.
 */
public class GLVMath {

    /**
     * @return the angle in degrees (-180 to 180) of the vector from p0 to p1, counted from the x
     * axis towards the y axis.
     */
    public static double angleFromPoints(PointF p0, PointF p1) {
        return Math.toDegrees(Math.atan2(p1.y - p0.y, p1.x - p0.x));
    }
}
