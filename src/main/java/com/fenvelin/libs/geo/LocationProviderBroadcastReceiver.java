/*
 * Broadcast receiver with an empty constructor whose onReceive ignores every intent it gets.
 */
package com.fenvelin.libs.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationProviderBroadcastReceiver extends BroadcastReceiver {
    public LocationProviderBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
