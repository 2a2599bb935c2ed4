/*
 * Draws a polyline on a MapLibre map as two line annotations from the controller's line manager: a
 * wider outline, created first, and the main stroke, created after it. Both follow the same point
 * list. Points, colours, widths, visibility and dashing are kept in fields. Each setter updates
 * the annotations when they exist and asks the manager to redraw, and setMap rebuilds everything
 * from the fields. Drawn widths are scaled from the stored widths by getTrueStrokeWidth and
 * getTrueOutlineWidth, and hiding sets both to 0. An optional representative marker joins the
 * line's map when set and follows its visibility.
 */
package com.fenvelin.libs.maps.impl.mapbox.markers;

import android.graphics.Color;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.impl.mapbox.util.MapboxConverter;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerType;
import com.fenvelin.libs.util.android.ColorUtils;

import java.util.HashMap;
import java.util.Vector;

import org.maplibre.android.plugins.annotation.Line;
import org.maplibre.android.plugins.annotation.LineManager;
import org.maplibre.android.plugins.annotation.LineOptions;

public class MapboxLine implements GLine {

    private GMarker mRepresentativeMarker;
    private GMap mMap;
    /**
     * Holds "L" plus the stroke annotation's id while the line is attached with at least one
     * point, and "" otherwise.
     */
    private String mUniqueID ="";
    private Line mNative = null;
    private Line mOutlineNative = null;
    private float mStrokeWidth = 2.0f;
    private float mOutlineWidth = 2.0f;
    private int mStrokeColor = 0xff000000;
    private int mOutlineColor = 0xff000000;
    private Vector<GLatLng> mPoints = new Vector<>();
    private boolean mVisible = true;
    private int mZIndex = 200;
    private HashMap<String, Object> mAttributes = new HashMap<>();
    private Object mParent = null;
    private boolean mClickable = true;
    private boolean mDashed = false;
    private GMarkerType mType = GMarkerType.FLOATING;

    public MapboxLine() {

    }

    public String getUniqueID() { return mUniqueID; };

    public Object getNative() {
        return mNative;
    }

    public Object getOutlineNative() {
        return mOutlineNative;
    }

    public void remove() {
        setMap(null);
    }

    /**
     * Detaching removes the line from the markers and clears the id. Attaching to a different map
     * detaches first and then re-attaches; attaching to the current map does nothing. With an
     * empty point list no annotations are created, but the line still records the map and joins
     * its marker list.
     */
    public void setMap(GMap map) {
        if (map == null) {
            if (mMap != null) {
                MapboxControllerImpl controller = (MapboxControllerImpl)mMap;
                controller.getMarkers().remove(this);
                mMap = null;
                LineManager lineManager = controller.getLineManager();
                if (lineManager != null && mNative != null && mOutlineNative != null) {
                    lineManager.delete(mNative);
                    lineManager.delete(mOutlineNative);
                };
                mUniqueID = "";
                mNative = null;
                mOutlineNative = null;
            }
        } else {
            if (mMap != null && mMap != map) {
                setMap(null);
                setMap(map);
            } else if (mMap == null) {
                MapboxControllerImpl controller = (MapboxControllerImpl)map;
                LineManager lineManager = controller.getLineManager();
                if (mPoints.size() > 0 && lineManager != null) {
                    // The outline's opacity comes from its colour's alpha, and its width covers
                    // the stroke plus the outline. While hidden, its width is 0.
                    mOutlineNative = lineManager.create(new LineOptions()
                            .withLatLngs(MapboxConverter.LatLngsFromGLatLngs(mPoints))
                            .withDraggable(false)
                            .withLineColor(ColorUtils.toHex(mOutlineColor))
                            .withLineJoin("round")
                            .withLineOpacity((float) Color.alpha(getOutlineColor()) / 255.0f)
                            .withLineWidth(mVisible ? getTrueOutlineWidth() : 0));
                    mNative = lineManager.create(new LineOptions()
                            .withLatLngs(MapboxConverter.LatLngsFromGLatLngs(mPoints))
                            .withDraggable(false)
                            .withLineColor(ColorUtils.toHex(mStrokeColor))
                            .withLineJoin("round")
                            .withLineWidth(mVisible ? getTrueStrokeWidth() : 0));
                    // A dashed line draws the stroke at half opacity and hides the outline by
                    // setting its opacity to 0.
                    if (mDashed) {
                        mNative.setLineOpacity(0.5f);
                        mOutlineNative.setLineOpacity(0f);
                    }
                    // An annotation id of 7 gives "L7".
                    mUniqueID = "L" + Long.valueOf(mNative.getId()).toString();
                }
                mMap = map;
                controller.getMarkers().add(this);
                controller.refresh();
            }
        }
    };

    public void renewNative() {
        GMap map = getMap();
        setMap(null);
        setMap(map);
    }

    private void forceUpdate() {
        if (mMap != null) {
            MapboxControllerImpl controller = (MapboxControllerImpl) mMap;
            if (controller.getFillManager() != null) {
                controller.getLineManager().update(mNative);
                controller.getLineManager().update(mOutlineNative);
            }
        }
    };

    /**
     * Passing null removes the previous marker from its map. A non-null marker is attached to this
     * line's map only if it has no map yet. When one marker replaces another, the previous marker
     * is left where it was.
     */
    public void setMarker(GMarker marker) {
        GMarker previousMarker = mRepresentativeMarker;
        mRepresentativeMarker = marker;
        if (marker == null) {
            if (previousMarker != null) previousMarker.remove();
        } else {
            if (mRepresentativeMarker.getMap() == null) mRepresentativeMarker.setMap(mMap);
        }
    };

