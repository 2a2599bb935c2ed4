/*
 * Each factory takes one unit, converts it to the other with StrictMath and passes both to the
 * private constructor. The constructor evaluates sin and cos from the radian value, and since
 * every field is final the four values stay consistent for the object's whole life.
 */
package com.fenvelin.libs.maps;

/**
 * An immutable angle holding its value in degrees and radians with its sine and cosine
 * computed once, as used by {@link Position}.
 */
public class Angle {

    public final double deg;
    public final double rad;
    public final double sin;
    public final double cos;

    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees, StrictMath.toRadians(degrees));
    }

    public static Angle fromRadians(double radians) {
        return new Angle(StrictMath.toDegrees(radians), radians);
    }

    private Angle(double degrees, double radians) {
        this.deg = degrees;
        this.rad = radians;
        this.sin = StrictMath.sin(radians);
        this.cos = StrictMath.cos(radians);
    }
}
