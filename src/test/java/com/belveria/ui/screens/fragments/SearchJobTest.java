/*
 * Drives the search flow of MainActivity against a StubServer shared by the whole class. Each test
 * marks the first launch as done, launches through the launcher and switches tab. It then sets a
 * query without submitting it and alternates short real sleeps with main-looper idles, so that
 * both the background requests and the UI updates they post get to run. The whole window is then
 * measured and laid out at a tall fixed size so the RecyclerView binds its rows, and collect
 * flattens each row into its visible texts. The first test clicks a trail row and checks the
 * details screen it opens; the second clicks a geocoder result and checks the pager and the map's
 * bounds.
 */
package com.belveria.ui.screens.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.apps.belveria.ShadowDeviceGeocoder;
import com.fenvelin.libs.maps.Location;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Search: on the main screen's search tab, a text typed in the query field finds the server's
 * trails and places (SearchFragment); a trail found opens its details, a place name (toponym of the
 * geocoder) moves the map there.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    /**
     * One server for the class: AppLaunch.startServer publishes its URL for the Application that
     * Robolectric creates for each test.
     */
    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppLaunch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Clears the published URL before stopping, so a later class cannot reach this stopped
        // server.
        AppLaunch.stopServer(sServer);
    }

    @Test
    public void searchTabFindsTrailsAndPlacesByText() throws Exception {
        // Must come before launch: without these preferences the launcher routes to
        // FirstLaunchActivity, as AppStartTest shows.
        AppLaunch.completeFirstLaunch();
        MainActivity main = (MainActivity) AppLaunch.launch();
        main.setCurrentTab(4);
        AppLaunch.idle();
        SearchView query = main.findViewById(R.id.edtSearch);
        // Confirms that the tab selected above is the one that holds edtSearch before anything is
        // typed into it.
        assertEquals(View.VISIBLE, query.getVisibility());

        // false only sets the text without submitting it, so the results come from the code that
        // reacts to text changes.
        query.setQuery("lake", false);
        // Six rounds of 300 ms give the server requests about 1.8 s of real time, and each idle
        // runs what they posted back; results arriving later than this are not seen.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(300);
            AppLaunch.idle();
        }
        RecyclerView results = main.findViewById(R.id.rcvSearch);
        View root = main.getWindow().getDecorView();
        // Robolectric runs no layout pass on its own; an exact 1080 by 8000 layout makes the
        // RecyclerView bind as many rows as fit in that height, well beyond one phone screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
        List<String> texts = new ArrayList<>();
        View trailRow = null;
        // Only bound child views are scanned, not the adapter's data, so a result counts only if
        // its row was laid out.
        for (int i = 0; i < results.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(results.getChildAt(i), row);
            texts.addAll(row);
            // Upper-casing makes the match case-insensitive; the first matching row is kept for
            // the click, and if none matches the assertion below fails first, with the collected
            // texts as its message.
            if (trailRow == null && row.toString().toUpperCase().contains("LAKE TOUR")) trailRow = results.getChildAt(i);
        }
        // A single query must find both a trail and a place.
        assertTrue(texts.toString(), texts.toString().toUpperCase().contains("LAKE TOUR") && texts.toString().toUpperCase().contains("LAKE INN"));

        trailRow.performClick();
        AppLaunch.idle();
        // Started intents queue on the shadow; screens outside the com.belveria. package are
        // skipped, as in AppLaunch.launchIntent.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().startsWith("com.belveria.")) next = shadowOf(main).getNextStartedActivity();
        assertEquals(CatalogObjectDetailsActivity.class.getName(), next.getComponent().getClassName());
        // AppLaunch.start builds the activity and idles, so the title is already set when it
        // returns.
        Activity details = AppLaunch.start(next);
        assertEquals("Lake tour", details.getTitle().toString());
    }

    @Test
    @Config(shadows = ShadowDeviceGeocoder.class)
    public void searchTabFindsPlaceNamesAndMovesTheMapThere() throws Exception {
        AppLaunch.completeFirstLaunch();
        MainActivity main = (MainActivity) AppLaunch.launch();
        main.setCurrentTab(4);
        AppLaunch.idle();
        ((SearchView) main.findViewById(R.id.edtSearch)).setQuery("stav", false);
        for (int i = 0; i < 6; i++) {
            Thread.sleep(300);
            AppLaunch.idle();
        }
        RecyclerView results = main.findViewById(R.id.rcvSearch);
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
        View stavelot = null;
        for (int i = 0; i < results.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(results.getChildAt(i), row);
            // An exact match on one text of the row, unlike the substring check of the first test;
            // if several rows match, the last one is kept.
            if (row.contains("Stavelot, Liège, Belgium")) stavelot = results.getChildAt(i);
        }
        stavelot.performClick();
        AppLaunch.idle();
        // Choosing a place must switch the pager to item 2.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        // The map's visible bounding box must contain the chosen place's coordinates, which shows
        // that the map moved there.
        assertTrue(main.getMapFragment().getMapViewBBOX().contains(new Location(50.3946, 5.9306)));
    }

    /**
     * Pre-order and depth-first: a view's own text comes before its children's texts; a view that
     * is not VISIBLE prunes its whole subtree, and empty texts are skipped.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
