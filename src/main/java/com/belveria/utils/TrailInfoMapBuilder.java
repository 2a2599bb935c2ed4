/*
 * Collects key/value pairs for watch trail events in one map: trail() adds id, name and distance,
 * graph() adds a smoothed elevation profile with distance and altitude texts, and build() returns
 * a copy. The two steps can be called in either order, and both write the shared keys distance and
 * length with the same values. The map is kept after build(), so one builder can produce several
 * snapshots.
 */
package com.belveria.utils;

import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.util.GLog;
import com.belveria.data.Trail;
import com.belveria.service.ElevationSmoother;

import java.util.HashMap;

/**
 * Builds the data of the trail events sent to the watch ("TRAIL_STARTED", "DRAW_GRAPH_RESPONSE").
 */
public class TrailInfoMapBuilder {

    private final HashMap<String, Object> mData = new HashMap<>();

    public TrailInfoMapBuilder trail(Trail trail) {
        if (trail != null) {
            mData.put("trail_id", trail.getID());
            mData.put("trail_name", trail.getName());
            if (trail.getDistance() != null) {
                mData.put("length", trail.getDistance());
                mData.put("distance", DistanceFormatterFactory.getDistanceFormatter(1).format(trail.getDistance()));
            }
        }
        return this;
    }

    /**
     * Elevation profile of the trail's path, smoothed on at most 500 points.
     */
    public TrailInfoMapBuilder graph(Trail trail, LocationPath path, boolean useDtmOnly) {
        // A path of two points or fewer produces no graph, and the map gets no datapoints key.
        if (path == null || path.getCountOfPoints() <= 2) return this;
        try {
            // Keeps at most 500 points. If the smoother throws its exception, the failure is
            // logged, and only what was put before the throw stays in the map.
            ElevationSmoother smoother = new ElevationSmoother(path, 500, useDtmOnly);
            mData.put("datapoints", smoother.getDataPoints());
            if (trail != null && trail.getDistance() != null) {
                mData.put("distance", DistanceFormatterFactory.getDistanceFormatter(1).format(trail.getDistance()));
                mData.put("length", trail.getDistance());
            }
            if (trail != null && trail.getDetails() != null) {
                DistanceFormatter altitudeFormatter = DistanceFormatterFactory.getDistanceFormatter(4);
                // Altitudes are truncated to int before formatter type 4 is applied. A missing
                // altitude becomes an empty string, so both keys are always present once details
                // exist.
                mData.put("min_altitude", trail.getDetails().getMinAltitude() != null ? altitudeFormatter.format(trail.getDetails().getMinAltitude().intValue()) : "");
                mData.put("max_altitude", trail.getDetails().getMaxAltitude() != null ? altitudeFormatter.format(trail.getDetails().getMaxAltitude().intValue()) : "");
            }
        } catch (ElevationSmoother.ElevationSmootherException e) {
            GLog.i("WearCommunicator", "Not enough points to draw a graph");
        }
        return this;
    }

    public HashMap<String, Object> build() {
        return new HashMap<>(mData);
    }
}
