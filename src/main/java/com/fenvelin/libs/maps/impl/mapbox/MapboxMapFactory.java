/*
 * Supplies MapLibre-backed map containers and fragments, and initializes MapLibre for a context.
 */
package com.fenvelin.libs.maps.impl.mapbox;

import android.content.Context;

import com.fenvelin.libs.maps.GMapFactory;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.MapContainer;

import org.maplibre.android.MapLibre;

public class MapboxMapFactory implements GMapFactory {

    @Override
    public MapContainer newMapContainer(Context context) {
        return new MapboxMapContainer(context);
    }

    @Override
    public GMapFragment newMapFragment() {
        return new MapboxMapFragment();
    }

    @Override
    public void setupWithContext(Context context) {
        // Obtains the MapLibre instance for the context, which sets MapLibre up on first use.
        MapLibre.getInstance(context);
    }
}
