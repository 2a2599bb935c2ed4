package com.belveria.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference for ringtones that skips the default dialog builder preparation
 */
public class RingtoneListPreference extends ListPreference
{
    /**
     * Only the XML-inflation constructor is provided.
     */
    public RingtoneListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Leaves the builder as the caller configured it instead of letting the list preference set it
     * up.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
    }
}
