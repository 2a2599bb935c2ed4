/*
 * Fixed set of map download modes, each carrying the text that toString returns; the default mode
 * carries null, so its toString returns null.
 */
package com.belveria.data.entities;

public enum MapDownloadBehavior {
    MAP_DOWNLOAD_BEHAVIOR_DEFAULT(null),
    MAP_DOWNLOAD_BEHAVIOR_FORCE_NO_DOWNLOAD("forceNoMapDownload"),
    MAP_DOWNLOAD_BEHAVIOR_FORCE_DOWNLOAD("forceMapDownload"),
    MAP_DOWNLOAD_BEHAVIOR_FORCE_DOWNLOAD_IGNORE_WIFI_REQUIREMENTS("forceMapDownload|ignoreWifiRequired");

    private final String text;

    private MapDownloadBehavior(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
