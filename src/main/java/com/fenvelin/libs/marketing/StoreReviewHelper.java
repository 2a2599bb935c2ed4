package com.fenvelin.libs.marketing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Leads the user to the application's page of the store, to rate it.
 */
public class StoreReviewHelper {

    /**
     * Opens the application's page of the store, when the user asks to rate the app.
     */
    public static void rateAppManually(Activity activity) {
        openStorePage(activity);
    }

    /**
     * Opens the application's page of the store when the app asks the user for a review (the
     * Play in-app review flow is not served to this build, so the store page is shown).
     */
    public static void triggerRateApp(Activity activity) {
        openStorePage(activity);
    }

    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store application: the store page opens in the browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
