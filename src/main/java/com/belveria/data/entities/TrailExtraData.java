/*
 * Names the ways a trail's map download can be handled, each carrying the text that toString
 * returns; the default variant carries null, so its toString returns null.
 */
package com.belveria.data.entities;

public enum TrailExtraData {
    MAP_DOWNLOAD_BEHAVIOR_DEFAULT(null),
    MAP_DOWNLOAD_BEHAVIOR_FORCE_NO_DOWNLOAD("forceNoMapDownload"),
    MAP_DOWNLOAD_BEHAVIOR_FORCE_DOWNLOAD("forceMapDownload"),
    MAP_DOWNLOAD_BEHAVIOR_FORCE_DOWNLOAD_IGNORE_WIFI_REQUIREMENTS("forceMapDownload|ignoreWifiRequired");

    private final String text;

    TrailExtraData(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
