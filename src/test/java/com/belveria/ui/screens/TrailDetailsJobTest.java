/*
 * Checks the trail details screen and the screens reached from it; each test opens the main
 * screen's discover tab and then a trail by name through CatalogJobs. The server is seeded once
 * for the class with six extra copies of one trail, so the list is longer than a page, and two
 * extra users with reviews copied from the first review. One test reads the figures, elevation
 * profile and reviews preview, then follows on to all reviews, a photo and the places; one signs
 * in and sends a review through the dialog; one adds an unfilled number criterion to a trail and a
 * place. Rows changed through CatalogJobs.tables stay changed for the class's later tests.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BaseSeries;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Trail details: a trail tapped in the discover list opens CatalogObjectDetailsActivity with its
 * name, description, figures and elevation profile; from there its reviews (ReviewsActivity), a
 * photo (DiapositiveActivity) and the places along it (TrailPlacesActivity). A review written
 * there shows there once sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TrailDetailsJobTest {

    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Writes the enlarged seed to a temporary file, starts the server on a free port and
        // points the app at it through a system property.
        sServer = CatalogJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppLaunch.stopServer(sServer);
    }

    @Test
    public void trailTappedInTheListShowsItsDetailsReviewsPhotosAndPlaces() throws Exception {
        // openTrail scrolls the discover list, up to ten times 3000 pixels, until a row's texts
        // hold the name, then taps that row.
        Activity details = CatalogJobs.openTrail(CatalogJobs.discoverTab(), "Ridge loop");
        RecyclerView reviews = details.findViewById(R.id.rcvReviews);
        // The adapter is set once the reviews have come; layOut then lays the screen on a window
        // 8000 pixels tall, so every row has a view to read.
        CatalogJobs.waitFor(() -> reviews.getAdapter() != null);
        CatalogJobs.layOut(details);
        assertEquals("Ridge loop", details.getTitle().toString());
        WebView description = details.findViewById(R.id.wbvInfo);
        // The description is loaded into the WebView as data, which the Robolectric shadow keeps
        // for reading.
        assertTrue(shadowOf(description).getLastLoadData().data.contains("Description: Ridge loop"));
        List<String> texts = CatalogJobs.texts(details.getWindow().getDecorView());
        // texts gathers only visible text views with non-empty text, so hidden views count for
        // nothing here.
        assertTrue(texts.toString(), texts.contains("12.4 km") && texts.contains("413 m") && texts.contains("Alice"));
        // Its 3D preview is worded; more reviews come from the list's own row, not a second, empty bar.
        assertTrue(texts.toString(), texts.contains("3D preview"));
        assertFalse(details.findViewById(R.id.btnMoreReviews).isShown());
        // Its elevation profile spans the altitudes of its figures (375 m to 413 m).
        GraphView graph = details.findViewById(R.id.graph);
        // The profile is drawn once its data has come, so this waits up to 20 seconds for a
        // series.
        CatalogJobs.waitFor(() -> !graph.getSeries().isEmpty());
        BaseSeries<?> profile = (BaseSeries<?>) graph.getSeries().get(0);
        // A tolerance of 5 m: the lowest value may fall anywhere from 370 to 380.
        assertEquals(375, profile.getLowestValueY(), 5);
        assertEquals(413, profile.getHighestValueY(), 5);

        // Four reviews: the preview shows three and a button to browse them all. Chloe's 3 of 5
        // stars, at their own width.
        View browse = null;
        RatingBar stars = null;
        // One row of the preview holds the browse button; the star bar is taken from the row whose
        // texts hold that review's comment.
        for (int i = 0; i < reviews.getChildCount(); i++) {
            View button = reviews.getChildAt(i).findViewById(R.id.btnBrowse);
            if (button != null) browse = button;
            if (CatalogJobs.texts(reviews.getChildAt(i)).contains("Muddy in spring")) stars = reviews.getChildAt(i).findViewById(R.id.rtbRating);
        }
        assertEquals(5, stars.getNumStars());
        assertEquals(3, stars.getRating(), 0);
        // At the 1080-pixel width layOut uses, the bar must be narrower than 540 pixels rather
        // than stretched across the row.
        assertTrue(stars.getWidth() < reviews.getWidth() / 2);
        browse.performClick();
        // opened skips intents for screens of other libraries, starts the app's own screen and
        // lets its loads settle.
        Activity allReviews = CatalogJobs.opened(details);
        RecyclerView allReviewRows = allReviews.findViewById(R.id.rcvReviews);
        CatalogJobs.waitFor(() -> allReviewRows.getAdapter().getItemCount() > 0);
        CatalogJobs.layOut(allReviews);
        List<String> reviewTexts = CatalogJobs.texts(allReviews.getWindow().getDecorView());
        // The seeded copy by walker 5 lies beyond the three in the preview, so its text shows that
        // the full list was loaded.
        assertTrue(reviewTexts.toString(), reviewTexts.contains("Superb views") && reviewTexts.contains("Review by walker 5"));

        CatalogJobs.layOut(details);
        RecyclerView photos = details.findViewById(R.id.rcvMedia);
        // Not editable: no delete button under its photo.
        assertFalse(photos.getChildAt(0).findViewById(R.id.imbDelete).isShown());
        // A photo row that opens the slideshow, started below through its recorded intent.
        photos.getChildAt(0).performClick();
        Activity slideshow = CatalogJobs.opened(details);
        assertEquals(DiapositiveActivity.class, slideshow.getClass());

        // The places row of the details opens the list of places along the trail.
        details.findViewById(R.id.llPois).performClick();
        Activity places = CatalogJobs.opened(details);
        CatalogJobs.layOut(places);
        List<String> placeTexts = CatalogJobs.texts(places.getWindow().getDecorView());
        assertTrue(placeTexts.toString(), placeTexts.contains("Lookout"));
    }

    @Test
    public void reviewSentFromTheDetailsShowsThere() throws Exception {
        // Signs the app in as user 3 before it starts, so the details show that user's own review
        // row.
        AppLaunch.signedIn(sServer, "ak-chloe-0003", 3);
        Activity details = CatalogJobs.openTrail(CatalogJobs.discoverTab(), "Springs path");
        RecyclerView reviews = details.findViewById(R.id.rcvReviews);
        CatalogJobs.waitFor(() -> reviews.getAdapter() != null);
        CatalogJobs.layOut(details);
        // The user's own row: a worded button to give a review, no edit or delete before one.
        List<String> before = CatalogJobs.texts(details.getWindow().getDecorView());
        assertTrue(before.toString(), before.contains("Give a review") && !before.contains("Edit") && !before.contains("Delete"));
        details.findViewById(R.id.btnAddComment).performClick();
        AppLaunch.idle();
        // The last dialog Robolectric saw shown, which the tap above has just opened.
        Dialog review = ShadowDialog.getLatestDialog();
        RatingBar stars = review.findViewById(R.id.rtbRating);
        assertEquals(5, stars.getNumStars());
        // Five stars at their own width, on a wide screen too.
        View window = review.getWindow().getDecorView();
        // Laid out exactly 1080 pixels wide and at most 1920 tall; a bar that filled the width
        // would measure 1080 and fail the check below.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, 1080, window.getMeasuredHeight());
        assertTrue(stars.getWidth() > 0 && stars.getWidth() < 540);
        // Four stars and a comment are set before the positive button sends them.
        stars.setRating(4);
        ((EditText) review.findViewById(R.id.edtComment)).setText("Quiet shore at dawn");
        ((AlertDialog) review).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle sleeps 300 ms six times, running the main thread in between, so the request's
        // answer comes back and the row is redrawn.
        CatalogJobs.settle();
        CatalogJobs.layOut(details);
        List<String> after = CatalogJobs.texts(details.getWindow().getDecorView());
        assertTrue(after.toString(), after.contains("Quiet shore at dawn"));
        // Sent, the row offers to edit or delete it instead.
        assertTrue(after.toString(), after.contains("Edit") && after.contains("Delete") && !after.contains("Give a review"));
    }

    @Test
    public void trailAndPlaceWithANumberCriterionLeftEmptyShowTheirDetails() throws Exception {
        // The forest raid, and the lake inn along it, each carry a number criterion whose value
        // was never filled in.
        Map<String, List<Map<String, Object>>> rows = CatalogJobs.tables(sServer);
        // An int criterion, with a value row that carries only its id and criterion and no value
        // at all.
        Map<String, Object> criterion = new LinkedHashMap<>();
        criterion.put("id", 7);
        criterion.put("alias", "max_group");
        criterion.put("type", "int");
        criterion.put("nameEn", "Largest group");
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("id", 70);
        value.put("criteria", criterion);
        for (Map<String, Object> trail : rows.get("trails")) {
            if ("Forest raid".equals(trail.get("nameEn"))) {
                // The trail also gets one place, the one with id 2, first in order and not
                // triggerable.
                trail.put("trailsCriteriaCollection", List.of(value));
                trail.put("trailsPoisCollection", List.of(Map.of("pois", Map.of("id", 2), "orderPoi", 0, "triggerable", 0)));
            }
        }
        for (Map<String, Object> place : rows.get("pois")) {
            if ("Lake inn".equals(place.get("nameEn"))) place.put("poisCriteriaCollection", List.of(value));
        }

        Activity details = CatalogJobs.openTrail(CatalogJobs.discoverTab(), "Forest raid");
        WebView description = details.findViewById(R.id.wbvInfo);
        // Waits for the description, since the screen's loads are not settled when openTrail
        // returns.
        CatalogJobs.waitFor(() -> shadowOf(description).getLastLoadData() != null);
        assertTrue(shadowOf(description).getLastLoadData().data.contains("Description: Forest raid"));
        CatalogJobs.layOut(details);
        assertTrue(CatalogJobs.texts(details.getWindow().getDecorView()).contains("Largest group"));

        details.findViewById(R.id.llPois).performClick();
        Activity places = CatalogJobs.opened(details);
        CatalogJobs.layOut(places);
        RecyclerView placeRows = places.findViewById(R.id.rcvPlaces);
        // The trail was given a single place, so the first row is it.
        placeRows.getChildAt(0).performClick();
        Activity place = CatalogJobs.opened(places);
        // The screen is laid out again on each check, since the criteria may come after an earlier
        // layout.
        CatalogJobs.waitFor(() -> {
            CatalogJobs.layOut(place);
            return CatalogJobs.texts(place.getWindow().getDecorView()).contains("Largest group");
        });
        // Asserted again, because waitFor returns quietly once its 20 seconds are used up.
        assertTrue(CatalogJobs.texts(place.getWindow().getDecorView()).contains("Largest group"));
    }
}
