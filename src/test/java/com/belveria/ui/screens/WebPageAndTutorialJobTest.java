package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belveria.ui.screens.fragments.TutorialInstagramFragment;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: the in-app web page shows the link it is given; the tutorial screen shows its page once and
 * answers OK on continue.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageAndTutorialJobTest {

    @Test
    public void webPageShowsTheLinkAndTutorialShowsItsPage() throws Exception {
        AppLaunch.completeFirstLaunch();
        // What CatalogObjectDetailsFragment starts for a Wikipedia link of a description.
        String url = "https://en.wikipedia.org/wiki/Ridge";
        Intent web = new Intent(RuntimeEnvironment.getApplication(), WebPageActivity.class).setData(Uri.parse(url));
        Activity page = AppLaunch.start(web);
        WebView wbvPage = page.findViewById(R.id.wbvPage);
        assertEquals(url, shadowOf(wbvPage).getLastLoadedUrl());

        // What MediaSharer starts before an Instagram share.
        assertTrue(TutorialActivity.mustDisplayTutorial(TutorialInstagramFragment.class));
        Intent tutorialIntent = TutorialActivity.buildIntent(RuntimeEnvironment.getApplication(), "Instagram", TutorialInstagramFragment.class);
        Activity tutorial = AppLaunch.start(tutorialIntent);
        Fragment shown = ((AppCompatActivity) tutorial).getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof TutorialInstagramFragment);
        assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.txtExplanation1).getVisibility());
        assertEquals("Instagram", tutorial.getTitle().toString());
        assertFalse(TutorialActivity.mustDisplayTutorial(TutorialInstagramFragment.class));

        tutorial.findViewById(R.id.btnNext).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }
}
