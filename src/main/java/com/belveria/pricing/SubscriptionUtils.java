package com.belveria.pricing;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.fenvelin.abo.GLVAboUrls;
import com.fenvelin.abo.entities.GLVAboSubscriptionsActivationsList;
import com.fenvelin.apps.belveria.BuildConfig;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.abo.GLVAboSubscriptionResult;
import com.fenvelin.libs.abo.GLVAboSubscriptiongroupResult;
import com.fenvelin.libs.abo.GLVAboSubscriptionsResult;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.CompileInfo;
import com.fenvelin.libs.util.android.IntentUtils;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.belveria.data.Community;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Trail;
import com.belveria.data.UserAuth;
import com.belveria.ui.screens.dialogs.BelveriaStoreDialogFragment;

import java.util.Date;

/**
 * Static helpers that derive premium, ad and access decisions from the last subscription results
 * cached by GLVAboDataManager; none of them queries the server.
 */
public class SubscriptionUtils {

    public static final String PREMIUM_PLUS_PRODUCT = "SITYTRAIL_PREMIUM_PLUS";

    public static final int DIALOG_STORE = -477;
    public static final int DIALOG_DUMMY = -478;


    /**
     * Tells if the user is subscribed to a Premium subscription.
     * It means a non-ads experience in the app.
     * @return True if user is Premium
     */
    public static boolean isPremium() {
        return getPremiumStatus() == SubscriptionStatus.VALID;
    }

    /**
     * Checks if the user is subscribed to a Premium Plus subscription.
     * @return True if the user is subscribed
     */
    public static boolean isPremiumPlus() {
        return getPremiumPlusStatus() == SubscriptionStatus.VALID;
    }

    /**
     * Indicates 'it has to display ads in some places' :
     * this depends on the status of the user and the compilation
     * strategy of the app.
     * @return True if the app has to display ads while using it
     */
    public static boolean mustDisplayAds() {
        // Ads are shown only in builds with DISPLAY_ADS set to 1, and only when Premium status is
        // not VALID, so an UNKNOWN status also shows ads.
        if (BuildConfig.DISPLAY_ADS != 1) return false;
        return !SubscriptionUtils.isPremium();
    }

    /**
     * Tells if we can download this object
     * @param item The item we want to download
     * @return True if we can download it, false otherwise.
     */
    public static boolean canDownloadObject(STCatalogObject item) {
            ObjectAccessStatus status = getObjectAccessStatus(item);
        return status == ObjectAccessStatus.YES || status == ObjectAccessStatus.SHOW_ADS;
    }

    /**
     * Tells the rights we have concerning the object, given its author and the
     * status of the current user.
     * @param item The item we want to inquiry about the rights
     * @return The ObjectAccessStatus of the item
     */
    public static ObjectAccessStatus getObjectAccessStatus(STCatalogObject item) {
        // Community paid-subscription rules apply only to trails and places and are checked before
        // Premium status, so Premium does not bypass a community subscription.
        if (item instanceof Trail || item instanceof Place) {
            if (item.getAuthor() instanceof Community) {
                Community community = (Community) item.getAuthor();
                if (community.getPaidTrailsSubscriptionRef() != null && item.getVisibility().equals("paid_subscription")) {
                    SubscriptionStatus subscriptionStatus = SubscriptionUtils.getSubscriptionGroupStatus(community.getPaidTrailsSubscriptionRef());
                    // A null status would fall through to the general rules below, though the
                    // shown code never returns null.
                    if (subscriptionStatus == SubscriptionStatus.INVALID) {
                        if (community.getPaidTrailsOffer() != null) {
                            return ObjectAccessStatus.CUSTOM_SUBSCRIPTION_NEEDED;
                        } else {
                            return ObjectAccessStatus.NO;
                        }
                    } else if (subscriptionStatus == SubscriptionStatus.UNKNOWN) {
                        // With no cached result, the status cannot be known offline; users without
                        // an account are sent to log in first.
                        if (GLVSityAccountDataManager.instance().hasAccount()) {
                            return ObjectAccessStatus.CUSTOM_SUBSCRIPTION_NEEDED_NO_INTERNET;
                        } else {
                            return ObjectAccessStatus.ACCOUNT_NEEDED;
                        }
                    } else if (subscriptionStatus == SubscriptionStatus.VALID) {
                        return ObjectAccessStatus.YES;
                    }
                } else {
                    // We don't have a paid subscription. Maybe this object is a pro object
                    if (!SubscriptionUtils.isPremium() && community.isPro()) {
                        return ObjectAccessStatus.YES;
                    }
                }
            }
        }

        if (SubscriptionUtils.isPremium()) {
            // Premium user : can download almost everything.
            return ObjectAccessStatus.YES;
        } else if (item.isOnFreeAccess()) {
            // Can be downloaded freely
            return ObjectAccessStatus.YES;
        } else if (item.getAuthor() != null && UserAuth.authenticatedUser() != null && item.getAuthor().getID() == UserAuth.authenticatedUser().getID()) {
            // Not a Premium user, but he obviously can download his own stuff...
            return ObjectAccessStatus.SHOW_ADS;
        } else {
            // Not a premium user.

            // No known author : be cool and allow download.
            if (item.getAuthor() == null) { return ObjectAccessStatus.SHOW_ADS; }

            return ObjectAccessStatus.PREMIUM_NEEDED;
        }
    }

