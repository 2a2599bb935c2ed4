/*
 * Holds settings for a WMS tile source in public fields, along with constants for common CRS codes
 * and image formats. Each set method returns the same instance so that calls can be chained.
 */
package com.fenvelin.libs.maps;

public class WMSOptions {

    // CRS/format
    public static final String CRS_EPSG4326 = "EPSG:4326";
    /**
     * EPSG:3857 and EPSG:900913 both name the spherical Web Mercator projection.
     */
    public static final String CRS_EPSG3857 = "EPSG:3857";
    public static final String CRS_EPSG900913 = "EPSG:900913";
    public static final String IMAGE_FORMAT_PNG = "image/png";
    public static final String IMAGE_FORMAT_JPG = "image/jpeg";


    // Host
    public String host;

    public String version;
    public String crs;
    public String layers;

    public String format;
    public int tileWidth;
    public int tileHeight;
    public boolean transparent;

    public WMSOptions setHost(String host) {
        return this;
    }

    public WMSOptions setVersion(String version) {
        return this;
    }

    public WMSOptions setCrs(String crs) {
        return this;
    }

    public WMSOptions setLayers(String layers) {
        return this;
    }

    public WMSOptions setFormat(String format) {
        return this;
    }

    public WMSOptions setTileWidth(int tileWidth) {
        return this;
    }

    public WMSOptions setTileHeight(int tileHeight) {
        return this;
    }

    public WMSOptions setTransparent(boolean transparent) {
        return this;
    }
}
