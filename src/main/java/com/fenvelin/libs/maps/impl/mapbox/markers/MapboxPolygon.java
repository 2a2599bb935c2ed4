/*
 * Keeps the outer path, holes, colors and visibility in fields and mirrors them onto a Fill from
 * the controller's FillManager and a Line from its LineManager. setMap draws both once the path
 * has three points, lists the polygon in the controller and carries the components along;
 * detaching deletes both and detaches the components. Geometry setters end in updateGeometry. It
 * pushes new rings to existing annotations, or rebuilds through renewNative for an attached
 * polygon that has none yet. Each color is split into a hex string and an opacity taken from its
 * alpha byte.
 */
package com.fenvelin.libs.maps.impl.mapbox.markers;

import android.graphics.Color;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.impl.mapbox.util.MapboxConverter;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GPolygon;
import com.fenvelin.libs.util.android.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.plugins.annotation.Fill;
import org.maplibre.android.plugins.annotation.FillManager;
import org.maplibre.android.plugins.annotation.FillOptions;
import org.maplibre.android.plugins.annotation.Line;
import org.maplibre.android.plugins.annotation.LineManager;
import org.maplibre.android.plugins.annotation.LineOptions;

/**
 * A polygon is drawn as two annotations, like a circle: a fill for the body (outer ring and holes)
 * and a line along the outer ring for the stroke. Its components are further polygons that
 * follow it onto and off the map and have it as parent.
 */
public class MapboxPolygon implements GPolygon {

    /**
     * setMarker attaches it to this polygon's map, and setVisible passes visibility to it; setMap
     * does not move it.
     */
    private GMarker mRepresentativeMarker;
    private GMap mMap;
    private String mUniqueID = "";
    /**
     * Null until setMap finds a FillManager and at least three points; mNativeStroke follows the
     * same rule with the LineManager.
     */
    private Fill mNative = null;
    private Line mNativeStroke = null;
    /**
     * The outer ring as given, possibly unclosed. getClosedOuterRing closes a copy, so drawing
     * never changes this vector.
     */
    private Vector<GLatLng> mPoints = new Vector<>();
    private List<Hole> mHoles = new ArrayList<>();
    /**
     * Each component gets this polygon as its parent in addComponent and follows setMap and
     * setVisible.
     */
    private List<GPolygon> mComponents = new ArrayList<>();
    private float mStrokeWidth = 2.0f;
    /**
     * The defaults are an opaque black stroke and a fully transparent fill, so a new polygon shows
     * only its outline.
     */
    private int mStrokeColor = 0xff000000;
    private int mFillColor = 0x00000000;
    private boolean mVisible = true;
    private boolean mClickable = true;
    /**
     * Stored only; no annotation receives it.
     */
    private int mZIndex = 200;
    private HashMap<String, Object> mAttributes = new HashMap<>();
    private Object mParent = null;

    public MapboxPolygon() {

    }

    @Override
    public String getUniqueID() {
        return mUniqueID;
    }

    @Override
    public Object getNative() {
        return mNative;
    }

    @Override
    public void remove() {
        setMap(null);
    }

