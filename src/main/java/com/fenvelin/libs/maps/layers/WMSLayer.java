/*
 * Builds WMS GetMap URLs for tile coordinates and downloads them. getMapTileURL appends fixed
 * request parameters from WMSOptions and a bounding box computed from the tile's edges in the
 * requested CRS. It keeps no cache, so tileOpen, tileExists and tileSave always report nothing
 * stored.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.graphics.PointF;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.WMSOptions;
import com.fenvelin.libs.maps.libs.MercatorUtils;
import com.fenvelin.libs.projection.WebMercatorProjection;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.HttpUtils;

public class WMSLayer extends RasterLayer {
    protected WMSOptions mOptions;

    public WMSLayer(WMSOptions options, String name) {
        mOptions = options;
        setName(name);
    }

    public String getMapTileURL(int x, int y, int zoom) {
        String out = "";
        // host is prepended as it stands, so it must already end in "?" or "&" for the parameters
        // to parse.
        out += mOptions.host;
        out += "REQUEST=GetMap&SERVICE=WMS&VERSION="+mOptions.version;
        // This yields TRUE or FALSE.
        out += "&TRANSPARENT="+new Boolean(mOptions.transparent).toString().toUpperCase();
        out += "&SRS="+mOptions.crs;
        out += "&WIDTH="+mOptions.tileWidth;
        out += "&HEIGHT="+mOptions.tileHeight;
        out += "&FORMAT="+mOptions.format;
        out += "&LAYERS="+mOptions.layers;
        out += "&BBOX="+buildBBOXFromCRS(x, y, zoom, mOptions.crs);
        return out;
    }

    private String buildBBOXFromCRS(int x, int y, int zoom, String crs) {
        // Row y and row y + 1 give the two latitude edges. The corners are crossed so that sw
        // takes the y + 1 latitude and ne the y latitude, and the box is written lon,lat,lon,lat.
        if(crs.equals("EPSG:4326")) {
            double swLat = MercatorUtils.latitudeFromTile(y, zoom);
            double swLon = MercatorUtils.longitudeFromTile(x, zoom);
            double neLat = MercatorUtils.latitudeFromTile(y + 1, zoom);
            double neLon = MercatorUtils.longitudeFromTile(x + 1, zoom);
            GLatLng sw = new GLatLng(neLat, swLon);
            GLatLng ne = new GLatLng(swLat, neLon);
            return sw.getLongitude() + "," + sw.getLatitude() + "," + ne.getLongitude() + "," + ne.getLatitude();
        } else if(crs.equals("EPSG:3857") || crs.equals("EPSG:900913")){
            double swLat = MercatorUtils.latitudeFromTile(y, zoom);
            double swLon = MercatorUtils.longitudeFromTile(x, zoom);
            double neLat = MercatorUtils.latitudeFromTile(y + 1, zoom);
            double neLon = MercatorUtils.longitudeFromTile(x + 1, zoom);
            GLatLng sw = new GLatLng(neLat, swLon);
            GLatLng ne = new GLatLng(swLat, neLon);

            WebMercatorProjection proj = new WebMercatorProjection();

            // Both corners go through WebMercatorProjection.unproject at this zoom. The y values
            // are then written in the order nePt.y, swPt.y.
            PointF swPt = proj.unproject(sw, zoom);
            PointF nePt = proj.unproject(ne, zoom);

            return swPt.x + "," + nePt.y + "," + nePt.x + "," + swPt.y;
        } else {
            // Any other CRS fails here, and the exception passes out of getMapTileURL and tileLoad
            // uncaught.
            throw new IllegalArgumentException("This CRS type is not managed");
        }
    }

    public int getSourceMaxZoomLevel() {
        return maxzoom;
    }

    @Override
    public byte[] tileLoad(int x, int y, int zoom) {
        String src = getMapTileURL(x, y, zoom);
        GLog.v("lib-fenvelin-carto", "Loading overlay tile: preparing download of " + src);

        // Unlike TMSLayer.tileLoad, this is not wrapped in try/catch, so download errors reach the
        // caller.
        byte[] data = HttpUtils.download(src);
        return data;
    }

    @Override
    public byte[] tileOpen(int x, int y, int zoom) {
        return null;
    }

    @Override
    public boolean tileExists(int x, int y, int zoom) {
        return false;
    }

    @Override
    public boolean tileSave(byte[] contents, int x, int y, int zoom, boolean overwrite) {
        return false;
    }
}
