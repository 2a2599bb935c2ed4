/*
 * Plain mutable pair of public coordinates; the no-argument constructor leaves the point at 0, 0.
 */
package com.fenvelin.libs.graphics;

/**
 * A point with double precision coordinates, usable outside Android.
 */
public class PointF {

    public double x;
    public double y;

    public PointF() {
    }

    public PointF(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
