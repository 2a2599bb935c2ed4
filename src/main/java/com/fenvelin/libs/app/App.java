/*
 * The application object registers itself in a static field both when constructed and in onCreate,
 * and every static getter reads that field, so they need the application to exist: before that,
 * getApplication returns null and the others throw NullPointerException. Preferences are created
 * in onCreate, or earlier on demand by getPreferences. The manifest meta-data is fetched from the
 * package manager again on every call.
 */
package com.fenvelin.libs.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.fenvelin.libs.prefs.GLVPreferenceManager;

/**
 * Base class of the applications built on the libraries. Keeps the running application so that
 * the libraries reach its context, resources, preferences and manifest meta-data statically.
 */
public class App extends Application {

    /**
     * Preference set once the application has been started a first time (see flagAsAppStarted).
     */
    public static final String PREF_ALREADY_LAUNCHED = "app.alreadyLaunched";

    /**
     * Set from the constructor already, so the static getters also work between construction and
     * onCreate.
     */
    private static App sInstance;

    /**
     * Activity life cycle handler of the application, set and registered by the subclass.
     */
    protected AppLifecycleActivityHandler mActivityHandler;

    private GLVPreferenceManager mPreferences;

    public App() {
        super();
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mPreferences = new GLVPreferenceManager(this);
    }

    /**
     * @return the running application.
     */
    public static App getApplication() {
        return sInstance;
    }

    /**
     * @return the resources of the running application.
     */
    public static Resources getGlobalResources() {
        return sInstance.getResources();
    }

    /**
     * @return the (default) preferences of the running application.
     */
    public static GLVPreferenceManager getPreferences() {
        // Creates the manager on first use when onCreate has not run yet; onCreate later replaces
        // it with a new instance unconditionally.
        if (sInstance.mPreferences == null) {
            sInstance.mPreferences = new GLVPreferenceManager(sInstance);
        }
        return sInstance.mPreferences;
    }

    /**
     * @return the meta-data declared in the manifest for the application (empty if none).
     */
    public static Bundle getMetadata() {
        try {
            // GET_META_DATA is needed: without it info.metaData stays null.
            ApplicationInfo info = sInstance.getPackageManager().getApplicationInfo(sInstance.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Both a missing package and an absent meta-data block give an empty Bundle, so callers
        // never get null.
        return new Bundle();
    }

    /**
     * @return the activity life cycle handler of the running application.
     */
    public static AppLifecycleActivityHandler getLifecycle() {
        // Null until the subclass assigns mActivityHandler.
        return sInstance.mActivityHandler;
    }

    /**
     * Remembers in the preferences that the application has been started once.
     */
    protected void flagAsAppStarted() {
        // Goes through getPreferences, so it also works before onCreate has created the manager.
        getPreferences().putBoolean(PREF_ALREADY_LAUNCHED, true);
    }
}