    @Override
    public void setMap(GMap map) {
        if (map == null) {
            if (mMap != null) {
                MapboxControllerImpl controller = (MapboxControllerImpl) mMap;
                // Unlike MapboxMarker, the managers are read from the controller now rather than
                // stored, so the annotations are deleted through the controller's current
                // managers.
                controller.getMarkers().remove(this);
                mMap = null;
                FillManager fillManager = controller.getFillManager();
                LineManager lineManager = controller.getLineManager();
                if (fillManager != null && mNative != null) {
                    fillManager.delete(mNative);
                }
                if (lineManager != null && mNativeStroke != null) {
                    lineManager.delete(mNativeStroke);
                }
                mNative = null;
                mNativeStroke = null;
                mUniqueID = "";
                // Components are detached along with the parent. They stay in mComponents and
                // reattach on the next setMap.
                for (GPolygon component : mComponents) {
                    component.setMap(null);
                }
            }
        } else {
            // Moving to another map detaches first; the recursive call then finds mMap null and
            // attaches.
            if (mMap != null && mMap != map) {
                setMap(null);
                setMap(map);
            } else {
                MapboxControllerImpl controller = (MapboxControllerImpl) map;
                FillManager fillManager = controller.getFillManager();
                LineManager lineManager = controller.getLineManager();
                // A polygon needs at least three points to be drawn; it is still registered.
                if (mPoints.size() > 2) {
                    if (fillManager != null) {
                        // The fill opacity comes from the alpha byte, so alpha 0x80 gives 128/255,
                        // about 0.502, or 0 while the polygon is hidden.
                        mNative = fillManager.create(new FillOptions()
                                .withLatLngs(getRings())
                                .withFillColor(ColorUtils.toHex(mFillColor))
                                .withFillOpacity(mVisible ? Color.alpha(mFillColor) / 255.0f : 0f)
                                .withDraggable(false));
                        // The "P" prefix sets polygon IDs apart from line and circle IDs.
                        mUniqueID = "P" + Long.valueOf(mNative.getId()).toString();
                    }
                    // The stroke is made even when there is no FillManager. A hidden polygon gets
                    // width 0 but keeps its stroke opacity.
                    if (lineManager != null) {
                        mNativeStroke = lineManager.create(new LineOptions()
                                .withLatLngs(getClosedOuterRing())
                                .withLineColor(ColorUtils.toHex(mStrokeColor))
                                .withLineOpacity(Color.alpha(mStrokeColor) / 255.0f)
                                .withLineJoin("round")
                                .withLineWidth(mVisible ? mStrokeWidth : 0)
                                .withDraggable(false));
                    }
                }
                // The map is recorded even when nothing was drawn, so updateGeometry and
                // renewNative can build the annotations later.
                mMap = map;
                if (!controller.getMarkers().contains(this)) controller.getMarkers().add(this);
                for (GPolygon component : mComponents) {
                    // A component already on this map is skipped, so it does not build its
                    // annotations a second time.
                    if (component.getMap() != map) component.setMap(map);
                }
                controller.refresh();
            }
        }
    }

    /**
     * Rebuilds both annotations from the stored fields on the same map; the managers holding the
     * old ones were replaced. A detached polygon stays detached.
     */
    public void renewNative() {
        GMap map = getMap();
        if (map == null) return;
        mNative = null;
        mNativeStroke = null;
        mUniqueID = "";
        // With both fields cleared, setMap creates fresh annotations without deleting the previous
        // ones.
        setMap(map);
    }

    /**
     * The outer path comes first and each hole follows, with every ring closed.
     */
    private List<List<LatLng>> getRings() {
        List<List<LatLng>> rings = new ArrayList<>();
        rings.add(getClosedOuterRing());
        for (Hole hole : mHoles) {
            // Each hole's coordinates are converted into a new list before closing, so the Hole
            // itself is not extended.
            List<LatLng> ring = new ArrayList<>(MapboxConverter.LatLngsFromGLatLngs(hole.getPath().getCoordinates()));
            close(ring);
            rings.add(ring);
        }
        return rings;
    }

    private List<LatLng> getClosedOuterRing() {
        List<LatLng> ring = new ArrayList<>(MapboxConverter.LatLngsFromGLatLngs(mPoints));
        close(ring);
        return ring;
    }

    /**
     * Worked example: A, B, C becomes A, B, C, A; A, B, C, A is left as it is, and an empty list
     * stays empty.
     */
    private static void close(List<LatLng> ring) {
        if (ring.size() > 0 && !ring.get(0).equals(ring.get(ring.size() - 1))) {
            ring.add(ring.get(0));
        }
    }

    /**
     * Works through the controller's current managers and does nothing while the polygon is
     * detached.
     */
    private void forceUpdate() {
        if (mMap != null) {
            MapboxControllerImpl controller = (MapboxControllerImpl) mMap;
            if (controller.getFillManager() != null && mNative != null) {
                controller.getFillManager().update(mNative);
            }
            if (controller.getLineManager() != null && mNativeStroke != null) {
                controller.getLineManager().update(mNativeStroke);
            }
        }
    }

    private void updateGeometry() {
        // Existing annotations get the new rings. A detached polygon only keeps the change for the
        // next setMap.
        if (mNative != null) mNative.setLatLngs(getRings());
        if (mNativeStroke != null) mNativeStroke.setLatLngs(getClosedOuterRing());
        if (mNative != null || mNativeStroke != null) {
            forceUpdate();
        } else if (mMap != null) {
            // Annotations are only created from three points on; a path grown past that gets them.
            renewNative();
        }
    }

    @Override
    @Deprecated
    public Vector<GLatLng> getCoordinates() {
        // Returns the internal vector itself, so edits made through it reach the annotations only
        // at the next geometry update or rebuild.
        return mPoints;
    }

