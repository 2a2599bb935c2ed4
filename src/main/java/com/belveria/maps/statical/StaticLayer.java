/*
 * Supplies static-map tiles from whichever map layer is current when the object is built: the
 * constructor keeps that layer only if it is a TMSLayer, and each tile request loads its bytes,
 * decodes them to an Android bitmap and wraps it for mapsforge.
 */
package com.belveria.maps.statical;

import android.graphics.BitmapFactory;

import com.fenvelin.libs.maps.layers.TMSLayer;
import com.fenvelin.staticmap.maps.TMSMapType;
import com.belveria.utils.MapComponentHelper;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.android.graphics.AndroidBitmap;

public class StaticLayer extends TMSMapType {
    private TMSLayer mCachedLayer = null;


    public StaticLayer() {
        super("");
        MapComponentHelper mapComponentHelper = new MapComponentHelper();
        if (!(mapComponentHelper.getCurrentCartoMapLayer() instanceof TMSLayer)) {
            mCachedLayer=null;
        } else {
            mCachedLayer = (TMSLayer) mapComponentHelper.getCurrentCartoMapLayer();
        }
    }

    @Override
    public Bitmap getTile(int x, int y, int z) {
        // Without a TMS layer no tile is produced.
        if (mCachedLayer==null) return null;

        byte[] source = mCachedLayer.tileLoad(x,y,z);
        android.graphics.Bitmap androidBitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        Bitmap bitmap =  new AndroidBitmap(androidBitmap);
        return bitmap;
    }
}
