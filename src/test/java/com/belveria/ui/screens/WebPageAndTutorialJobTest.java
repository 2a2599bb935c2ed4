/*
 * Drives the app under Robolectric against a stub server started once for the class, in two parts
 * that must run in this order. First it opens a trail's details from the discover list and checks
 * that a link in the description's web view is handed to the app's own web page screen. Then it
 * starts the tutorial screen directly from its intent. It checks that the screen shows its
 * fragment, that it clears its shown-once flag, and that it finishes with OK.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belveria.ui.screens.fragments.TutorialInstagramFragment;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Job: a Wikipedia link in a trail's description opens the in-app web page on that link; the
 * tutorial screen shows its page once and answers OK on continue.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageAndTutorialJobTest {

    /**
     * Shared by every test of the class: it is started before the first test and stopped after the
     * last, so all tests see the same server data.
     */
    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppLaunch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppLaunch.stopServer(sServer);
    }

    @Test
    public void webPageShowsTheLinkAndTutorialShowsItsPage() throws Exception {
        // The trail's details, as a user opens them: discover tab, the list, the trail's row.
        MainActivity main = CatalogJobs.discoverTab();
        main.findViewById(R.id.btnDiscover).performClick();
        Activity discover = CatalogJobs.opened(main);
        RecyclerView list = discover.findViewById(R.id.rcvData);
        // The adapter is set and filled asynchronously, so reading the list's children before this
        // would find no rows to search.
        CatalogJobs.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View ridgeLoop = null;
        // Only laid-out rows are children, so each round lays out, searches the visible rows and
        // scrolls 3000 pixels down if the trail is not there. After 10 rounds without a match
        // ridgeLoop stays null and the click below throws.
        for (int scroll = 0; scroll < 10 && ridgeLoop == null; scroll++) {
            CatalogJobs.layOut(discover);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (CatalogJobs.texts(list.getChildAt(i)).toString().contains("Ridge loop")) ridgeLoop = list.getChildAt(i);
            }
            if (ridgeLoop == null) list.scrollBy(0, 3000);
        }
        ridgeLoop.performClick();
        Activity details = CatalogJobs.opened(discover);
        WebView wbvInfo = details.findViewById(R.id.wbvInfo);
        // The description is loaded as HTML data rather than a URL; the href check below reads
        // that same data.
        CatalogJobs.waitFor(() -> shadowOf(wbvInfo).getLastLoadData() != null);

        // The user taps the description's link: the web view asks its client first.
        String url = "https://en.wikipedia.org/wiki/Ridge";
        assertTrue(shadowOf(wbvInfo).getLastLoadData().data.contains("href=\"" + url + "\""));
        // Calls the client as a tapped link would. True means the client took the URL itself
        // instead of letting this web view navigate, and the next screen must then have been
        // started.
        assertTrue(shadowOf(wbvInfo).getWebViewClient().shouldOverrideUrlLoading(wbvInfo, url));
        Activity page = CatalogJobs.opened(details);
        assertEquals(WebPageActivity.class, page.getClass());
        WebView wbvPage = page.findViewById(R.id.wbvPage);
        assertEquals(url, shadowOf(wbvPage).getLastLoadedUrl());

        // What MediaSharer starts before an Instagram share (no screen of the first commit gets
        // there: MediaSharer offers no share method, ShareManager.shareOfObject has no caller).
        assertTrue(TutorialActivity.mustDisplayTutorial(TutorialInstagramFragment.class));
        Intent tutorialIntent = TutorialActivity.buildIntent(RuntimeEnvironment.getApplication(), "Instagram", TutorialInstagramFragment.class);
        Activity tutorial = AppLaunch.start(tutorialIntent);
        Fragment shown = ((AppCompatActivity) tutorial).getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof TutorialInstagramFragment);
        assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.txtExplanation1).getVisibility());
        assertEquals("Instagram", tutorial.getTitle().toString());
        // The earlier call returned true, and having displayed the tutorial once turns the same
        // check to false.
        assertFalse(TutorialActivity.mustDisplayTutorial(TutorialInstagramFragment.class));

        tutorial.findViewById(R.id.btnNext).performClick();
        // Next on the tutorial's page finishes the screen with RESULT_OK for whoever started it.
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }
}
