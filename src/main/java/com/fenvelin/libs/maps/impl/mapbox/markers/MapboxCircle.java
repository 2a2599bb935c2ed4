/*
 * Draws a geographic circle on a MapLibre map as two annotations: a fill polygon and an outline
 * line. Both come from one polygon that Turf builds from the centre and a radius in metres. setMap
 * creates the annotations through the controller's fill and line managers and adds the circle to
 * the controller's marker list; detaching deletes them and removes it again. Each style or
 * geometry setter stores its value in a field, then, if the annotations exist, applies it to them
 * and asks the managers to update. Because the fields hold the current look, renewNative or a
 * later setMap rebuilds matching annotations.
 */
package com.fenvelin.libs.maps.impl.mapbox.markers;

import android.graphics.Color;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.markers.GCircle;
import com.fenvelin.libs.util.android.ColorUtils;
import org.maplibre.turf.TurfTransformation;

import java.util.HashMap;

import org.maplibre.android.plugins.annotation.Fill;
import org.maplibre.android.plugins.annotation.FillManager;
import org.maplibre.android.plugins.annotation.FillOptions;
import org.maplibre.android.plugins.annotation.Line;
import org.maplibre.android.plugins.annotation.LineManager;
import org.maplibre.android.plugins.annotation.LineOptions;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public class MapboxCircle implements GCircle {

    private GLatLng mPosition = new GLatLng(0, 0);
    private GMap mMap;
    private Fill mNative;
    private Line mNativeStroke;
    private float mRadius = 20.0f;
    private float mStrokeWidth = 2.0f;
    private int mStrokeColor = 0xff000000;
    /**
     * The default colour has alpha 0, so a new circle shows no fill until a colour with some alpha
     * is set.
     */
    private int mFillColor = 0x00000000;
    private boolean mVisible = true;
    private int mZIndex = 200;
    /**
     * Holds the fill annotation's id as a decimal string while attached. It is "" after detaching
     * and null before the first attach.
     */
    private String mUniqueID;
    private HashMap<String, Object> mAttributes = new HashMap<>();
    private Object mParent = null;

    private void setUniqueID(String uniqueID) {
        mUniqueID = uniqueID;
    }

    public String getUniqueID() {
        return mUniqueID;
    }

    /**
     * A new centre moves every vertex, so the whole polygon is rebuilt: the fill takes the polygon
     * and the stroke takes its outer ring. The managers are asked to redraw only when both
     * annotations exist.
     */
    @Override
    public void setPosition(GLatLng newPosition) {
        mPosition = newPosition;
        Polygon polygon = TurfTransformation.circle(Point.fromLngLat(mPosition.getLongitude(), mPosition.getLatitude()), mRadius, "meters");
        if (mNative != null) {
         mNative.setGeometry(polygon);
        }
        if (mNativeStroke != null) {
            mNativeStroke.setGeometry(polygon.outer());
        }
        if (mNative != null && mNativeStroke != null) {
            forceUpdate();
        }
    }

    public GLatLng getPosition() {
        return mPosition;
    }

    @Override
    public Object getNative() {
        return mNative;
    }

    @Override
    public void remove() {
        setMap((GMap)null);
    }

    /**
     * Detaching takes the circle out of the controller's markers before deleting its annotations.
     * Attaching casts the map to MapboxControllerImpl, so any other GMap type throws
     * ClassCastException. Attaching again to the map it is already on still detaches and rebuilds.
     */
    @Override
    public void setMap(GMap map) {
        if (map == null) {
            if (mMap != null) {
                MapboxControllerImpl controller = (MapboxControllerImpl)mMap;
                controller.getMarkers().remove(this);
                mMap = null;
                LineManager lineManager = controller.getLineManager();
                FillManager fillManager = controller.getFillManager();
                if (fillManager != null && mNative != null) {
                    fillManager.delete(mNative);
                }
                if (lineManager != null && mNativeStroke != null) {
                    lineManager.delete(mNativeStroke);
                }
                mNative = null;
                mNativeStroke = null;
                mUniqueID = "";
            }
        } else {
            // Attaching while already on a map first detaches fully from it, then recurses to
            // attach, so the old annotations are deleted before new ones are created.
            if (mMap != null) {
                setMap((GMap)null);
                setMap(map);
            } else {
                MapboxControllerImpl controller = (MapboxControllerImpl)map;
                Polygon polygon = TurfTransformation.circle(Point.fromLngLat(mPosition.getLongitude(), mPosition.getLatitude()), mRadius, "meters");
                LineManager lineManager = controller.getLineManager();
                FillManager fillManager = controller.getFillManager();
                if (fillManager != null) {
                    // The fill is created fully opaque, and its opacity is then set from the
                    // colour's alpha. For example, 0x80FF0000 has alpha 128, giving 128 / 255 ≈
                    // 0.50.
                    mNative = fillManager.create(
                            new FillOptions()
                                    .withGeometry(polygon)
                                    .withFillColor(ColorUtils.toHex(mFillColor))
                                    .withFillOpacity(1f)
                    );
                    mNative.setFillOpacity(Color.alpha(mFillColor) / 255.0f);
                    // A fill annotation id of 42 becomes "42".
                    mUniqueID = Long.valueOf(mNative.getId()).toString();
                }
                if (lineManager != null) {
                    mNativeStroke = lineManager.create(
                       new LineOptions()
                               .withGeometry(polygon.outer())
                               .withLineColor(ColorUtils.toHex(mStrokeColor))
                               .withLineWidth(mStrokeWidth)
                    );
                }
                // mMap is set only after the annotations exist, and refresh runs only once the
                // circle is in the marker list.
                mMap = map;
                controller.getMarkers().add(this);
                controller.refresh();

            }
        }
    }

    /**
     * Rebuilds both annotations on the current map from the stored fields. With no map, both
     * setMap calls do nothing.
     */
    public void renewNative() {
        GMap map = getMap();
        setMap(null);
        setMap(map);
    }

    /**
     * Pushes changed annotation properties to the managers. It does nothing while detached.
     */
    private void forceUpdate() {
        if (mMap != null) {
            MapboxControllerImpl controller = (MapboxControllerImpl) mMap;
            if (controller.getFillManager() != null) {
                controller.getFillManager().update(mNative);
            }
            if (controller.getLineManager() != null) {
                controller.getLineManager().update(mNativeStroke);
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (mNative != null) {
            // Hiding sets the stroke width and the fill opacity to 0. Showing reapplies them from
            // the stroke width and the fill colour.
            mNativeStroke.setLineWidth(visible ? mStrokeWidth : 0);
            mNative.setFillOpacity(visible ? Color.alpha(mFillColor) / 255.0f : 0f);
            forceUpdate();
        }
    }

    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void setZIndex(int zIndex) {
        mZIndex = zIndex;
    }

    @Override
    public int getZIndex() {
        return mZIndex;
    }

    @Override
    public GMap getMap() {
        return mMap;
    }

    /**
     * Rebuilds the polygon just as setPosition does. For example, a radius of 50 redraws the ring
     * 50 metres from the centre.
     */
    @Override
    public void setRadius(float radius) {
        mRadius = radius;
        Polygon polygon = TurfTransformation.circle(Point.fromLngLat(mPosition.getLongitude(), mPosition.getLatitude()), mRadius, "meters");
        if (mNative != null) {
            mNative.setGeometry(polygon);
        }
        if (mNativeStroke != null) {
            mNativeStroke.setGeometry(polygon.outer());
        }
        if (mNative != null && mNativeStroke != null) {
            forceUpdate();
        }
    }

    @Override
    public float getRadius() {
        return mRadius;
    }

    /**
     * Affects only the outline. While detached, the width is only stored and is used at the next
     * attach.
     */
    @Override
    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
        if (mNativeStroke != null) {
            mNativeStroke.setLineWidth(width);
            forceUpdate();
        }
    }

    @Override
    public void setStrokeColor(int color) {
        mStrokeColor = color;
        if (mNativeStroke != null) {
            mNativeStroke.setLineColor(color);
            forceUpdate();
        }
    }

    /**
     * The colour's alpha drives the fill opacity, so a colour with alpha 0 hides the fill while
     * keeping its RGB.
     */
    @Override
    public void setFillColor(int color) {
        mFillColor = color;
        if (mNative != null) {
            mNative.setFillColor(color);
            mNative.setFillOpacity(Color.alpha(mFillColor) / 255.0f);
            forceUpdate();
        }
    }

    /**
     * Caller-owned key/value data that drawing never reads. A repeated key replaces the earlier
     * value.
     */
    @Override
    public void setAttribute(String key, Object attr) {
        mAttributes.put(key, attr);
    }

    @Override
    public Object getAttribute(String key) {
        return mAttributes.get(key);
    }

    @Override
    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    @Override
    public int getStrokeColor() {
        return mStrokeColor;
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    @Override
    public Object getParent() {
        return mParent;
    }

    /**
     * Stored only so that getParent can return it.
     */
    public void setParent(Object parent) {
        mParent = parent;
    }
}
