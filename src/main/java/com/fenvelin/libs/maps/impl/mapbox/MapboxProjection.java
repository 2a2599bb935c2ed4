/*
 * Converts between screen pixels and GLatLng through the MapLibre map's projection, using
 * MapboxConverter to move between the two lat/lng types. The MapView supplies the screen size used
 * to estimate the map's scale.
 */
package com.fenvelin.libs.maps.impl.mapbox;

import android.graphics.Point;
import android.graphics.PointF;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GProjection;
import com.fenvelin.libs.maps.impl.mapbox.util.MapboxConverter;
import com.fenvelin.libs.util.android.GeoUtils;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

public class MapboxProjection implements GProjection {
    private final MapLibreMap map;
    private final MapView mapView;

    public MapboxProjection(MapLibreMap map, MapView view) {
        this.map = map;
        this.mapView = view;
    }

    @Override
    public GLatLng fromScreenLocation(Point point) {
        PointF pointF = new PointF((float) point.x, (float) point.y);
        return MapboxConverter.GLatLngFromLatLng(this.map.getProjection().fromScreenLocation(pointF));
    }

    @Override
    public Point toScreenLocation(GLatLng latLng) {
        LatLng ll = MapboxConverter.LatLngFromGLatLng(latLng);
        PointF screenLocation = this.map.getProjection().toScreenLocation(ll);
        // Casting truncates toward zero, so 12.7 becomes 12 and -0.5 becomes 0.
        return new Point((int) screenLocation.x, (int) screenLocation.y);
    }

    @Override
    public float metersPerPixel() {
        // Measures the ground distance across the full width along the horizontal centre line and
        // divides it by the width in pixels: 1000 px spanning 2500 m gives 2.5 metres per pixel.
        // With a width of 0, the double division yields Infinity or NaN instead of throwing.
        int centerY = mapView.getHeight() / 2;
        Point p1 = new Point(0, centerY);
        Point p2 = new Point(mapView.getWidth(), centerY);
        GLatLng latLng1 = fromScreenLocation(p1);
        GLatLng latLng2 = fromScreenLocation(p2);
        return (float) ((double) GeoUtils.distanceBetween(latLng1.getLatitude(), latLng1.getLongitude(), latLng2.getLatitude(), latLng2.getLongitude()) / (double) mapView.getWidth());
    }

    @Override
    public int pixelsPerMeter() {
        return 0;
    }
}
