/*
 * Registers a wake-up alarm that starts GLVAboCheckIntentService now and then about every four
 * hours. The alarm runs on wall-clock time.
 */
package com.fenvelin.libs.abo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenvelin.libs.util.android.PendingIntents;

public class GLVAboCheckAlarmScheduler {
    public static void schedule(Context context){
        Intent intent = new Intent(context, GLVAboCheckIntentService.class);
        PendingIntent pi = PendingIntents.getService(context, 0, intent, 0, true);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the matching PendingIntent first means a repeated call to schedule replaces
        // the earlier alarm instead of adding a second one.
        am.cancel(pi);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR*4, pi);
    }
}
