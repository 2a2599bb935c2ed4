/*
 * Adapts local broadcasts to a ServiceEventListener by unpacking each intent's eventType and
 * parcelable extras into onEvent, matching how ServiceRunner.warnEvent packs them.
 */
package com.fenvelin.libs.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class BroadcastReceiverServiceEventListener extends BroadcastReceiver {

    public ServiceEventListener listener;

    public BroadcastReceiverServiceEventListener(ServiceEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing eventType extra yields -1 and a missing parcelable yields null.
        int eventType = intent.getIntExtra("eventType", -1);
        Parcelable parcelable = intent.getParcelableExtra("parcelable");

        listener.onEvent(eventType, parcelable);
    }
}