    /**
     * Copies the path's coordinates into a new vector, so later changes to the path's list do not
     * reach the line. Both annotations then take the new points.
     */
    public void setPath(GLatLngPath path) {
        mPoints = new Vector<>(path.getCoordinates().size());
        for (int i=0, len=path.getCoordinates().size(); i<len; i++) {
            mPoints.add(path.getCoordinates().get(i));
        }
        if (mNative != null) {
            mNative.setLatLngs(MapboxConverter.LatLngsFromGLatLngs(mPoints));
        }
        if (mOutlineNative != null) {
            mOutlineNative.setLatLngs(MapboxConverter.LatLngsFromGLatLngs(mPoints));
        }
        if (mNative != null && mOutlineNative != null) {
            forceUpdate();
        }

    };

    /**
     * Switches opacities on the existing annotations. While detached, only the flag is stored, and
     * setMap applies it at the next attach.
     */
    public void setDashed(boolean dashed) {
        mDashed = dashed;
        if (mNative != null) {
            if (dashed) {
                mNative.setLineOpacity(0.5f);
                mOutlineNative.setLineOpacity(0f);
            } else {
                mNative.setLineOpacity((float) Color.alpha(getOutlineColor()) / 255.0f);
                mOutlineNative.setLineOpacity(1f);
            }
            forceUpdate();
        }
    }

    public boolean isDashed() {
        return mDashed;
    }

    /**
     * The outline is resized as well, because its drawn width includes the stroke width.
     */
    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
        if (mNative != null) {
            mNative.setLineWidth(mVisible ? getTrueStrokeWidth() : 0);
            if (mOutlineNative != null) {
                mOutlineNative.setLineWidth(mVisible ? getTrueOutlineWidth() : 0);
            }
            forceUpdate();
        }
    };

    /**
     * Drawn width is a third of the stored width: 2.0 gives 0.66.
     */
    private float getTrueStrokeWidth() {
        return getStrokeWidth() * 0.33f;
    }

    /**
     * Stroke 2 and outline 2 give (2 + 2) × 0.33 = 1.32 against a 0.66 stroke. Both lines are
     * centred on the same path, so the outline shows 0.33 beyond each side of the stroke.
     */
    private float getTrueOutlineWidth() {
        return (getOutlineWidth() + getStrokeWidth()) * 0.33f;
    }

    public void setOutlineWidth(float width) {
        mOutlineWidth = width;
        if (mOutlineNative != null) {
            mOutlineNative.setLineWidth(mVisible ? getTrueOutlineWidth() : 0);
            forceUpdate();
        }
    };

    /**
     * The colour is passed to the annotation as a hex string from ColorUtils.toHex.
     */
    public void setStrokeColor(int color) {
        mStrokeColor = color;
        if (mNative != null) {
            mNative.setLineColor(ColorUtils.toHex(color));
            forceUpdate();
        }
    };

    /**
     * Opacity follows the outline colour's alpha: 0x40000000 gives 64 / 255 ≈ 0.25.
     */
    public void setOutlineColor(int color) {
        mOutlineColor = color;
        if (mOutlineNative != null) {
            mOutlineNative.setLineColor(color);
            mOutlineNative.setLineOpacity((float) Color.alpha(mOutlineColor) / 255.0f);
            forceUpdate();
        }
    };

    /**
     * The representative marker is shown or hidden along with the line. Hiding sets the drawn
     * widths to 0 but keeps the annotations, so showing again restores the scaled widths.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (mRepresentativeMarker != null) {
            mRepresentativeMarker.setVisible(visible);
        }
        if (mNative != null) {
            mNative.setLineWidth(mVisible ? getTrueStrokeWidth() : 0);
            forceUpdate();
        }
        if (mOutlineNative != null) {
            mOutlineNative.setLineWidth(mVisible ? getTrueOutlineWidth() : 0);
            forceUpdate();
        }
    };

    public boolean isVisible() {
        return mVisible;
    }

    public void setZIndex(int index) {
        mZIndex = index;
    };

    public int getZIndex() {
        return mZIndex;
    };

    public GMap getMap() {
        return mMap;
    };

    public GMarker getMarker() {
        return mRepresentativeMarker;
    };

    public GLatLngPath getPath() {
        return new GLatLngPath(mPoints);
    };

    public GLatLng[] getCoordinatesArray() {
        GLatLng[] result = new GLatLng[mPoints.size()];
        return mPoints.toArray(result);
    };

    /**
     * Returns the live vector. Changes made through it alter the points that the next setMap or
     * renewNative draws, but do not redraw the current annotations.
     */
    @Deprecated
    public Vector<GLatLng> getCoordinates() {
        return mPoints;
    };

    public float getStrokeWidth() {
        return mStrokeWidth;
    };

    public float getOutlineWidth() {
        return mOutlineWidth;
    };

    public int getStrokeColor() {
        return mStrokeColor;
    };

    public int getOutlineColor() {
        return mOutlineColor;
    };

    /**
     * The flag is only stored; isClickable is the only reader in this class.
     */
    public void setClickable(boolean clickable) {
        mClickable = clickable;
    };

    public boolean isClickable() {
        return mClickable;
    };

    /**
     * Caller-owned key/value data that drawing never reads. A repeated key replaces the earlier
     * value.
     */
    public void setAttribute(String key, Object attr) {
        mAttributes.put(key, attr);
    };

    public Object getAttribute(String key) {
        return mAttributes.get(key);
    };

    public Object getParent() {
        return mParent;
    };

    public void setParent(Object parent) {
        mParent = parent;
    };

    @Override
    public int hashCode() {
        // The hash is the identity hash, which matches the identity-based equals and stays
        // stable while the line is in a collection.
        return System.identityHashCode(this);
    }

}
