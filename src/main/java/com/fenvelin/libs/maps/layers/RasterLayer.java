/*
 * Abstract raster layer that is also the RasterProvider for its own tiles. By default it stores
 * nothing: no tile exists, opening a tile gives null and saving is refused, so subclasses supply
 * the real tile handling. Attaching creates a native raster overlay through the map's
 * OverlayFactory and pushes the stored z-index and alpha to it, so values set while detached still
 * take effect.
 */
package com.fenvelin.libs.maps.layers;

import android.graphics.BitmapFactory;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.libs.RasterProvider;
import com.fenvelin.libs.util.GLog;

public abstract class RasterLayer implements IdentifiableOverlay, RasterProvider {

    protected String mName;
    private GRasterOverlay mOverlay;
    /**
     * Default z-index for raster layers. ObjectLayer defaults to 500.
     */
    private int mZIndex = 50;
    private float mAlpha = 1f;

    // BaseOverlay methods
    @Override
    public final Object getNative() {
        return mOverlay;
    }

    @Override
    public final void setZIndex(int zIndex) {
        mZIndex = zIndex;
        if (mOverlay != null) {
            mOverlay.setZIndex(zIndex);
        }
    }

    @Override
    public final int getZIndex() {
        return mZIndex;
    }

    // name
    @Override
    public String name() {
        return mName;
    }

    // loading
    @Override
    public boolean tileExists(int x, int y, int z) {
        return false;
    }

    @Override
    public byte[] tileOpen(int x, int y, int z) {
        return null;
    }

    // saving
    @Override
    public boolean tileSave(byte[] tileData, int x, int y, int z, boolean isRendering) {
        return false;
    }

    @Override
    public void setName(String s) {
        mName = s;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Checks tile bytes by decoding them into a full Bitmap. It fails on null, on an empty array,
     * or when BitmapFactory returns null, and logs the reason in each case.
     */
    public boolean checkTile(byte[] b) {
        if (null == b) {
            GLog.i(this, "check tile failed -- reason: data is null");
            return false;
        }
        if (b.length <= 0) {
            GLog.i(this, "check tile failed -- data length is 0");
            return false;
        }
        if (BitmapFactory.decodeByteArray(b, 0, b.length) == null) {
            GLog.i(this, "check tile failed -- cannot decode byte array");
            return false;
        }
        return true;
    }


    /**
     * Null removes the overlay. A different map detaches and then reattaches through recursion.
     * The map the layer is already on is left as is.
     */
    @Override
    public final void setMap(GMap map) {
        if (map == null) {
            if (mOverlay != null) {
                mOverlay.remove();
                mOverlay = null;
            }
        } else if (mOverlay == null || map != mOverlay.getMap()) {
            if (mOverlay != null && map != mOverlay.getMap()) {
                this.setMap(null);
                this.setMap(map);
            } else {
                mOverlay = map.getOverlayFactory().newRasterOverlay(this);
                mOverlay.setMap(map);
                // Applies the z-index and alpha stored while detached to the new overlay.
                mOverlay.setZIndex(mZIndex);
                mOverlay.setAlpha(mAlpha);
            }

        }
    }

    public void setAlpha(float alpha) {
        this.mAlpha = alpha;
        if(this.mOverlay != null)
            this.mOverlay.setAlpha(alpha);
    }

    public float getAlpha() {
        return this.mAlpha;
    }

    // zoom
    protected int minzoom = 5;
    /**
     * minzoom and maxzoom default to 5 and 18. The setters only store the value: they do not check
     * that min is not above max, and they do not update an attached overlay.
     */
    protected int maxzoom = 18;

    public void setMinZoom(int zoom) {
        minzoom = zoom;
    }

    public void setMaxZoom(int zoom) {
        maxzoom = zoom;
    }

    @Override
    public final GMap getMap() {
        if (mOverlay == null) {
            return null;
        } else {
            return mOverlay.getMap();
        }
    }

    public GRasterOverlay getOverlay() {
        return mOverlay;
    }


    /**
     * Does nothing while the layer is detached.
     */
    public final void clearTileCache() {
        if (mOverlay != null) {
            mOverlay.clearTileCache();
        }
    }


}
