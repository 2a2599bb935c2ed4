package com.belveria.ui.screens;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.HostedBelveriaApp;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.maps.FenvelinMapView;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.belveria.location.LocationReference;
import com.belveria.utils.FilterSerializer;

import stubserver.Store;
import stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test support of the catalogue jobs: the stand-in server with its seed plus more public trails
 * (more than a page of the list) and more reviews of the first trail (more than its preview
 * shows), the screens that a tap opens, and the texts that a screen shows.
 */
final class CatalogJobs {

    private CatalogJobs() {
    }

    @SuppressWarnings("unchecked")
    static StubServer startServer() throws IOException {
        ObjectMapper json = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        Map<String, Object> seed = json.readValue(new File(Store.DEFAULT_SEED), Map.class);
        List<Map<String, Object>> trails = (List<Map<String, Object>>) seed.get("trails");
        Map<String, Object> lakeTour = trails.get(1);
        for (int i = 1; i <= 6; i++) {
            Map<String, Object> copy = new LinkedHashMap<>(lakeTour);
            copy.put("id", 100 + i);
            copy.put("serialId", "T01" + i);
            copy.put("nameEn", "Lake tour " + i);
            trails.add(copy);
        }
        List<Map<String, Object>> users = (List<Map<String, Object>>) seed.get("users");
        List<Map<String, Object>> reviews = (List<Map<String, Object>>) seed.get("reviews");
        for (int i = 4; i <= 5; i++) {
            Map<String, Object> user = new LinkedHashMap<>(users.get(2));
            user.put("userId", i);
            user.put("publishName", "Walker " + i);
            user.remove("_sso");
            users.add(user);
            Map<String, Object> review = new LinkedHashMap<>(reviews.get(0));
            review.put("id", 100 + i);
            review.put("comment", "Review by walker " + i);
            review.put("idUser", Map.of("userId", i));
            reviews.add(review);
        }
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        json.writeValue(file, seed);
        StubServer server = StubServer.start(0, file.getPath());
        System.setProperty(HostedBelveriaApp.SERVER_PROPERTY, server.getBaseUrl());
        return server;
    }

    /** Lets the app's requests to the server (on their own threads) come back to the screen. */
    /** The stand-in server's tables, by name, for a test to change rows in place. */
    @SuppressWarnings("unchecked")
    static Map<String, List<Map<String, Object>>> tables(StubServer server) throws ReflectiveOperationException {
        Field tables = Store.class.getDeclaredField("tables");
        tables.setAccessible(true);
        return (Map<String, List<Map<String, Object>>>) tables.get(server.getStore());
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(300);
            AppLaunch.idle();
        }
    }

    /** Starts the app from the launcher (first launch done) and shows the main screen's discover tab. */
    static MainActivity discoverTab() throws Exception {
        // As on a fresh install: no discover filter saved (files outlive a test, unlike settings),
        // and no location reference left by an earlier test in the process.
        FilterSerializer.saveFilters(new ArrayList<>(), "filters_discover");
        Field reference = LocationReference.class.getDeclaredField("__INSTANCE");
        reference.setAccessible(true);
        reference.set(null, null);
        AppLaunch.completeFirstLaunch();
        MainActivity main = (MainActivity) AppLaunch.launch();
        main.setCurrentTab(1);
        settle();
        layOut(main);
        return main;
    }

    /** Lets the app work until the condition holds (at most 20 s), e.g. a list's answer shown. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            Thread.sleep(250);
            AppLaunch.idle();
        }
    }

    /** Lays the screen out on a tall window, so that every row of its lists gets a view. */
    static void layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
    }

    /** The app's screen that the last action opened (other libraries' screens skipped), started. */
    static Activity opened(Activity from) throws Exception {
        Activity screen = started(from);
        settle();
        return screen;
    }

    /** As opened, but returns as soon as the screen is started, before its loads settle. */
    static Activity started(Activity from) throws Exception {
        AppLaunch.idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().startsWith("com.belveria.")) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("a screen is opened", next);
        return AppLaunch.start(next);
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The map of the screen or page that holds it. */
    static MapboxControllerImpl map(View screen) {
        return (MapboxControllerImpl) ((FenvelinMapView) screen.findViewById(R.id.mapView)).getController();
    }

    /** The markers of the map whose "node" (the object or cluster drawn) is of the type. */
    static List<GMarker> markers(MapboxControllerImpl map, Class<?> node) {
        List<GMarker> found = new ArrayList<>();
        for (GVectorObject marker : map.getMarkers()) {
            if (marker instanceof GMarker && node.isInstance(marker.getAttribute("node"))) found.add((GMarker) marker);
        }
        return found;
    }

    /** Taps the marker on the map. */
    static void tap(MapboxControllerImpl map, GMarker marker) {
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        long now = SystemClock.uptimeMillis();
        map.getMapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.getMapView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        AppLaunch.idle();
    }

    /** Browses the discover tab's trails and opens the details of the one with the name. */
    static Activity openTrail(MainActivity main, String name) throws Exception {
        main.findViewById(R.id.btnDiscover).performClick();
        Activity discover = opened(main);
        RecyclerView list = discover.findViewById(R.id.rcvData);
        waitFor(() -> list.getAdapter() != null);
        layOut(discover);
        View row = null;
        for (int scroll = 0; scroll < 10 && row == null; scroll++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).toString().contains(name)) row = list.getChildAt(i);
            }
            if (row == null) {
                list.scrollBy(0, 3000);
                layOut(discover);
            }
        }
        row.performClick();
        return opened(discover);
    }
}
