package com.belveria.utils;

import com.fenvelin.libs.util.CryptoUtils;
import com.belveria.storage.StoragePaths;

import java.io.File;

public class OfflineModeUtils {
    /**
     * A null input gives "" rather than null.
     */
    public static String getOfflineUrl(String origUrl) {
        // Use the SHA1 of the URL to look it up in the local storage and redirect to it if present
        if (origUrl == null) return "";

        if (origUrl.startsWith("file:")) {
            // If the URL is already local, return the original one.
            return origUrl;
        } else if (!origUrl.startsWith("http")) {
            // If the URL is neither a http link nor a file url
            // => Add file:// at the front and return
            return "file://" + origUrl;
        } else { // Normal http url orig url
            // Cached resources are stored under the SHA1 of the full URL, so any difference in the
            // URL, including the query, misses the cache.
            final String sha1 = CryptoUtils.SHA1(origUrl);
            final String offlineFilePath = StoragePaths.getResourcesStoragePath() + File.separator + sha1;
            if (!new File(offlineFilePath).exists()) {
                // The file is not present on the user's device => redirect to online URL !
                return origUrl;
            } else {
                return "file://" + offlineFilePath;
            }
        }
    }
}
