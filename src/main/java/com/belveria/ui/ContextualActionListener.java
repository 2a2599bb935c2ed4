package com.belveria.ui;

import android.content.Context;

import com.fenvelin.libs.data.Browsable;

/**
 * Callback for actions chosen in the contextual action dialog.
 */
public interface ContextualActionListener {
    /**
     * Called from the contextual dialog when on-device deletion is chosen.
     */
    void onObjectDeletedOnDevice(Context context, Browsable object);
}
