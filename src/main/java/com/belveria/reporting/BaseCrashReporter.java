/*
 * Mirrors a fixed list of app preferences, plus the locale and the user id, into a crash reporter
 * as custom values. A subclass calls collectPreferences to register this object as a preference
 * listener and to push the current values. After that, onSharedPreferenceChanged forwards each
 * later change to a listed key, and to the user id. Subclasses supply setValue and
 * setUserIdentifier, which do the actual reporting.
 */
package com.belveria.reporting;

import android.content.SharedPreferences;

import com.fenvelin.libs.app.App;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class BaseCrashReporter implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Only preferences named here are copied to the reporter; every other key is ignored.
     */
    private static final Set<String> WHITELISTED_KEYS = new HashSet<>(Arrays.asList(
            "app.display.map.trailHideOnMove",
            "app.display.map.3dView",
            "app.display.map.isHD",
            "app.display.map.3dAuto",
            "app.display.map.recordHideOnMove",
            "app.display.map.trailArrows.enabled",
            "app.display.screen.stillActive",
            "app.display.map.markers",
            "app.display.screen.orientation",
            "app.display.zoomButtons",
            "app.display.layer.hideOnMove",
            "app.display.enableClusterOnSearch",
            "app.map.x",
            "app.map.y",
            "app.map.z",
            "app.map.orientation",
            "app.map.navigation.orientationMode",
            "app.map.navigation.tilt",
            "app.map.maptype",
            "app.map.layer",
            "app.map.displaySlope",
            "app.storage.location",
            "app.openedTrail.id",
            "app.openedPlace.id",
            "app.logic.trail.isOptimized",
            "app.logic.isTracking",
            "app.logic.trailJustOpened",
            "app.logic.placeJustOpened",
            "app.logic.currentRecord.identifier",
            "app.logic.lastTab",
            "app.logic.map.lastSubTab",
            "app.logic.mapMode",
            "app.logic.offline",
            "app.logic.backgroundExecutionIssueDetected",
            "app.logic.currentGuideMode",
            "app.logic.recordSize",
            "app.navigation.guideMode",
            "app.navigation.optimizeGPS",
            "storagepath"
    ));

    protected BaseCrashReporter() {}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The value is read back from getAll after the change, so a key that was removed arrives
        // at setValue as null.
        Object value = prefs.getAll().get(key);
        if (WHITELISTED_KEYS.contains(key)) {
            setValue(key, value);
        }

        // The user id is forwarded even though it is not in the list; String.valueOf turns a
        // removed id into the text "null".
        if("app.user.id".equals(key)) {
            setUserIdentifier(String.valueOf(value));
        }
    }

    protected void collectPreferences() {
        final SharedPreferences prefs = App.getPreferences().getSharedPreferences();
        // Without this registration, only the snapshot taken below would be reported and later
        // changes would not be seen.
        prefs.registerOnSharedPreferenceChangeListener(this);

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if(WHITELISTED_KEYS.contains(key)) {
                setValue(key, entry.getValue());
            }
        }

        // Reports only the language code, for example "en", not the full locale.
        setValue("locale", Locale.getDefault().getLanguage());
        // A missing id is reported as "-2", the same sentinel that AnalyticsUserInfo reads from
        // preferences.
        setUserIdentifier(String.valueOf(App.getPreferences().getInt("app.user.id", -2)));
    }

    protected abstract void setUserIdentifier(String identifier);
    protected abstract void setValue(String key, Object value);
}
