package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.belveria.data.adapters.STCatalogObjectRecyclerViewAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Discover trails: the discover tab's "browse trails" opens DiscoverActivity, which lists the
 * server's public trails a page (10) at a time, the next page coming when the list is scrolled to
 * its end.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTrailsJobTest {

    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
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
        assertTrue(CatalogJobs.texts(list).contains("12.4 km"));

        list.scrollToPosition(adapter.getItemCount() - 1);
        list.scrollBy(0, 1);
        CatalogJobs.waitFor(() -> adapter.getItems().size() > 10);
        // 9 public trails of the seed and 6 more; the private one is not listed.
        assertEquals("both pages", 15, adapter.getItems().size());
    }
}
