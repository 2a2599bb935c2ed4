/*
 * Picks the content language code by reading a code string from the app's resources, and falls
 * back to the default Locale's language when that string is null or empty.
 */
package com.belveria.utils;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;

import java.util.Locale;

/**
 * Chooses the language asked to the server for the contents.
 */
public class SityTripLanguageHelper {

    /**
     * The language of the app's own translation in use (its resources carry the code), else the
     * device language.
     */
    public static String getBestLang() {
        String lang = App.getGlobalResources().getString(R.string.current_language_code);
        if (lang == null || lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
        }
        return lang;
    }
}
