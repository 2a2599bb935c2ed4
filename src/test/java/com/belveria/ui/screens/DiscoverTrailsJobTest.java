/*
 * Tests the discover tab's trail flows against a server seeded by CatalogJobs.startServer. One
 * test checks the list's first page, a row's rating stars and the second page that scrolling
 * loads. Another downloads a listed trail through DataDownloadService and then deletes it from the
 * device, reading its state from the database. Two tests open the nearby-trails map and a
 * community map from saved map settings, tapping markers and panning the camera; one also triggers
 * garbage collection while icons load to check that markers still appear.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.R;
import com.belveria.data.Trail;
import com.belveria.data.adapters.ActionListAdapter;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.cluster.LocationCentroid;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.belveria.data.adapters.STCatalogObjectRecyclerViewAdapter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.service.DataDownloadService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.util.function.BooleanSupplier;

/**
 * Discover trails: the discover tab's "browse trails" opens DiscoverActivity, which lists the
 * server's public trails a page (10) at a time, the next page coming when the list is scrolled to
 * its end. A trail of the list is saved on the device, then deleted from it. The map tab's
 * "nearby" card and a community of the discover tab show theirs on a map.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTrailsJobTest {

    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Uses the enlarged seed: 15 public trails and extra reviews.
        sServer = CatalogJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppLaunch.stopServer(sServer);
    }

    @Test
    public void discoverListsTrailsPageByPage() throws Exception {
        MainActivity main = CatalogJobs.discoverTab();
        main.findViewById(R.id.btnDiscover).performClick();
        Activity screen = CatalogJobs.opened(main);
        assertEquals(DiscoverActivity.class, screen.getClass());
        RecyclerView list = screen.findViewById(R.id.rcvData);
        CatalogJobs.waitFor(() -> list.getAdapter() != null);
        STCatalogObjectRecyclerViewAdapter adapter = (STCatalogObjectRecyclerViewAdapter) list.getAdapter();
        assertEquals("first page", 10, adapter.getItems().size());
        // Any row showing the 12.4 km distance text is enough here.
        assertTrue(CatalogJobs.texts(list).contains("12.4 km"));
        // A row shows its trail's rating on its stars: the ridge loop's four reviews average 4.5.
        View ridge = null;
        // Takes the last child row whose texts include "Ridge loop".
        for (int i = 0; i < list.getChildCount(); i++) if (CatalogJobs.texts(list.getChildAt(i)).toString().contains("Ridge loop")) ridge = list.getChildAt(i);
        RatingBar stars = ridge.findViewById(R.id.rtbRating);
        // A hidden bar yields -1, so the assertion fails unless the stars are shown with 4.5.
        assertEquals("the ridge loop's stars", 4.5f, stars.isShown() ? stars.getRating() : -1f, 0f);

        // Scrolling to the last item, then 1 px further, brings the list to its end so that the
        // next page is requested.
        list.scrollToPosition(adapter.getItemCount() - 1);
        list.scrollBy(0, 1);
        CatalogJobs.waitFor(() -> adapter.getItems().size() > 10);
        // 9 public trails of the seed and 6 more; the private one is not listed.
        assertEquals("both pages", 15, adapter.getItems().size());
    }

    @Test
    public void trailSavedOnTheDeviceCanBeDeletedFromIt() throws Exception {
        AppServices.prepare(DataDownloadService.class);
        MainActivity main = CatalogJobs.discoverTab();
        main.findViewById(R.id.btnDiscover).performClick();
        Activity screen = CatalogJobs.opened(main);
        RecyclerView list = screen.findViewById(R.id.rcvData);
        CatalogJobs.waitFor(() -> list.getAdapter() != null);
        CatalogJobs.layOut(screen);
        STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder row = null;
        // Searches by adapter position, which layOut has bound, and compares the trail's name
        // rather than the row's texts.
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder instanceof STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder
                    && ((Trail) ((STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder).listObject).getName().equals("Ridge loop")) {
                row = (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) holder;
            }
        }
        int id = (int) row.listObject.getID();

        // Its download button stores it with its files (its photo and its activity's images included).
        row.btnDownload.findViewById(R.id.prgIcon).performClick();
        // Runs the DataDownloadService that was prepared before the screen started.
        AppServices.runStartedServices();
        // 101 is the state the test expects once the trail is stored. waitFor does not fail, so
        // the assertion below checks it.
        CatalogJobs.waitFor(() -> DatabaseHelper.getDataDatabase().getObjectState("trail", id) == 101);
        assertEquals(101, DatabaseHelper.getDataDatabase().getObjectState("trail", id));

        // Stored, it can be deleted from the device (a long press, then confirmed).
        row.itemView.performLongClick();
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.lvActions);
        // Once stored, the first action of the long-press list is deleting it from the device.
        assertEquals(ActionListAdapter.ACTION_DELETE_FROM_DEVICE, actions.getAdapter().getItem(0));
        // getView builds the item's view only to pass it to performItemClick, which reports
        // position 0.
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        AppLaunch.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // (Read through its index, not getTrail: that one holds the database's lock while it waits
        // for the connection that the download service's clean-up transaction holds.)
        CatalogJobs.waitFor(() -> DatabaseHelper.getDataDatabase().getObjectState("trail", id) == -3);
        // -3 is the state the test expects after deletion.
        assertEquals(-3, DatabaseHelper.getDataDatabase().getObjectState("trail", id));
    }

    @Test
    public void nearbyTrailsAndACommunityShowOnAMapWhereATappedTrailShowsItsCard() throws Exception {
        // The map starts over Spa, which matters for the community map later.
        MainActivity main = discoverTabWithTheMapLeftOverSpa();
        main.findViewById(R.id.cvNearTrails).performClick();
        Activity nearby = CatalogJobs.opened(main);
        assertEquals(DiscoverMapActivity.class, nearby.getClass());
        assertEquals("Trails nearby", nearby.getTitle().toString());
        // Its buttons carry their icons, the compass on the 3D button; no card yet, so no "Close".
        for (int id : new int[]{R.id.imbLocation, R.id.imbZoomPlus, R.id.imbZoomMinus}) assertNotNull(((ImageButton) nearby.findViewById(id)).getDrawable());
        // The 3D button holds the inner compass view as its direct child.
        assertEquals(nearby.findViewById(R.id.imb3D), nearby.findViewById(R.id.imb3DInternal).getParent());
        assertFalse(CatalogJobs.texts(nearby.getWindow().getDecorView()).contains("Close"));
        // The map controller is found through the screen's R.id.mapView view.
        MapboxControllerImpl map = CatalogJobs.map(nearby.getWindow().getDecorView());
        // The lake tour and its six copies start at one point: a cluster of them (and more nearby).
        BooleanSupplier lakeCluster = () -> CatalogJobs.markers(map, LocationCentroid.class).stream().anyMatch(m -> ((LocationCentroid) m.getAttribute("node")).getCount() >= 7);
        CatalogJobs.waitFor(lakeCluster);
        assertTrue(lakeCluster.getAsBoolean());
        // Zoomed in at the start of the morning run, its own marker.
        map.setCameraPosition(GCameraPosition.goTo(new GLatLng(50.45, 5.915), 12.0));
        AppLaunch.idle();
        CatalogJobs.tap(map, CatalogJobs.markers(map, Trail.class).stream().filter(m -> "Morning run".equals(m.getTitle())).findFirst().get());
        // Settles so the card's data request can answer.
        CatalogJobs.settle();
        View card = nearby.findViewById(R.id.cvTrail);
        assertTrue(card.isShown());
        assertTrue(CatalogJobs.texts(card).toString(), CatalogJobs.texts(card).toString().contains("Morning run"));
        // Its distance and effort distance, each with one unit.
        assertTrue(CatalogJobs.texts(card).toString(), CatalogJobs.texts(card).contains("10.5 km | 10.8 km effort"));
        assertTrue(CatalogJobs.texts(nearby.getWindow().getDecorView()).contains("Close"));

        // The community list is on the main screen, which stays behind the nearby map; it is laid
        // out again before its rows are read.
        RecyclerView communities = main.findViewById(R.id.rcvTO);
        CatalogJobs.layOut(main);
        for (int i = 0; i < communities.getChildCount(); i++) {
            if (CatalogJobs.texts(communities.getChildAt(i)).contains("Club alpin")) communities.getChildAt(i).performClick();
        }
        Activity community = CatalogJobs.opened(main);
        assertEquals(CommunityMapActivity.class, community.getClass());
        assertEquals("Club alpin", community.getTitle().toString());
        // The map opens where it was left (Spa): the user pans to the Alps and asks for that area.
        MapboxControllerImpl alps = CatalogJobs.map(community.getWindow().getDecorView());
        // Moving the camera from Spa to the Alps, at zoom 9, is what makes "Search this area"
        // appear.
        alps.setCameraPosition(GCameraPosition.goTo(new GLatLng(45.9, 6.9), 9.0));
        AppLaunch.idle();
        assertTrue(CatalogJobs.texts(community.getWindow().getDecorView()).contains("Search this area"));
        community.findViewById(R.id.btnRefresh).performClick();
        // Any marker with a node counts after the refresh.
        CatalogJobs.waitFor(() -> CatalogJobs.markers(alps, Object.class).size() > 0);
        assertTrue(CatalogJobs.markers(alps, Object.class).size() > 0);
    }

    @Test
    public void nearbyTrailsShowOnTheMapThoughMemoryIsReclaimedWhileTheirIconsLoad() throws Exception {
        MainActivity main = discoverTabWithTheMapLeftOverSpa();
        main.findViewById(R.id.cvNearTrails).performClick();
        // Started, not opened, so no settling happens before the loop. The icons are still loading
        // while garbage collection runs.
        Activity nearby = CatalogJobs.started(main);
        MapboxControllerImpl map = CatalogJobs.map(nearby.getWindow().getDecorView());
        // The device reclaims memory now and then while the trails' icons load.
        for (int i = 0; i < 80 && CatalogJobs.markers(map, Object.class).isEmpty(); i++) {
            System.gc();
            Thread.sleep(250);
            AppLaunch.idle();
        }
        assertFalse(CatalogJobs.markers(map, Object.class).isEmpty());
    }

    /** The user lets the app use the location; the map was left over Spa. */
    private static MainActivity discoverTabWithTheMapLeftOverSpa() throws Exception {
        AppServices.enableGps();
        // Saved map position: x is longitude 5.86, y is latitude 50.47, z is zoom 9.
        App.getPreferences().putFloat("app.map.x", 5.86f);
        App.getPreferences().putFloat("app.map.y", 50.47f);
        App.getPreferences().putFloat("app.map.z", 9f);
        // discoverTab clears the discover filter and the location reference but leaves these
        // preferences.
        return CatalogJobs.discoverTab();
    }
}
