package com.fenvelin.libs.math.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The centre of a cluster: its coordinates ("x", "y"...), the data points it gathers, and the
 * count of items it stands for.
 */
public class Centroid {

    protected final Map<String, Double> coordinates;
    protected final List<DataPoint> children = new ArrayList<>();
    private int mCount;

    public Centroid(Map<String, Double> coordinates) {
        this.coordinates = coordinates;
    }

    public Map<String, Double> getCoordinates() {
        return coordinates;
    }

    public Double getX() {
        return coordinates.get("x");
    }

    public Double getY() {
        return coordinates.get("y");
    }

    public void addChild(DataPoint child) {
        children.add(child);
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }
}
