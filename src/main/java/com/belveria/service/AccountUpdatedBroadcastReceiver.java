/*
 * Handles a broadcast by writing one fixed debug log message, and does nothing else when it is
 * received.
 */
package com.belveria.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvelin.libs.util.GLog;

public class AccountUpdatedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GLog.d(this, "Context is here!");
    }
}
