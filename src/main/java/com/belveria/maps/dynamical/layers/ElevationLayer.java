/*
 * Renders elevation tiles on demand from the HGT reader through a BitmapSlopatorFactory, drawn at
 * 0.4 alpha. Tiles are produced only from zoom 14 upward, and they are never saved.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.Bitmap;

import com.fenvelin.slopator.BitmapSlopatorFactory;
import com.belveria.location.DtmUtils;

import java.io.ByteArrayOutputStream;

public class ElevationLayer extends DtmLayer {

    private static final double CELL_SIZE = 90.0;
    private static final int H = 1201;
    private static final double MULTIPLIER = 1.0;
    private static final int W = 1201;
    private BitmapSlopatorFactory mFactory = null;

    public ElevationLayer() {
        setName("elevation");
        mFactory = BitmapSlopatorFactory.elevationFactory(DtmUtils.getHgtReader());
        setAlpha(0.4f);
    }

    @Override
    public boolean tileExists(int x, int y, int zoom) {
        // Always true, so tileLoad opens a generated tile for every zoom from 14 up.
        return true;
    }

    @Override
    public byte[] tileOpen(int x, int y, int zoom) {
        // Each call renders a new bitmap through the factory and encodes it as PNG.
        final Bitmap bitmap = mFactory.getTile(x, y, zoom);
        //Conversion en bytes.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    @Override
    public boolean tileSave(byte[] data, int x, int y, int zoom, boolean overwrite) {

        return false;
    }

    @Override
    public byte[] tileLoad(int x, int y, int zoom) {
        // Below zoom 14 no elevation tile is produced.
        if(zoom<14) return null;

        if(tileExists(x, y, zoom)) return tileOpen(x, y, zoom);
        return null;
    }

    @Override
    public String name() {
        return "Elevation";
    }

    @Override
    public void clearCache() {
        // Clears both the factory's cache and the layer's tile cache, so tiles are drawn again on
        // the next request.
        mFactory.clearCache();
        clearTileCache();
    }
}
