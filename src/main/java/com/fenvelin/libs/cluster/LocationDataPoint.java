/*
 * Wraps a Location as a clustering data point and carries an arbitrary node object alongside it.
 * The assembler sets the node to either an original element or an Integer count.
 */
package com.fenvelin.libs.cluster;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.math.cluster.DataPoint;
import com.fenvelin.libs.util.Geolocalizable;

import java.util.HashMap;
import java.util.Map;

public class LocationDataPoint extends DataPoint<Location> implements Geolocalizable {

    private Object mNode;

    public LocationDataPoint(Location item, Object node) {
        super(item);
        mNode = node;
    }

    public Object getNode() {
        return mNode;
    }

    public Location getLocation() {
        return new Location(getY(), getX());
    }

    @Override
    public Map<String, Double> getFeatures() {
        Location source  = getItem();
        Map<String, Double> out = new HashMap<String, Double>();
        out.put("x", source.getLongitude());
        out.put("y", source.getLatitude());
        return out;
    }

    @Override
    public Double getLatitude() {
        return getY();
    }

    @Override
    public Double getLongitude() {
        return getX();
    }

}
