/*
 * Holds placement, size, rotation, anchor and attribute state for a map drawable. Its constructor
 * always throws UnsupportedOperationException, so no instance can be created. setMap can only
 * detach: it removes the drawable from the controller's markers and clears its id. Asked to move
 * to another map, it detaches and calls setMap again, which then records nothing because the
 * drawable is unattached. No native object is created anywhere in this class.
 */
package com.fenvelin.libs.maps.impl.mapbox.markers;

import android.graphics.Bitmap;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.markers.GAnchor;
import com.fenvelin.libs.maps.markers.GMapDrawable;
import com.fenvelin.libs.util.GLog;

import java.util.HashMap;

/**
 * TODO: Not yet implemented
 */
public class MapboxMapDrawable implements GMapDrawable {

    private GLatLng mPosition = new GLatLng(0, 0);
    private GMap mMap;
    private Object mNative;
    private float mRadius = 20.0f;
    private boolean mVisible = true;
    /**
     * The default anchor is (1, 1). setAnchor(x, y) writes into this object rather than replacing
     * it.
     */
    private GAnchor mAnchor = new GAnchor(1, 1);
    private int mZIndex = 200;
    private String mUniqueID;
    private float mOrientation = 0.0f;
    private float mWidth = 20.0f;
    private float mHeight = 20.0f;
    private HashMap<String, Object> mAttributes = new HashMap<>();
    private BBOX mBounds = null;
    private Object mParent = null;

    public MapboxMapDrawable() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void setUniqueID(String uniqueID) {
        mUniqueID = uniqueID;
    }

    public String getUniqueID() {
        return mUniqueID;
    }

    /**
     * Setting a centre and a size in metres clears any bounding box set through setPosition(BBOX).
     * Setting a box leaves the centre and size unchanged.
     */
    public void setPosition(GLatLng newPosition, float widthInMeters, float heightInMeters) {
        mBounds = null;
        mPosition = newPosition;
        mWidth = widthInMeters;
        mHeight = heightInMeters;
    }

    public void setPosition(BBOX bounds) {
        mBounds = bounds;
    }

    public GLatLng getPosition() {
        return mPosition;
    }

    public Object getNative() {
        return mNative;
    }

    public void remove() {
        setMap((GMap)null);
    }

    /**
     * On detach, the id resets to "". While unattached, a non-null map changes nothing.
     */
    public void setMap(GMap map) {
        if (map == null) {
            if (mMap != null) {
                ((MapboxControllerImpl)mMap).getMarkers().remove(this);
                mMap = null;
                mUniqueID = "";
            }
        } else {
            if (mMap != null && mMap != map) {
                setMap((GMap)null);
                setMap(map);
            }
        }
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setZIndex(int zIndex) {
        mZIndex = zIndex;
    }

    public int getZIndex() {
        return mZIndex;
    }

    /**
     * Always false, so the drawable never counts as in range for a click.
     */
    public boolean isInRangeForClickEvent() {
        return false;
    }

    public GMap getMap() {
        return mMap;
    }

    public void setAttribute(String key, Object attr) {
        mAttributes.put(key, attr);
    }

    public Object getAttribute(String key) {
        return mAttributes.get(key);
    }

    public Object getParent() {
        return mParent;
    }

    public void setParent(Object parent) {
        mParent = parent;
    }

    public void setImage(Bitmap image) {

    }

    public void setRotation(float rotation) {
        mOrientation = rotation;
    }

    public float getRotation() {
        return mOrientation;
    }

    public void resize() {

    }

    /**
     * The new anchor is stored even when a native object exists; in that case a warning is also
     * logged.
     */
    public void setAnchor(GAnchor anchor) {
        mAnchor = anchor;
        if (mNative != null) GLog.w("lib-fenvelin-carto-google", "Unable to set anchor when marker is created.");
    };

    /**
     * Changes the current anchor object in place, so a GAnchor passed earlier to
     * setAnchor(GAnchor) sees the new values too.
     */
    public void setAnchor(double x, double y) {
        mAnchor.x = x;
        mAnchor.y = y;
        setAnchor(mAnchor);
    };

    public GAnchor getAnchor() {
        return mAnchor;
    };

    /**
     * Always returns null, because setImage stores nothing.
     */
    public Bitmap getImage() {
        return null;
    }
}
