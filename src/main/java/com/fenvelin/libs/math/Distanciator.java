package com.fenvelin.libs.math;

import java.util.Map;

/**
 * A way to measure the distance between two points, given by their coordinates or by their named
 * features.
 */
public interface Distanciator {

    double distance(double x1, double y1, double x2, double y2);

    double distanceByFeatures(Map<String, Double> features1, Map<String, Double> features2);
}