    @Override
    public GLatLng[] getCoordinatesArray() {
        // Fills a fresh array, so writing to the result does not change the polygon.
        GLatLng[] result = new GLatLng[mPoints.size()];
        return mPoints.toArray(result);
    }

    @Override
    public GLatLngPath getPath() {
        return new GLatLngPath(mPoints);
    }

    @Override
    public void setPath(GLatLngPath path) {
        // The coordinates are copied, so later changes to the path do not affect this polygon.
        mPoints = new Vector<>(path.getCoordinates());
        updateGeometry();
    }

    @Override
    public void setPath(GLatLngPath path, List<Hole> holes) {
        mPoints = new Vector<>(path.getCoordinates());
        // The hole list is copied, but the Hole objects are shared with the caller.
        mHoles = new ArrayList<>(holes);
        updateGeometry();
    }

    @Override
    public Hole[] getHoles() {
        Hole[] result = new Hole[mHoles.size()];
        return mHoles.toArray(result);
    }

    @Override
    public void addHole(Hole hole) {
        // Adding or removing a hole rebuilds every ring through updateGeometry.
        mHoles.add(hole);
        updateGeometry();
    }

    @Override
    public void removeHole(Hole hole) {
        mHoles.remove(hole);
        updateGeometry();
    }

    @Override
    public void addComponent(GPolygon polygon) {
        // The component is attached at once when this polygon is on a map, otherwise on the next
        // setMap.
        mComponents.add(polygon);
        polygon.setParent(this);
        if (mMap != null) polygon.setMap(mMap);
    }

    @Override
    public void removeComponent(GPolygon polygon) {
        mComponents.remove(polygon);
        // The component loses its parent and is removed from its map.
        polygon.setParent(null);
        polygon.remove();
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    @Override
    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        // While the polygon is hidden the fill keeps opacity 0; the new alpha shows after
        // setVisible(true).
        if (mNative != null) {
            mNative.setFillColor(ColorUtils.toHex(fillColor));
            mNative.setFillOpacity(mVisible ? Color.alpha(fillColor) / 255.0f : 0f);
            forceUpdate();
        }
    }

    @Override
    public int getStrokeColor() {
        return mStrokeColor;
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        // Stroke opacity is applied even while hidden, because hiding works through the line
        // width.
        if (mNativeStroke != null) {
            mNativeStroke.setLineColor(ColorUtils.toHex(strokeColor));
            mNativeStroke.setLineOpacity(Color.alpha(strokeColor) / 255.0f);
            forceUpdate();
        }
    }

    @Override
    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
        // While the polygon is hidden the width stays 0; the stored width returns after
        // setVisible(true).
        if (mNativeStroke != null) {
            mNativeStroke.setLineWidth(mVisible ? strokeWidth : 0);
            forceUpdate();
        }
    }

    @Override
    public boolean isClickable() {
        return mClickable;
    }

    @Override
    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    @Override
    public GMarker getMarker() {
        return mRepresentativeMarker;
    }

    @Override
    public void setMarker(GMarker marker) {
        GMarker previousMarker = mRepresentativeMarker;
        mRepresentativeMarker = marker;
        // Only null removes the previous marker from its map. A non-null marker is attached to
        // this polygon's map when it has none, and that map may itself be null.
        if (marker == null) {
            if (previousMarker != null) previousMarker.remove();
        } else {
            if (mRepresentativeMarker.getMap() == null) mRepresentativeMarker.setMap(mMap);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
        // Visibility goes to the representative marker first, then to the annotations, then to
        // each component.
        if (mRepresentativeMarker != null) {
            mRepresentativeMarker.setVisible(visible);
        }
        // Hiding makes the fill transparent and the stroke 0 wide; the annotations stay.
        if (mNative != null) {
            mNative.setFillOpacity(visible ? Color.alpha(mFillColor) / 255.0f : 0f);
        }
        if (mNativeStroke != null) {
            mNativeStroke.setLineWidth(visible ? mStrokeWidth : 0);
        }
        forceUpdate();
        for (GPolygon component : mComponents) {
            component.setVisible(visible);
        }
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void setZIndex(int zIndex) {
        // Stored only; the annotations are not reordered.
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

    @Override
    public void setAttribute(String key, Object attr) {
        // Stored only on this object and never sent to the annotations.
        mAttributes.put(key, attr);
    }

    @Override
    public Object getAttribute(String key) {
        return mAttributes.get(key);
    }

    @Override
    public Object getParent() {
        return mParent;
    }

    @Override
    public void setParent(Object parent) {
        mParent = parent;
    }
}
