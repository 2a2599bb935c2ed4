/*
 * Reads and writes one boolean preference flag for the first-launch flow: a missing value reads as
 * false, and setFirstSetupDone only ever writes true, so nothing here turns the flag back off.
 */
package com.belveria.utils;

import com.fenvelin.libs.app.App;
import com.belveria.PreferenceConstants;

/**
 * Keeps the "first setup done" state of the app: false until the first launch screens have been
 * completed once on this device.
 */
public class SettingInitializer {

    public static boolean isFirstSetupDone() {
        return App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_FIRST_SETUP_DONE, false);
    }

    /**
     * Called by the first launch screen once the user went through it.
     */
    public static void setFirstSetupDone() {
        App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_FIRST_SETUP_DONE, true);
    }
}
