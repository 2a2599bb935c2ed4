package com.fenvelin.libs.util;

public class MathUtils {

    /**
     * Return the difference between this two angles in degrees, taking the shorter way around.
     *
     * @return double - Difference between angles in degrees between 0 and 180 (included)
     */
    public static double differenceBetweenAngles(double angle1, double angle2) {
        double angle1InRad = Math.toRadians(angle1);
        double angle2InRad = Math.toRadians(angle2);

        // normalize the difference into [-pi, pi], then take its absolute value
        double phi = angle1InRad - angle2InRad;
        phi = Math.abs(Math.atan2(Math.sin(phi), Math.cos(phi)));

        return Math.toDegrees(phi);
    }

    public static double trimDouble(double d) {
        // Rounds to two decimals, e.g. 2.345 gives 2.35 and 2.344 gives 2.34.
        return (double) Math.round(d * 100) / 100;
    }

    public static double addTVA(double amountHT, double tvaPercent) {
        // For example, 100 at 21 percent gives 121.
        return amountHT * (tvaPercent + 100) / 100;
    }

    public static double removeTVA(double amountTTC, double tvaPercent) {
        // Inverse of addTVA: 121 at 21 percent gives 100.
        return amountTTC / (tvaPercent + 100) * 100;
    }

}
