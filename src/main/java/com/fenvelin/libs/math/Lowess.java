package com.fenvelin.libs.math;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;

import java.util.List;

/**
 * LOWESS smoothing (locally weighted regression, Cleveland 1979), done by commons-math's
 * LoessInterpolator.
 */
public class Lowess {

    /**
     * Smooths the series (x, y) and appends the smoothed y values to out.
     *
     * @param x    abscissas, increasing
     * @param y    ordinates
     * @param span fraction of the points used for each local regression (at least two points are
     *             used)
     * @param iter number of robustness iterations
     * @param out  receives one smoothed value per point
     */
    public static void lowess(List<Double> x, List<Double> y, double span, int iter, List<Double> out) {
        int n = x.size();
        if (n <= 2) {
            // Too few points for a regression: the series is its own smoothing.
            out.addAll(y);
            return;
        }
        double[] xv = new double[n];
        double[] yv = new double[n];
        for (int i = 0; i < n; i++) {
            xv[i] = x.get(i);
            yv[i] = y.get(i);
        }
        double bandwidth = Math.min(1d, Math.max(span, 2d / n));
        double[] smoothed = new LoessInterpolator(bandwidth, iter).smooth(xv, yv);
        for (double v : smoothed) {
            out.add(v);
        }
    }
}
