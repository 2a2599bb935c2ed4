/*
 * Wraps the store review helper with analytics events. Manual rating always tracks an event and
 * then opens the store. The automatic prompt fires only when connectivity is enabled and the
 * signed-in user is flagged to be asked.
 */
package com.belveria.utils;

import android.app.Activity;

import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.marketing.StoreReviewHelper;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.belveria.data.User;
import com.belveria.data.UserAuth;

public class PlayStoreReviewHelper {

    public static void rateAppManually(Activity activity) {
        AnalyticsReporter.instance().trackEvent("event_rate_app_manual");
        StoreReviewHelper.rateAppManually(activity);
    }

    public static void triggerRateAppIfNeeded(Activity activity) {
        // Ask for a review, but ONLY if the user accepts the internet connectivity settings!
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) return;

        User authUser = UserAuth.authenticatedUser();
        // With no signed-in user, or when the flag is false, the method returns without tracking
        // an event.
        if (authUser == null || !authUser.getShouldAskAppReview()) return;

        AnalyticsReporter.instance().trackEvent("event_rate_app_triggered");
        StoreReviewHelper.triggerRateApp(activity);
    }
}
