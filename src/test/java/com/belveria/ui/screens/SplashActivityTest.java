/*
 * Checks SplashActivity's choice of next screen from two stored flags: accepted general conditions
 * and finished first setup. Each test sets both flags, builds the activity with Robolectric, waits
 * until it finishes, then inspects the activity it started. Only with both flags true does it go
 * to MainActivity, which receives the launch intent's action or data.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.belveria.PreferenceConstants;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.libs.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The launcher's routing: a first launch, or a licence not yet accepted, goes to
 * FirstLaunchActivity; later launches go to MainActivity, with the launcher shortcut and the link
 * passed on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SplashActivityTest.TestApp.class)
public class SplashActivityTest {

    public static class TestApp extends App {
    }

    private static Intent launch(Intent intent) {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Idles until the splash finishes; the message passed to idleUntil says routing waits on
        // the server's preferences.
        AppLaunch.idleUntil("the launcher routes once the server's preferences are asked", activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunch_opensFirstLaunchActivity() {
        // Both flags false: the first launch screen must open, with displayAtLaunch set to true.
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, false);
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_FIRST_SETUP_DONE, false);

        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(next);
        assertEquals(FirstLaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("displayAtLaunch", false));
    }

    @Test
    public void licenceNotAccepted_goesBackToFirstLaunchEvenAfterSetup() {
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, false);
        // A finished setup does not skip the licence: with the conditions flag false, the first
        // launch screen still comes.
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_FIRST_SETUP_DONE, true);

        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(FirstLaunchActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterLaunch_opensMainActivityWithShortcutAndLink() {
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, true);
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_FIRST_SETUP_DONE, true);

        // A launcher shortcut action must reach MainActivity's intent unchanged.
        Intent shortcut = new Intent().setAction("HomeQuickActionTypeDiscoverTrail");
        Intent next = launch(shortcut);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("HomeQuickActionTypeDiscoverTrail", next.getAction());

        // A second splash is built in the same test for a shared link, and its data URI must be
        // forwarded as it is.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://hikebook.example/t/42"));
        next = launch(link);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.parse("https://hikebook.example/t/42"), next.getData());
    }
}
