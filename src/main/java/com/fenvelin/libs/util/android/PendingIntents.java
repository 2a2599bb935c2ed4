/*
 * Wraps PendingIntent.getActivity and getService so every pending intent targets this app's own
 * package and carries an explicit mutability flag. The caller's Intent is changed in place by
 * setPackage, and the four-argument overloads delegate to the five-argument ones with mutable
 * false.
 */
package com.fenvelin.libs.util.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntents {

	public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
		intent.setPackage(context.getPackageName());
        return getActivity(context, requestCode, intent, flags,false);
	}

	public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags, boolean mutable) {
		intent.setPackage(context.getPackageName());
        return PendingIntent.getActivity(context, requestCode, intent, convertFlags(flags,mutable));
	}


	public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
		intent.setPackage(context.getPackageName());
        return getService(context, requestCode, intent, flags,false);
	}

	public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags, boolean mutable) {
		intent.setPackage(context.getPackageName());
		return PendingIntent.getService(context, requestCode, intent, convertFlags(flags,mutable));
	}

	/**
	 * FLAG_MUTABLE is added only on API level S or later with mutable true; every other case adds
	 * FLAG_IMMUTABLE, so FLAG_UPDATE_CURRENT with mutable false becomes FLAG_UPDATE_CURRENT |
	 * FLAG_IMMUTABLE.
	 */
	private static int convertFlags(int flags, boolean mutable) {
		return
				flags |
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S  && mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
	}


}
