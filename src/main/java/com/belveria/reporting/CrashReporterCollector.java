/*
 * Forwards stored app preferences and a user identifier to a subclass, which decides how to record
 * them for crash reporting. Construction reads every preference once and then registers this
 * object, so later changes are forwarded through the same two abstract methods.
 */
package com.belveria.reporting;

import android.content.SharedPreferences;

import com.belveria.data.User;
import com.fenvelin.libs.app.App;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class CrashReporterCollector implements SharedPreferences.OnSharedPreferenceChangeListener {

    public CrashReporterCollector(){
        collectPreferences();
    }

    private void collectPreferences(){

        Map<String, String> params = new HashMap<>();
        SharedPreferences prefsMan = App.getPreferences().getSharedPreferences();
        prefsMan.registerOnSharedPreferenceChangeListener(this);
        Map<String, ?> allEntries = prefsMan.getAll();
        for (String key : allEntries.keySet()){
            // Keeps keys starting with "app" and the exact key "storagepath", but drops anything
            // under "app.debug". For example, "app.theme" passes, while "app.debug.log" and
            // "other" are skipped.
            if (key.startsWith("app.debug") || !(key.startsWith("app") || key.equals("storagepath"))) continue;
            setValue(key,allEntries.get(key));
        }
        setValue("locale", Locale.getDefault().getLanguage());
        setUserIdentifier(App.getPreferences().getInt("app.user.id",-2)+"");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.startsWith("app")){
            Object l = sharedPreferences.getAll().get(key);
            setValue(key, l);
            // A removed key reads back as null, so the identifier falls back to
            // User.ANONYMOUS_USER_ID.
            if (key.equals("app.user.id")) setUserIdentifier(l != null ? l.toString() : User.ANONYMOUS_USER_ID + "");
        }
    }

    protected abstract void setValue(String key, Object value);
    protected abstract void setUserIdentifier(String userIdentifier);
}
