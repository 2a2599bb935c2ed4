/*
 * Drives FirstLaunchActivity directly under Robolectric with a bare App subclass, writing the
 * licence-accepted and first-setup-done preferences as false before each start. Each test starts
 * the activity with the displayAtLaunch extra and finds the licence dialog among the support
 * fragments. It then either answers the dialog through the activity's own dialog callback or
 * removes it, and clicks through the slides with the next button. Results are read from the
 * activity's finishing state, the next started activity, the stored licence flag and
 * SettingInitializer.isFirstSetupDone.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.belveria.PreferenceConstants;
import com.belveria.ui.screens.dialogs.LicenceDialog;
import com.belveria.utils.SettingInitializer;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The first launch: the licence must be accepted (refusing it leaves the app) before the first
 * setup is completed and the main screen opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FirstLaunchActivityTest.TestApp.class)
public class FirstLaunchActivityTest {

    public static class TestApp extends App {
    }

    /**
     * setup() takes the activity through create, start and resume with displayAtLaunch set. Idling
     * the main looper afterwards runs posted work, so the licence dialog is attached before
     * callers search for it.
     */
    private static FirstLaunchActivity startAtLaunch() {
        Intent intent = new Intent().putExtra("displayAtLaunch", true);
        FirstLaunchActivity activity = Robolectric.buildActivity(FirstLaunchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the first LicenceDialog among the fragment manager's current fragments, or null when
     * none is attached; the tests assert on that null.
     */
    private static LicenceDialog findLicenceDialog(FirstLaunchActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LicenceDialog) return (LicenceDialog) fragment;
        }
        return null;
    }

    /** Goes through the slides with the "next" button. */
    private static void finishSlides(FirstLaunchActivity activity) {
        // At most ten clicks, stopping as soon as the activity finishes. The cap ends the loop on
        // a screen that never finishes, as in the no-licence test, and idling after each click
        // lets the page change run.
        for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
            activity.findViewById(R.id.btnNext).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void refusingLicence_leavesWithoutCompletingSetup() {
        // Both flags are written false, so the activity starts as a first launch with the licence
        // not yet accepted.
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, false);
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_FIRST_SETUP_DONE, false);
        FirstLaunchActivity activity = startAtLaunch();

        LicenceDialog dialog = findLicenceDialog(activity);
        assertNotNull(dialog);
        // The negative answer is delivered through the activity's dialog listener rather than a
        // button view, so what is tested is the activity's handling of the answer.
        activity.onDialogButtonClick(dialog, ActivitySimpleDialogListener.BUTTON_NEGATIVE);

        assertTrue(activity.isFinishing());
        // Refusing must route nowhere: no activity is started and neither flag becomes true.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, false));
        assertFalse(SettingInitializer.isFirstSetupDone());
    }

    @Test
    public void slidesCannotBeFinishedWithoutLicence() {
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, false);
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_FIRST_SETUP_DONE, false);
        FirstLaunchActivity activity = startAtLaunch();
        // Removing the dialog without answering it leaves the licence unaccepted while the slides
        // stay reachable.
        activity.getSupportFragmentManager().beginTransaction().remove(findLicenceDialog(activity)).commitNow();

        finishSlides(activity);

        assertFalse(activity.isFinishing());
        assertFalse(SettingInitializer.isFirstSetupDone());
        // After the next clicks the dialog is attached again, so the activity asks for the licence
        // instead of completing setup.
        assertNotNull(findLicenceDialog(activity));
    }

    @Test
    public void acceptingLicence_thenSlides_completeSetupAndOpenMain() {
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, false);
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_FIRST_SETUP_DONE, false);
        FirstLaunchActivity activity = startAtLaunch();

        // Accepting stores the licence flag at once, before any slide is passed.
        activity.onDialogButtonClick(findLicenceDialog(activity), ActivitySimpleDialogListener.BUTTON_POSITIVE);
        assertTrue(App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, false));

        finishSlides(activity);

        assertTrue(activity.isFinishing());
        assertTrue(SettingInitializer.isFirstSetupDone());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
