/*
 * Keeps the signed-in user in app preferences and rebuilds it from there, and pushes or clears
 * that user on a paired wearable. Saving writes fixed preference keys and removal resets them to
 * logged-out defaults. authenticatedUser reads the keys back, and it also treats the user as
 * anonymous when the account manager holds no account. Watch sync wraps either the user and its
 * API key or a removal flag in a bundle sent asynchronously under the one "user_account" key, so
 * each send replaces the previous one.
 */
package com.belveria.data;

import android.os.Bundle;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountAuthenticator;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.wearable.WearableCommunicator;
import com.fenvelin.ssoclient.entities.Users;

public class UserAuth {
    private final static String LOG_TAG = "UserAuth";

    /**
     * Simply saves a user object to the preferences.
     * @param user the user to save
     */
    public static void saveAuthenticatedUserToPreferences(User user) {
        saveAuthenticatedUserToPreferences(user, null);
    }
    /**
     * The SSO object is optional. Without it, only the core user fields are written, and any
     * stored register date, roles and notification values stay as they were.
     */
    public static void saveAuthenticatedUserToPreferences(User user, Users ssoUser) {

        //User data is all stored as preferences
        App.getPreferences().putInt("app.user.id", (int)user.getID());
        App.getPreferences().putString("app.user.publishName", user.getName());
        App.getPreferences().putInt("app.user.legalConditionsState", user.getLegalConditionsState());
        App.getPreferences().putString("app.user.icon", user.getIconUrl());
        App.getPreferences().putBoolean("app.user.shouldAskAppReview", user.getShouldAskAppReview());
        // N'adapter ces données que si l'objet SSO est défini
        if (ssoUser != null) {
            App.getPreferences().putString("app.user.registerDate", ssoUser.getRegisterDate());
            App.getPreferences().putString("app.user.roles", ssoUser.getRoles());
            // The Boolean is null-checked before unboxing. Only an explicit true stores "mail";
            // false or null store an empty string.
            App.getPreferences().putString("app.user.notifications", (ssoUser.getMailNotification() != null && ssoUser.getMailNotification() ) ? "mail" : "");
        }
    }

    /**
     * Resets every key to a logged-out state: the ID becomes anonymous, which makes
     * authenticatedUser return null, and the legal state is set to accepted.
     */
    public static void removeAuthenticatedUserFromPreferences() {

        //User data is all stored as preferences
        App.getPreferences().putInt("app.user.id", User.ANONYMOUS_USER_ID);
        App.getPreferences().putString("app.user.publishName", null);
        App.getPreferences().putInt("app.user.legalConditionsState", User.LEGAL_CONDITIONS_STATE_ACCEPTED);
        App.getPreferences().putString("app.user.icon", null);
        App.getPreferences().putBoolean("app.user.shouldAskAppReview", false);
        App.getPreferences().putString("app.user.registerDate", null);
        App.getPreferences().putString("app.user.roles", null);
        App.getPreferences().putString("app.user.notifications", null);
        App.getPreferences().putString("app.user.beaconCode", null);
    }

    public static void sendAuthenticatedUserToWatch(String accountName) {
        User user = authenticatedUser();
        sendUserToWatch(accountName, user);
    }

    /**
     * Nothing is sent when the authenticator has no API key for the account name, so the watch
     * keeps whatever it last received.
     */
    public static void sendUserToWatch(String accountName, User user) {
        // Get the user's API Key
        String apiKey = (new GLVSityAccountAuthenticator(App.getApplication())).getApiKey (accountName) ;
        if (apiKey != null) {
            Bundle b = new Bundle () ;
            b.putParcelable ("user_account", user) ;
            b.putString ("user_api_key", apiKey) ;
            WearableCommunicator.instance().setBundleAsync (b, "user_account") ;
        }
    }

    public static void removeUserFromWatch () {
        Bundle b = new Bundle () ;
        b.putBoolean ("account_removed", true);
        WearableCommunicator.instance().setBundleAsync (b, "user_account") ;
    }

    /**
     * Returns null when the device has no account or the stored ID is anonymous, even if a real ID
     * is still stored. Otherwise it builds a logged-on user from the stored values, falling back
     * to empty strings and default flags for missing keys.
     */
    public static User authenticatedUser() {
        long id = App.getPreferences().getInt("app.user.id", User.ANONYMOUS_USER_ID);
        if (!GLVSityAccountDataManager.instance().hasAccount()) {
            GLog.d(LOG_TAG, "UserAuth find no account");
            id = User.ANONYMOUS_USER_ID;
        }
        if (id == User.ANONYMOUS_USER_ID) {
            GLog.d(LOG_TAG, "UserAuth returns null : no account or not connected");
            return null;
        }
        String publishName = App.getPreferences().getString("app.user.publishName", "");
        String iconUrl = App.getPreferences().getString("app.user.icon", "");
        String backgroundUrl = App.getPreferences().getString("app.user.background", "");
        String catchphrase = App.getPreferences().getString("app.user.catchphrase", "");
        String roles = App.getPreferences().getString("app.user.roles", "");
        boolean shouldAskAppReview = App.getPreferences().getBoolean("app.user.shouldAskAppReview", false);
        // Uses a null default, unlike the other strings, so a missing code leaves the user without
        // a beacon.
        String ownBeacon = App.getPreferences().getString("app.user.beaconCode", null);
        int legalAccept = App.getPreferences().getInt("app.user.legalConditionsState", User.LEGAL_CONDITIONS_STATE_ACCEPTED);

        User user = new User();
        user.setID((int) id);
        user.setName(publishName);
        user.setIconUrl(iconUrl);
        user.setBackgroundUrl(backgroundUrl);
        user.setLoggedOn(true);
        user.setShouldAskAppReview(shouldAskAppReview);
        user.setLegalConditionsState(legalAccept);
        if (ownBeacon != null) {
            user.setBeacon(new Beacon(ownBeacon));
        }
        // Admin is granted only when the stored roles text contains this marker; an empty or
        // missing roles value gives a non-admin user.
        if (roles.contains("SITYTRAILADMIN")) {
            user.setAdmin(true);
        } else {
            user.setAdmin(false);
        }
        return user;
    }
}
