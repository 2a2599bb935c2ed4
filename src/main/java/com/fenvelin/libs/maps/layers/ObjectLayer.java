/*
 * A layer of vector objects, such as markers, that is drawn through a native overlay obtained from
 * the map's OverlayFactory. The overlay exists only while the layer is attached. Z-index and alpha
 * are stored here and forwarded to it whenever it exists. Objects added while attached are put on
 * the overlay's map at once. Detaching clears every object and discards the overlay.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GLog;

import java.util.Vector;

public class ObjectLayer implements IdentifiableOverlay {

    protected String mName;

    private GVectorOverlay mOverlay;
    /**
     * Default z-index for object layers. RasterLayer defaults to 50.
     */
    private int mZIndex = 500;

    protected float alpha = 1f;

    /**
     * A Vector, so single add and remove calls are synchronized. Iterating over it still needs
     * outside locking.
     */
    Vector<GVectorObject> mMarkers = new Vector<>();

    // IdentifiableOverlay Methods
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
        mZIndex = zIndex;
        if (mOverlay != null) {
            mOverlay.setZIndex(zIndex);
        }
    }

    @Override
    public int getZIndex() {
        return mZIndex;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        if(mOverlay != null) {
            mOverlay.setAlpha(alpha);
        }
    }

    public float getAlpha() {
        return this.alpha;
    }

    @Override
    public Object getNative() {
        return mOverlay;
    }

    // Vector methods
    /**
     * USE WITH CAUTION
     * @deprecated Use getMarkersArray() instead except if you know what you are doing
     * @return the vectorobjects of the layer
     */
    @Deprecated
    public final Vector<GVectorObject> getMarkers() {
        return mMarkers;
    }

    /**
     * Removes the current objects from the map, then adopts the caller's Vector itself, so later
     * changes the caller makes to that Vector show up in this layer.
     */
    public final void setMarkers(Vector<GVectorObject> gMarkers) {
        clearMarkers();
        mMarkers = gMarkers;
    }

    /**
     * toArray throws ArrayStoreException if any element is not a GMarker.
     */
    public final GMarker[] getMarkersArray() {
        GMarker[] ret = new GMarker[mMarkers.size()];
        return mMarkers.toArray(ret);
    }

    /**
     * The object gets a map only if the overlay exists and is attached. An object added while the
     * layer is detached has its parent set but no map.
     */
    public final void addMarker(GVectorObject marker) {
        mMarkers.add(marker);
        marker.setParent(this);
        if (mOverlay != null) {
            if (mOverlay.getMap() != null) {
                marker.setMap(mOverlay.getMap());
            }
        }
    }

    /**
     * Detaches fully: the object leaves the list, loses its parent and is removed from the map.
     */
    public final void removeMarker(GVectorObject marker) {
        mMarkers.remove(marker);
        marker.setParent(null);
        marker.remove();
        GLog.d("MARKER", "remove MARKER to LOCATION LAYER");
    }

    /**
     * Unlike the one-argument form, this keeps the object's parent and removes it from the map
     * only when asked.
     */
    public final void removeMarker(GVectorObject marker, boolean removeOverlay) {
        mMarkers.remove(marker);
        if (removeOverlay) {
            marker.remove();
        }
    }

    /**
     * Always removes index 0, and relies on each removeMarker call shrinking the list so that the
     * loop ends.
     */
    public final void clearMarkers() {
        while (mMarkers.size() > 0) {
            removeMarker(mMarkers.get(0));
        }
    }

    /**
     * Null detaches the layer and empties the marker list, so objects do not survive a detach.
     * Attaching to a different map detaches first and then calls itself again. Passing the map the
     * layer is already on does nothing.
     */
    @Override
    public void setMap(GMap map) {
        if (map == null) {
            if (mOverlay != null) {
                clearMarkers();
                mOverlay.remove();
                mOverlay = null;
            }
        } else if (mOverlay == null || map != mOverlay.getMap()) {
            if (mOverlay != null && map != mOverlay.getMap()) {
                this.setMap(null);
                this.setMap(map);
            } else {
                // The map's factory decides the concrete overlay type for this layer.
                mOverlay = map.getOverlayFactory().newObjectOverlay(this);
                mOverlay.setMap(map);
            }
        }
    }

    @Override
    public final GMap getMap() {
        if (mOverlay == null) {
            return null;
        } else {
            return mOverlay.getMap();
        }
    }

    public void remove() {
        setMap(null);
    }

}
