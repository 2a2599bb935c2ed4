/*
 * Holds a vector overlay's name, z-index and alpha, and creates the overlay lazily through the
 * attached map's overlay factory. setMap is the only place an overlay is created or removed.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.GMap;

public abstract class VectorLayer implements IdentifiableOverlay {
    protected GMap mMap;
    protected String mName;
    protected GVectorOverlay mOverlay;
    protected int mZIndex = 500;
    protected float mAlpha = 1.0f;

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setZIndex(int zIndex) {
        // The value is only stored. Unlike setAlpha, it is not pushed to an existing overlay; it
        // takes effect when setMap next builds one.
        mZIndex = zIndex;
    }

    @Override
    public int getZIndex() {
        return mZIndex;
    }

    @Override
    public Object getNative() {
        return mOverlay;
    }

    public void setAlpha(float a) {
        mAlpha = a;
        if(mOverlay != null) mOverlay.setAlpha(a);
    }

    public float getAlpha() {
        return mAlpha;
    }

    @Override
    public void setMap(GMap map) {
        mMap = map;
        if(map==null) {
            // Remove it
            if(mOverlay != null) {
                mOverlay.remove();
                mOverlay = null;
            }
        } else {
            // Nothing happens when the overlay already belongs to this map. A different map is
            // handled by a full remove and rebuild through the two recursive calls, so the new
            // overlay picks up the cached z-index and alpha.
            if(mOverlay==null || map != mOverlay.getMap()) {
                if(mOverlay!=null && map!=mOverlay.getMap()) {
                    // The map has changed, so lets remove and re-add to be sure everything is clean.
                    setMap(null);
                    setMap(map);
                } else {
                    mOverlay = map.getOverlayFactory().newVectorOverlay(this);
                    mOverlay.setMap(map);
                    mOverlay.setZIndex(mZIndex);
                    mOverlay.setAlpha(mAlpha);
                }
            }
        }
    }

    @Override
    public GMap getMap() {
        return mMap;
    }

    public String name() {
        return mName;
    }
}
