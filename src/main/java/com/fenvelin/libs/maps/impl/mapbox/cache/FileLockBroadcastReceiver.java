/*
 * Keeps a static lock count and broadcasts lock and unlock events within the process. The static
 * send methods post an event URI and adjust the count. Each receiver comes from
 * registerReceiverForContext and checks the count when an event arrives, before it calls its
 * listener; isLocked reads the count directly.
 */
package com.fenvelin.libs.maps.impl.mapbox.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvelin.libs.app.App;

public class FileLockBroadcastReceiver extends BroadcastReceiver {

    private static final String FILE_LOCK_ACTION = "fileLockAction";
    /**
     * Number of lock events not yet matched by an unlock; shared by every receiver.
     */
    private static int sLockCount = 0;

    private FileLockBroadcastReceiverListener mListener;

    public FileLockBroadcastReceiver(FileLockBroadcastReceiverListener listener) {
        mListener = listener;
    }

    public static boolean isLocked() {
        return sLockCount > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Listener calls depend on the count when the event is handled: with two locks
        // outstanding, one unlock leaves the count at 1, so that unlock is ignored and only the
        // last one reaches onFileUnlock.
        if (intent.getData().getHost().equals("fileLock")) {
            if (sLockCount > 0)
                mListener.onFileLock();
        } else if (intent.getData().getHost().equals("fileUnlock")) {
            if (sLockCount == 0)
                mListener.onFileUnlock();
        }
    }

    public static void sendFileLockEvent() {
        Intent intent = new Intent(FILE_LOCK_ACTION);
        intent.setData(Uri.parse("event://fileLock"));
        LocalBroadcastManager.getInstance(App.getApplication()).sendBroadcast(intent);
        sLockCount++;
    }

    public static void sendFileUnlockEvent() {
        Intent intent = new Intent(FILE_LOCK_ACTION);
        intent.setData(Uri.parse("event://fileUnlock"));
        LocalBroadcastManager.getInstance(App.getApplication()).sendBroadcast(intent);
        sLockCount--;
        // Extra unlocks are clamped so the count never goes negative, and the next lock brings it
        // back to 1.
        if (sLockCount < 0)
            sLockCount = 0;
    }

    public static FileLockBroadcastReceiver registerReceiverForContext(Context context, FileLockBroadcastReceiverListener listener) {
        FileLockBroadcastReceiver receiver = new FileLockBroadcastReceiver(listener);
        IntentFilter intentFilter = new IntentFilter(FILE_LOCK_ACTION);
        // Both event URIs use the event scheme, so this filter matches them and the host tells
        // lock from unlock in onReceive.
        intentFilter.addDataScheme("event");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        return receiver;
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(App.getApplication()).unregisterReceiver(this);
    }

    public interface FileLockBroadcastReceiverListener {
        void onFileLock();
        void onFileUnlock();
    }
}
