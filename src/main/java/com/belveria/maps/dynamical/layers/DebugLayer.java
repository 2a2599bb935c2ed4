/*
 * Produces a debug raster tile for every requested tile, drawn above the other layers. Nothing is
 * stored: each tileLoad computes the tile's bounding box from its Mercator coordinates, has
 * DisplayableBitmapStore draw it, and returns PNG bytes.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.Bitmap;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.layers.RasterLayer;
import com.fenvelin.libs.maps.libs.MercatorUtils;
import com.belveria.maps.dynamical.layers.store.DisplayableBitmapStore;

import java.io.ByteArrayOutputStream;

public class DebugLayer extends RasterLayer {


    public DebugLayer() {
        // The high z-index draws this layer over layers with lower indexes.
        setZIndex(1000);
    }

    @Override
    public boolean tileExists(int x, int y, int zoom) {
        // No tile is ever reported as stored, so every tile goes through tileLoad.
        return false;
    }

    @Override
    public byte[] tileOpen(int x, int y, int zoom) {
        return null;
    }

    @Override
    public boolean tileSave(byte[] bytes, int x, int y, int zoom, boolean overwrite) {
        return false;
    }

    @Override
    public byte[] tileLoad(int x, int y, int zoom) {


        //On récupère les coins de la tuile
        double lat1 = MercatorUtils.latitudeFromTile(y, zoom);
        double lng1 = MercatorUtils.longitudeFromTile(x, zoom);
        // Rows grow southward, so row y+1 gives the southern edge. For example, zoom 1, x 0, y 0
        // spans longitudes -180 to 0 and latitudes 0 to about 85.05.
        double lat2 = MercatorUtils.latitudeFromTile(y+1, zoom); //Les bords opposés correspondent au début de la tuile suivante.
        double lng2 = MercatorUtils.longitudeFromTile(x+1, zoom);
        GLatLng latlng1 = new GLatLng(lat2, lng1);
        GLatLng latlng2 = new GLatLng(lat1, lng2);

        // The string lists the south-west corner and then the north-east corner, each as longitude
        // then latitude.
        BBOX bbox = BBOX.parseBBOX(latlng1.getLongitude()+","+latlng1.getLatitude()+","+latlng2.getLongitude()+","+latlng2.getLatitude());

        try {
            final Bitmap bitmap = DisplayableBitmapStore.drawDebugLayerTile(bbox, x, y, zoom);

            //Conversion en bytes.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect; the bitmap is recycled once its
            // bytes are written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
            bitmap.recycle();

            return stream.toByteArray();
        } catch (Exception ex) {
            // Any drawing or encoding error makes the tile null.
            ex.printStackTrace();
        }
        return null;
    }

    @Override public String name() {
        return "DebugLayer";
    }
}
