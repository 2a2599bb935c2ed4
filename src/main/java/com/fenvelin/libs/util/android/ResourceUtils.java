package com.fenvelin.libs.util.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;

/**
 * Resource helpers.
 */
public class ResourceUtils {

    /**
     * @return the URI of a resource, "android.resource://package/type/name", that image loaders
     * and URI based views can read.
     */
    public static String resourceToUriString(Context context, int resId) {
        Resources res = context.getResources();
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + res.getResourcePackageName(resId) + "/"
                + res.getResourceTypeName(resId) + "/"
                + res.getResourceEntryName(resId);
    }
}
