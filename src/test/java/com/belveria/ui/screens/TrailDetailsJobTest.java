package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import java.util.List;

/**
 * Trail details: a trail tapped in the discover list opens CatalogObjectDetailsActivity with its
 * name, description and figures; from there its reviews (ReviewsActivity), a photo
 * (DiapositiveActivity) and the places along it (TrailPlacesActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class TrailDetailsJobTest {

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
    public void trailTappedInTheListShowsItsDetailsReviewsPhotosAndPlaces() throws Exception {
        MainActivity main = CatalogJobs.discoverTab();
        main.findViewById(R.id.btnDiscover).performClick();
        Activity discover = CatalogJobs.opened(main);
        RecyclerView list = discover.findViewById(R.id.rcvData);
        CatalogJobs.waitFor(() -> list.getAdapter() != null);
        CatalogJobs.layOut(discover);
        View ridgeLoop = null;
        for (int scroll = 0; scroll < 10 && ridgeLoop == null; scroll++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (CatalogJobs.texts(list.getChildAt(i)).toString().contains("Ridge loop")) ridgeLoop = list.getChildAt(i);
            }
            if (ridgeLoop == null) {
                list.scrollBy(0, 3000);
                CatalogJobs.layOut(discover);
            }
        }
        ridgeLoop.performClick();

        Activity details = CatalogJobs.opened(discover);
        RecyclerView reviews = details.findViewById(R.id.rcvReviews);
        CatalogJobs.waitFor(() -> reviews.getAdapter() != null);
        CatalogJobs.layOut(details);
        assertEquals("Ridge loop", details.getTitle().toString());
        WebView description = details.findViewById(R.id.wbvInfo);
        assertTrue(shadowOf(description).getLastLoadData().data.contains("Description: Ridge loop"));
        List<String> texts = CatalogJobs.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("12.4 km") && texts.contains("413 m") && texts.contains("Alice"));

        // Four reviews: the preview shows three and a button to browse them all.
        View browse = null;
        for (int i = 0; i < reviews.getChildCount(); i++) {
            View button = reviews.getChildAt(i).findViewById(R.id.btnBrowse);
            if (button != null) browse = button;
        }
        browse.performClick();
        Activity allReviews = CatalogJobs.opened(details);
        RecyclerView allReviewRows = allReviews.findViewById(R.id.rcvReviews);
        CatalogJobs.waitFor(() -> allReviewRows.getAdapter().getItemCount() > 0);
        CatalogJobs.layOut(allReviews);
        List<String> reviewTexts = CatalogJobs.texts(allReviews.getWindow().getDecorView());
        assertTrue(reviewTexts.toString(), reviewTexts.contains("Superb views") && reviewTexts.contains("Review by walker 5"));

        CatalogJobs.layOut(details);
        RecyclerView photos = details.findViewById(R.id.rcvMedia);
        photos.getChildAt(0).performClick();
        Activity slideshow = CatalogJobs.opened(details);
        assertEquals(DiapositiveActivity.class, slideshow.getClass());

        details.findViewById(R.id.llPois).performClick();
        Activity places = CatalogJobs.opened(details);
        CatalogJobs.layOut(places);
        List<String> placeTexts = CatalogJobs.texts(places.getWindow().getDecorView());
        assertTrue(placeTexts.toString(), placeTexts.contains("Lookout"));
    }
}
