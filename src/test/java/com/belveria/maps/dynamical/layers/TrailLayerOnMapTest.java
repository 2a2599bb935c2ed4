/*
 * Builds a real MapContainer inside a Robolectric activity, runs it through its lifecycle, and
 * loads an inline vector style. It then adds a TrailLayer and gives it a Trail whose details hold
 * a three-point trace. What was drawn is read from the GeoJSON sources behind the line and symbol
 * annotation managers. goTo on the trace's BBOX checks that the camera fits the trail, and
 * setTrail(null) clears the lines. After each step the main looper is idled for 2 s of virtual
 * time, so that the map's posted work runs.
 */
package com.belveria.maps.dynamical.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.TrailDetails;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.DriverManager;
import com.fenvelin.libs.maps.MapContainer;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.maptypes.StyledVectorMapType;
import com.fenvelin.platform.PlatformSpecificUtils;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.Style;
import org.maplibre.android.plugins.annotation.AnnotationManager;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A trail shown on a map: the map container loads a vector style, the trail layer draws the trail's
 * line with its start and end flags, and the camera fits the trail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TrailLayerOnMapTest.TestApp.class)
public class TrailLayerOnMapTest {

    public static class TestApp extends App {
    }

    /**
     * A minimal style: one empty GeoJSON source named "paths" and two layers. The test only checks
     * that the "paths" layer exists once the style is set.
     */
    private static final String STYLE = "{\"version\":8,\"name\":\"outdoor\","
            + "\"sources\":{\"paths\":{\"type\":\"geojson\",\"data\":{\"type\":\"FeatureCollection\",\"features\":[]}}},"
            + "\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#eeeeee\"}},"
            + "{\"id\":\"paths\",\"type\":\"line\",\"source\":\"paths\",\"paint\":{\"line-color\":\"#aa5500\"}}]}";

    /**
     * idleFor advances the paused main looper's clock by 2 s and runs everything that falls due,
     * delayed posts included.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Each annotation manager's layer names its source. querySourceFeatures with a null filter
     * returns all features of that GeoJSON source.
     */
    private static List<Feature> shown(Style style, AnnotationManager<?, ?, ?, ?, ?, ?> manager) {
        String source = style.getLayer(manager.getLayerId()).getSourceId();
        return ((GeoJsonSource) style.getSource(source)).querySourceFeatures(null);
    }

    @Test
    public void trailIsDrawnOnTheLoadedStyleAndFitted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformSpecificUtils.setupMapView();
        MapContainer container = DriverManager.getMapFactory(activity).newMapContainer(activity);
        activity.setContentView(container);
        // onStart and onResume come before the first idle, and the controller is expected to be
        // ready only after it.
        container.onStart();
        container.onResume();
        idle();
        MapboxControllerImpl map = (MapboxControllerImpl) container.getController();
        assertTrue(map.isReady());

        map.setMapType(new StyledVectorMapType("outdoor", STYLE, null));
        idle();
        Style style = map.getStyle();
        assertNotNull(style.getLayer("paths"));

        // Longitude first, then latitude, then altitude. The middle point is at latitude 45.91,
        // and the ends are at longitudes 6.10 and 6.12.
        Trace trace = Trace.fromWKT("LINESTRING(6.10 45.90 1000, 6.11 45.91 1010, 6.12 45.905 1020)");
        TrailDetails details = new TrailDetails();
        details.setTrace(trace);
        Trail trail = new Trail();
        trail.setDetails(details);
        TrailLayer layer = new TrailLayer();
        // The layer is added to the map before it gets the trail, so it draws on the style that is
        // already loaded.
        map.addOverlay(layer);
        layer.setTrail(trail);
        idle();

        // The line and its outline follow the trace; the start and end flags sit on its ends.
        List<Feature> lines = shown(style, map.getLineManager());
        // Two line features, the line and its outline, each carrying all three trace points.
        assertEquals(2, lines.size());
        for (Feature line : lines) {
            List<Point> points = ((LineString) line.geometry()).coordinates();
            assertEquals(3, points.size());
            assertEquals(45.91, points.get(1).latitude(), 1e-9);
        }
        List<Feature> flags = shown(style, map.getSymbolManager());
        // The flags are in order: the start on the first point (6.10) and the end on the last
        // (6.12).
        assertEquals(2, flags.size());
        assertEquals(6.10, ((Point) flags.get(0).geometry()).longitude(), 1e-9);
        assertEquals(6.12, ((Point) flags.get(1).geometry()).longitude(), 1e-9);

        // Fitting the trail rounds the zoom down to a whole level, so the whole trail stays in view.
        map.goTo(trace.getBBOX());
        idle();
        // A zoom that equals its own floor is a whole level.
        assertEquals(Math.floor(map.getZoom()), map.getZoom(), 0);
        BBOX view = map.getBBOX();
        // Every trace point must lie inside the visible box, with bounds included: longitude
        // against xmin and xmax, latitude against ymin and ymax.
        for (Location point : trace.getSegments()) {
            assertTrue(point.getLongitude() >= view.xmin && point.getLongitude() <= view.xmax);
            assertTrue(point.getLatitude() >= view.ymin && point.getLatitude() <= view.ymax);
        }

        // A null trail empties the line source once the looper has run.
        layer.setTrail(null);
        idle();
        assertTrue(shown(style, map.getLineManager()).isEmpty());

        // The lifecycle is unwound in the reverse of the order it was started.
        container.onPause();
        container.onStop();
        container.onDestroy();
    }
}
