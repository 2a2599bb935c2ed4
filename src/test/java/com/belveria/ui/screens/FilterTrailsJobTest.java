/*
 * Runs filter jobs on the discover tab through the CatalogJobs helpers, with the map centre stored
 * in preferences as the distance reference. The first test sets a 10 to 20 km length filter and
 * checks both the trail list and the tab's header. It then adds a minimum rating and checks the
 * narrowed list. The second test sets the quality row twice, and each apply reloads the tab's
 * header count.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.appyvet.rangebar.RangeBar;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.belveria.data.Trail;
import com.belveria.data.adapters.STCatalogObjectRecyclerViewAdapter;
import com.belveria.location.LocationReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter: the discover tab's filter screen (FilterActivity, request 59845) sets the discover
 * filter, which the trail list then applies (here: 10 to 20 km, within 50 km of the map centre), and
 * the labels of the filter screen and of the discover tab tell the distance applied; a minimum
 * rating set there keeps the trails whose reviews' average reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTrailsJobTest {

    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server comes from CatalogJobs, which supplies the catalog whose trails these tests
        // count.
        sServer = CatalogJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppLaunch.stopServer(sServer);
    }

    @Test
    public void filterSetOnTheFilterScreenIsAppliedToTheTrailList() throws Exception {
        // The user's reference position: the map centre, over Spa.
        App.getPreferences().putFloat("app.map.x", 5.86f);
        // x is stored as the longitude and y as the latitude of the map centre.
        App.getPreferences().putFloat("app.map.y", 50.45f);
        // With MAP_CENTER as the reference, the 50 km proximity limit is measured from the stored
        // centre.
        LocationReference.instance().setLocationReference(LocationReference.MAP_CENTER);

        MainActivity main = CatalogJobs.discoverTab();
        main.findViewById(R.id.btnFilter).performClick();
        // Returns the activity that the filter button started, already brought up.
        Activity filter = CatalogJobs.opened(main);
        assertEquals(FilterActivity.class, filter.getClass());
        CatalogJobs.layOut(filter);
        RecyclerView rows = filter.findViewById(R.id.rcvFilters);
        // Row 0: proximity, on at the 50 km that it applies.
        assertEquals(List.of("By proximity", "Within 50 km"), CatalogJobs.texts(rows.getChildAt(0)));
        // Row 1: length. Unfolding it switches it on; its spinner then picks 10 - 20 km.
        rows.getChildAt(1).findViewById(R.id.llFilterItem).performClick();
        // The row unfolds on the next loop pass, so the app idles and is laid out again before the
        // spinner is looked up.
        AppLaunch.idle();
        CatalogJobs.layOut(filter);
        Spinner length = rows.getChildAt(1).findViewById(R.id.spiLength);
        // Index 2 is the 10 - 20 km entry.
        length.setSelection(2);
        AppLaunch.idle();
        filter.findViewById(R.id.btnApply).performClick();
        // Apply must finish the filter screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());

        // Browsing the trails now lists those of the filter only.
        main.findViewById(R.id.btnDiscover).performClick();
        Activity discover = CatalogJobs.opened(main);
        RecyclerView list = discover.findViewById(R.id.rcvData);
        // The list is read only after the adapter is attached.
        CatalogJobs.waitFor(() -> list.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (Object trail : ((STCatalogObjectRecyclerViewAdapter) list.getAdapter()).getItems()) names.add(((Trail) trail).getName());
        // Sorting by natural order makes the comparison independent of the list's ordering.
        names.sort(null);
        assertEquals(List.of("Horse ride", "Morning run", "Ridge loop"), names);


        // Back on the discover tab (the next start), its header counts them within the same 50 km.
        main = (MainActivity) AppLaunch.launch();
        // Tab 1 is the discover tab; settle and layout let its header rows appear before their
        // texts are read.
        main.setCurrentTab(1);
        CatalogJobs.settle();
        CatalogJobs.layOut(main);
        assertTrue(CatalogJobs.texts(main.findViewById(R.id.rcvTO)).contains("3 trails within 50 km"));

        // Row 3: rating. Its spinner picks 4 stars at least; of those three, only the Ridge loop is
        // rated so (its reviews' notes average 4.5), the other two have no review.
        main.findViewById(R.id.btnFilter).performClick();
        filter = CatalogJobs.opened(main);
        CatalogJobs.layOut(filter);
        rows = filter.findViewById(R.id.rcvFilters);
        // The rating row is unfolded by the same click, then idled and laid out again before its
        // spinner is used.
        rows.getChildAt(3).findViewById(R.id.llFilterItem).performClick();
        AppLaunch.idle();
        CatalogJobs.layOut(filter);
        ((Spinner) rows.getChildAt(3).findViewById(R.id.spiRating)).setSelection(3);
        // Index 3 of the rating spinner is the 4-star minimum.
        AppLaunch.idle();
        filter.findViewById(R.id.btnApply).performClick();
        main.findViewById(R.id.btnDiscover).performClick();
        RecyclerView rated = CatalogJobs.opened(main).findViewById(R.id.rcvData);
        CatalogJobs.waitFor(() -> rated.getAdapter() != null);
        names.clear();
        for (Object trail : ((STCatalogObjectRecyclerViewAdapter) rated.getAdapter()).getItems()) names.add(((Trail) trail).getName());
        // Only one name remains, so no sort is needed.
        assertEquals(List.of("Ridge loop"), names);
    }

    @Test
    public void changingTheQualityLevelReloadsTheDiscoverTab() throws Exception {
        App.getPreferences().putFloat("app.map.x", 5.86f);
        App.getPreferences().putFloat("app.map.y", 50.45f);
        LocationReference.instance().setLocationReference(LocationReference.MAP_CENTER);
        MainActivity main = CatalogJobs.discoverTab();
        // Row 2: quality, on at all levels and no minimum quality; then at the PRO level only,
        // which no trail of the server has.
        applyQualityLevel(main, R.id.txtNone);
        // With all levels and no minimum, 13 trails lie within 50 km.
        assertTrue(CatalogJobs.texts(main.findViewById(R.id.rcvTO)).contains("13 trails within 50 km"));
        applyQualityLevel(main, R.id.txtPro);
        // No server trail has the PRO level, so the count drops to 0.
        assertTrue(CatalogJobs.texts(main.findViewById(R.id.rcvTO)).contains("0 trails within 50 km"));
    }

    /** Sets the quality row of the discover filter to the level and applies it; the tab comes back. */
    private static void applyQualityLevel(MainActivity main, int level) throws Exception {
        main.findViewById(R.id.btnFilter).performClick();
        Activity filter = CatalogJobs.opened(main);
        CatalogJobs.layOut(filter);
        RecyclerView rows = filter.findViewById(R.id.rcvFilters);
        // Clicking the row toggles its switch, so it is clicked only when the switch is off;
        // clicking a row that is already on could turn it off.
        if (!((Switch) rows.getChildAt(2).findViewById(R.id.switchFilter)).isChecked()) {
            rows.getChildAt(2).findViewById(R.id.llFilterItem).performClick();
            AppLaunch.idle();
            CatalogJobs.layOut(filter);
        }
        // The row is fetched again, since the relayout may have replaced the child view.
        View row = rows.getChildAt(2);
        ((RangeBar) row.findViewById(R.id.rangebar)).setSeekPinByIndex(0);
        ((View) row.findViewById(level).getParent()).performClick();
        filter.findViewById(R.id.btnApply).performClick();
        // The filter screen covered the main screen, which now comes back to the front.
        AppLaunch.bringToFront(main);
        CatalogJobs.settle();
        CatalogJobs.layOut(main);
    }
}
