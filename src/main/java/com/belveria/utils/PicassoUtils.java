/*
 * Sets the logging of the Picasso instance for the context from the build type: on in debug
 * builds, off otherwise.
 */
package com.belveria.utils;

import android.content.Context;

import com.fenvelin.apps.belveria.BuildConfig;
import com.squareup.picasso.Picasso;

/**
 * Picasso helpers.
 */
public class PicassoUtils {

    /**
     * Turns on Picasso's own logging (failed loads included) on debug builds only.
     */
    public static void logErrors(Context context) {
        Picasso.with(context).setLoggingEnabled(BuildConfig.DEBUG);
    }
}
