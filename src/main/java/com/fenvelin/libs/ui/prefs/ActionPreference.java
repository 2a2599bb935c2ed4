/*
 * Each of the four constructors passes its arguments up to Preference and then turns persistence
 * off, so the preference stores nothing whether it comes from XML or code.
 */
package com.fenvelin.libs.ui.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference that starts an action when clicked instead of holding a value: nothing is stored
 * for it.
 */
public class ActionPreference extends Preference {

    public ActionPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Called after super, so it overrides any android:persistent value that super read from
        // the XML attributes.
        setPersistent(false);
    }

    public ActionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setPersistent(false);
    }

    public ActionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
    }

    public ActionPreference(Context context) {
        super(context);
        setPersistent(false);
    }
}
