/*
 * Adapts a raster map type into a static-map tile source: each tile request loads raw tile bytes
 * from the wrapped type, decodes them into an Android bitmap and wraps that for mapsforge.
 */
package com.belveria.maps.statical;

import android.graphics.BitmapFactory;

import com.fenvelin.libs.maps.maptypes.RasterMapType;
import com.fenvelin.staticmap.maps.TMSMapType;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.android.graphics.AndroidBitmap;

/**
 * Loads the static map tiles from a raster map type
 */
public class RasterBasedMapType extends TMSMapType {
    private RasterMapType mCachedMaptype;

    public RasterBasedMapType(RasterMapType cachedMaptype) {
        super("");
        mCachedMaptype = cachedMaptype;
        // False-HD is switched off on the passed instance itself before any tile is loaded.
        mCachedMaptype.setFalseHDEnabled(false);
    }

    @Override
    public Bitmap getTile(int x, int y, int z) {
        byte[] source = mCachedMaptype.tileLoad(x,y,z);
        android.graphics.Bitmap androidBitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        Bitmap bitmap =  new AndroidBitmap(androidBitmap);
        return bitmap;
    }
}
