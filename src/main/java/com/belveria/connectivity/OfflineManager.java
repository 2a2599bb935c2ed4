/*
 * Keeps the offline flag in the app preferences, so it lasts across restarts and every caller of
 * the single instance sees the same value; switchOfflineMode flips it and records whether the user
 * asked.
 */
package com.belveria.connectivity;

import com.belveria.PreferenceConstants;
import com.fenvelin.libs.app.App;

/**
 * The app's offline mode: while it is on, maps and data are read from the device only. The state
 * is kept in the preferences, with whether the user chose it.
 */
public class OfflineManager {

    private static OfflineManager sInstance;

    private OfflineManager() {
    }

    public static OfflineManager instance() {
        if (sInstance == null) {
            sInstance = new OfflineManager();
        }
        return sInstance;
    }

    public boolean isOffline() {
        // Off until the preference is first written.
        return App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_OFFLINE, false);
    }

    /**
     * Turns offline mode on when it is off and off when it is on.
     *
     * @param volontary true when the user asked for the switch
     */
    public void switchOfflineMode(boolean volontary) {
        // The new state comes from the stored preference, not a field, so it flips whatever value
        // was saved last.
        boolean offline = !isOffline();
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_OFFLINE, offline);
        // True only when going offline at the user's request; going back online always clears it,
        // whatever volontary is.
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_OFFLINE_VOLONTARY, offline && volontary);
    }
}
