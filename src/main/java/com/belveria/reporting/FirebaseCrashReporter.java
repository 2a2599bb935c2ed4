/*
 * Implements the crash reporter handler on top of Firebase Crashlytics. It records exceptions and
 * sets the user id and custom keys, including those pushed by the preference mirroring in
 * BaseCrashReporter.
 */
package com.belveria.reporting;

import android.content.Context;

import com.fenvelin.libs.reporting.CrashReporterHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseCrashReporter implements CrashReporterHandler {
    FirebaseCrashlytics mCrashlytics;

    public FirebaseCrashReporter(Context context) {
        mCrashlytics = FirebaseCrashlytics.getInstance();
    }

    @Override
    public void logException(Exception e) {
        mCrashlytics.recordException(e);
    }

    @Override
    public void throwException(Exception e) {
        mCrashlytics.recordException(e);
    }

    @Override
    public void setUserIdentifier(String identifier) {
        mCrashlytics.setUserId(identifier);
    }

    @Override
    public void setValue(String key, Object value) {
        // A null value is stored as an empty string; any other value is stored through toString,
        // so Boolean true becomes "true".
        if (value == null)
            mCrashlytics.setCustomKey(key, "");
        else
            mCrashlytics.setCustomKey(key, value.toString());
    }
}
