/*
 * Builds PendingIntents for three purposes: starting a download service with an action code,
 * opening a screen resolved from an app URI, and reopening the main activity on a given tab. The
 * PendingIntents themselves are made by the inherited getService and getActivity helpers.
 */
package com.belveria.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belveria.service.DataDownloadService;
import com.belveria.service.MapDownloadService;
import com.belveria.ui.screens.MainActivity;

public class PendingIntents extends com.fenvelin.libs.util.android.PendingIntents {

    /**
     * The action also serves as the request code, so each action keeps its own PendingIntent. The
     * fixed data URI and the "action" extra tell the service what to do.
     */
    public static PendingIntent getPendingIntentForMapDownloadAction(Context context, int action) {
        Intent resultIntent = new Intent(context, MapDownloadService.class);
        resultIntent.setData(Uri.parse("download://action"));
        resultIntent.putExtra("action", action);
        return getService(context, action, resultIntent, 0);
    }

    public static PendingIntent getPendingIntentForDataDownloadAction(Context context, int action) {
        Intent resultIntent = new Intent(context, DataDownloadService.class);
        resultIntent.setData(Uri.parse("download://action"));
        resultIntent.putExtra("action", action);
        return getService(context, action, resultIntent, 0);
    }

    /**
     * Flags are 0 and the result is always an activity PendingIntent, so the URI must resolve to
     * an activity.
     */
    public static PendingIntent getPendingIntentForScreen(Context context, int code, Uri uri) {
        AppUriResolver uriResolver = new AppUriResolver(uri);
        Intent intent = uriResolver.resolve(context);
        return getActivity(context, code, intent, 0);
    }

    /**
     * Returns null when the resolved class is not an AppCompatActivity subclass. Extras are added
     * after resolving, so they can overwrite extras the resolver put on the intent.
     */
    public static PendingIntent getPendingIntentForScreen(Context context, int code, Uri uri, Bundle extras, int flags) {
        AppUriResolver uriResolver = new AppUriResolver(uri);
        Class clazz = uriResolver.getResolverClass();
        Intent intent = uriResolver.resolve(context);

        if (AppCompatActivity.class.isAssignableFrom(clazz)) {
            // Is an activity => build an activity pending intent !

            // Append additional data (if any)
            if (extras != null) {
                intent.putExtras(extras);
            }

            return getActivity(context, code, intent, flags);
        }
        return null;
    }

    public static PendingIntent getPendingIntentForMainActivityTab(Context context, int code , int selectedTab, int flags) {
        Intent intent = new Intent(context, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are removed and it
        // receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The selected tab travels in the data URI, not in an extra.
        Uri mainActivityUri = new AppUriBuilder().screen("main")
                                        .tab(selectedTab)
                                        .build();
        intent.setData(mainActivityUri);
        return getActivity(context, code, intent, flags);
    }

    /**
     * Extras are ignored when PendingIntents are matched, so without a differing action a second
     * call with the same code would reuse the earlier one, along with its extras.
     */
    public static PendingIntent getPendingIntentForMainActivityTab(Context context, int code , int selectedTab, int flags, Bundle extras) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri mainActivityUri = new AppUriBuilder().screen("main")
                .tab(selectedTab)
                .build();
        intent.setData(mainActivityUri);
        if(extras!=null){
            intent.putExtras(extras);
        }
        // Unique action per call, so that each pending intent stays distinct
        intent.setAction("give_comment"+System.currentTimeMillis());
        return getActivity(context, code,intent , flags);
    }
}
