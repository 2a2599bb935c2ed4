/*
 * Checks that a map controller asked of MapboxMapFragment straight after the fragment is added
 * reports ready once the main looper has run for two seconds. TestApp makes the library's App the
 * application; MapLibre is set up before the fragment is made, and commitNow creates the
 * fragment's view before the controller is asked for. The fragment is removed at the end so its
 * map is torn down within the test.
 */
package com.fenvelin.libs.maps.impl.mapbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.GMap;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.MapLibre;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The map fragment's controller, asked for once the fragment shows its map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapboxMapFragmentTest.TestApp.class)
public class MapboxMapFragmentTest {

    public static class TestApp extends App {
    }

    @Test
    public void aMapAskedForAfterTheViewIsCreatedGetsReady() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapLibre.getInstance(activity);
        MapboxMapFragment fragment = new MapboxMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        GMap map = fragment.getFenvelinMap();
        // The map gets ready through the main looper, so two seconds of it are run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(map.isReady());
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    }
}
