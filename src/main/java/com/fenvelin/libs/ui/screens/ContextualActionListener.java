/*
 * Callback receiving a context and a browsable object deleted on the device.
 */
package com.fenvelin.libs.ui.screens;

import android.content.Context;

import com.fenvelin.libs.data.Browsable;

public interface ContextualActionListener {
    public void onObjectDeletedOnDevice(Context context, Browsable sourceObject);
}