    /**
     * Tells if a price change is scheduled for the user's subscriptions.
     * @return True if a price change is scheduled, false otherwise or if unknown.
     */
    public static boolean mustDisplayPriceChanges() {
        GLVAboSubscriptionsResult subscriptionsResult = GLVAboDataManager.instance().getLastSubscriptionsResult();
        if (subscriptionsResult != null) {
            GLVAboSubscriptionsActivationsList activations = subscriptionsResult.getActivations();
            if (activations != null) {
                return activations.isPriceChangeScheduled();
            }
        }
        return false;
    }

    /**
     * Verifies if the user can be proposed the possibility to try Premium.
     * @return True if we can propose to try Premium.
     */
    public static boolean canTryPremium() {
        boolean isPremium = SubscriptionUtils.isPremium();
        if (isPremium) return false;

        // The trial status is a raw code from GLVAboDataManager; only 1 allows offering a trial.
        return GLVAboDataManager.instance().getLastTrialStatus() == 1;
    }

    public static SubscriptionStatus getPremiumStatus() {
        return SubscriptionUtils.getSubscriptionGroupStatus("sitytrail_premium");
    }

    public static SubscriptionStatus getPremiumPlusStatus() {
        return SubscriptionUtils.getSubscriptionGroupStatus("sitytrail_premium_plus");
    }

    public static GLVAboSubscriptiongroupResult getPremiumDetails() {
        return GLVAboDataManager.instance().getLastSubscriptiongroupResult("sitytrail_premium");
    }

    public static SubscriptionStatus getSubscriptionGroupStatus(String groupName) {
        return SubscriptionUtils.getSubscriptionGroupStatus(GLVAboDataManager.instance().getLastSubscriptiongroupResult(groupName));
    }

    /**
     * VALID needs an activation with an end date in the future and no pending re-check. An expired
     * or missing activation gives INVALID, and a pending re-check gives UNKNOWN.
     */
    private static SubscriptionStatus getSubscriptionGroupStatus(GLVAboSubscriptiongroupResult premiumDetails) {
        if (premiumDetails == null) {
            GLog.v("SubscriptionUtils", "Subscription group status UNKNOWN - result is null");
            return SubscriptionStatus.UNKNOWN;
        }
        SubscriptionStatus status = SubscriptionStatus.INVALID;

        // getEndDate() is dereferenced without a check, so an activation must always carry an end
        // date.
        if (premiumDetails.getActivation() != null && premiumDetails.getActivation().getEndDate().after(new Date())) {
            if (premiumDetails.isNeedsNewCheck()) {
                status = SubscriptionStatus.UNKNOWN;
                GLog.v("SubscriptionUtils", "Subscription group status UNKNOWN - new check is needed");
            } else {
                status = SubscriptionStatus.VALID;
                GLog.v("SubscriptionUtils", "Subscription group status ACTIVATED");
            }
        }
        if (status == SubscriptionStatus.INVALID) {
            GLog.i("SubscriptionUtils", "Premium status NOT_ACTIVATED");
            // As a side effect, any INVALID result turns off the slope display preference.
            App.getPreferences().putBoolean("app.map.displaySlope", false);
        }

        // The debug preference overrides every result, including UNKNOWN, to INVALID.
        if (App.getPreferences().getBoolean("app.debug.forcedFreemium", false)) {
            GLog.v("SubscriptionUtils", "Subscription status NOT_ACTIVATED - FREEMIUM FORCED");
            App.getPreferences().putBoolean("app.map.displaySlope", false);
            return SubscriptionStatus.INVALID;
        }
        GLog.v("SubscriptionUtils", "Returning subscription group status : " + status);
        return status;
    }

