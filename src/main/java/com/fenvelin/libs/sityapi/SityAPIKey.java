/*
 * Reads the application key from the app metadata.
 */
package com.fenvelin.libs.sityapi;

import com.fenvelin.libs.app.App;

/**
 * Reads the application key from the application metadata.
 */
public class SityAPIKey {

    public static String getAppKey() throws IllegalStateException {
        // Every failure, including a missing key, becomes the same IllegalStateException, and the
        // original cause is dropped.
        try {
            String appkey = App.getMetadata().getString("com.fenvelin.libs.sityapi.APP_KEY");
            if (appkey != null) {
                return appkey;
            } else {
                throw new IllegalStateException("Application key not found");
            }
        } catch(Exception e) {
            throw new IllegalStateException("Application key not found");
        }
    }
}
