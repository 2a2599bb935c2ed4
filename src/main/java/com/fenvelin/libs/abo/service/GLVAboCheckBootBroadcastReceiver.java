package com.fenvelin.libs.abo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the check job
 */
public class GLVAboCheckBootBroadcastReceiver extends BroadcastReceiver{

    /**
     * Runs on every broadcast this receiver is registered for, without checking the intent action,
     * so each delivery asks the scheduler again.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Try to schedule the check job
        GLVAboCheckAlarmScheduler.schedule(context);
    }
}