    public static SubscriptionStatus getSubscriptionStatus(String productName) {
        return getSubscriptionStatus(GLVAboDataManager.instance().getLastSubscriptionResult(productName));
    }

    /**
     * Same rules as the group variant but for a single product result, logged at info level.
     */
    private static SubscriptionStatus getSubscriptionStatus(GLVAboSubscriptionResult subscriptionResult) {
        if (subscriptionResult == null) {
            GLog.i("SubscriptionUtils", "Subscription status UNKNOWN - result is null");
            return SubscriptionStatus.UNKNOWN;
        }
        SubscriptionStatus status = SubscriptionStatus.INVALID;

        if (subscriptionResult.getActivation() != null && subscriptionResult.getActivation().getEndDate().after(new Date())) {
            if (subscriptionResult.isNeedsNewCheck()) {
                status = SubscriptionStatus.UNKNOWN;
                GLog.i("SubscriptionUtils", "Subscription status UNKNOWN - new check is needed");
            } else {
                status = SubscriptionStatus.VALID;
                GLog.i("SubscriptionUtils", "Subscription status ACTIVATED");
            }
        }
        if (status == SubscriptionStatus.INVALID) {
            GLog.i("SubscriptionUtils", "Subscription status NOT_ACTIVATED");
            App.getPreferences().putBoolean("app.map.displaySlope", false);
        }

        if (App.getPreferences().getBoolean("app.debug.forcedFreemium", false)) {
            GLog.i("SubscriptionUtils", "Subscription status NOT_ACTIVATED - FREEMIUM FORCED");
            App.getPreferences().putBoolean("app.map.displaySlope", false);
            return SubscriptionStatus.INVALID;
        }
        GLog.i("SubscriptionUtils", "Returning subscription status : " + status);
        return status;
    }

    public static void presentSubscriptionInformation(final Context context, String url) {
        if (!CompileInfo.instance().isDebug() && !App.getPreferences().getBoolean("app.devMode.enabled", false)) {

        }
        // Without an account only a login prompt is shown. The context must be an Activity for
        // this dialog and a FragmentActivity for the store dialog.
        if (!GLVSityAccountDataManager.instance().hasAccount()) {
            new DialogBuilder((Activity) context, DIALOG_DUMMY).setButtons(new int[] {android.R.string.ok})
                    .setCaption(R.string.please_login_for_premium).build();
            return;
        }

        BelveriaStoreDialogFragment dialog = BelveriaStoreDialogFragment.newInstanceWithUrl(DIALOG_STORE, url);
        dialog.show((FragmentActivity) context);
    }

    public static void presentSubscriptionInformation(final Context context, String category, String subCategory) {
        String storeExclusiveProduct = PlatformSpecificUtils.getStoreExclusiveProduct();
        String url;
        // On platforms with a store-exclusive product, the Premium and mobile categories link
        // straight to that product and subCategory is ignored.
        if (storeExclusiveProduct != null && (category.equals("SITYTRAILPREMIUM") || category.equals("MOBILE"))) {
            url = GLVAboUrls.getMobileURLForProduct(storeExclusiveProduct);
        } else {
            if (subCategory != null) {
                url = GLVAboUrls.getMobileURLForCategoryAndTag(category, subCategory);
            } else {
                url = GLVAboUrls.getMobileURLForCategory(category);
            }
        }
        presentSubscriptionInformation(context, url);
    }

    public static void presentMySubscriptions(final Context context) {
        // Blocks on getAuthTokenSynchronous, so this should not run where blocking is not allowed;
        // the token is passed in the URL query.
        IntentUtils.sendBrowserIntent(context, "https://shop.example/user/mysubscr.html?nohead&nofoot&ssotoken=" + GLVSityAccountDataManager.instance().getAuthTokenSynchronous());
    }
}
