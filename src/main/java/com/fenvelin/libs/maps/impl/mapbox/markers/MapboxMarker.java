/*
 * Wraps one MapLibre symbol annotation behind GMarker and keeps every property in fields, so the
 * symbol can be rebuilt at any time. setMap is the hub. Attaching picks the flat or floating
 * SymbolManager from MapboxControllerImpl, registers the icon in the style, creates the symbol and
 * lists the marker in the controller; detaching reverses each step. Every setter stores its value,
 * and only when a symbol exists does it push the value to the annotation and ask the owning
 * manager to update. renewNative drops the symbol references and runs setMap again on the same
 * map.
 */
package com.fenvelin.libs.maps.impl.mapbox.markers;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.impl.mapbox.components.InfoWindowManager;
import com.fenvelin.libs.maps.impl.mapbox.image.ImageEntry;
import com.fenvelin.libs.maps.impl.mapbox.util.MapboxConverter;
import com.fenvelin.libs.maps.markers.GAnchor;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerType;
import com.fenvelin.libs.util.android.DPI;

import java.util.HashMap;

import org.maplibre.android.maps.Style;
import org.maplibre.android.plugins.annotation.Symbol;
import org.maplibre.android.plugins.annotation.SymbolManager;
import org.maplibre.android.plugins.annotation.SymbolOptions;
import org.maplibre.android.style.layers.Property;

/**
 * A marker is drawn as one symbol annotation: on the controller's symbol manager for a FLOATING
 * marker, on its flat symbol manager for a FLAT one. Its icon is registered in the style under the
 * id of its ImageEntry; without an icon the default pin is used.
 * The symbol is anchored at its top left corner and shifted by the icon size times the anchor, so
 * that the anchor point of the icon lies on the position.
 */
public class MapboxMarker implements GMarker {

    /**
     * Always a MapboxControllerImpl when set, because setMap and the callout methods cast it.
     */
    private GMap mMap;
    /**
     * Null while the marker is detached, or while it is attached but the controller had no symbol
     * manager yet.
     */
    private Symbol mNative = null;
    /**
     * The manager that created mNative. Deletes and updates go to this manager, not to whichever
     * one the current type would pick.
     */
    private SymbolManager mManager = null;
    /**
     * Empty while no symbol exists; otherwise "M" or "MF" followed by the symbol id.
     */
    private String mUniqueID = "";
    /**
     * Kept while the marker is detached and used for the next symbol setMap creates.
     */
    private GLatLng mPosition = new GLatLng(0, 0);
    private Bitmap mIcon = null;
    /**
     * Kept in step with mIcon by setIcon; null means the default pin's image id is used.
     */
    private ImageEntry mImageEntry = null;
    private String mTitle = null;
    private String mDescription = null;
    /**
     * Fractions of the icon size by default: 0.5, 1.0 puts the bottom center of the icon on the
     * position. getTrueAnchor reads values above 1 as pixels.
     */
    private GAnchor mAnchor = new GAnchor(0.5, 1.0);
    private float mRotation = 0f;
    /**
     * Sent to the symbol only while the marker is visible; a hidden marker gets opacity 0 and
     * keeps this value for later.
     */
    private float mAlpha = 1f;
    private boolean mClickable = true;
    private boolean mAutoPan = true;
    private boolean mCalloutEnabled = true;
    private boolean mVisible = true;
    /**
     * Used as the symbol sort key after conversion to float.
     */
    private int mZIndex = 200;
    private GMarkerType mType = GMarkerType.FLOATING;
    /**
     * Stored only on this object and never sent to the symbol.
     */
    private HashMap<String, Object> mAttributes = new HashMap<>();
    private Object mParent = null;

    public MapboxMarker() {

    }

    @Override
    public String getUniqueID() {
        return mUniqueID;
    }

    @Override
    public Object getNative() {
        return mNative;
    }

    public ImageEntry getImageEntry() {
        return mImageEntry;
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
                // This must run before mMap is cleared, because hideCallout returns at once when
                // there is no map.
                hideCallout();
                controller.getMarkers().remove(this);
                mMap = null;
                // The symbol is deleted through the manager that made it; a marker that was
                // registered without a symbol skips this.
                if (mManager != null && mNative != null) {
                    mManager.delete(mNative);
                }
                mManager = null;
                mNative = null;
                mUniqueID = "";
            }
        } else {
            // Moving to another map detaches first, which clears the old list entry and the old
            // symbol. The recursive call then finds mMap null and takes the attach branch.
            if (mMap != null && mMap != map) {
                setMap(null);
                setMap(map);
            } else {
                MapboxControllerImpl controller = (MapboxControllerImpl) map;
                if (mMap == map && mNative != null && mManager != null) {
                    // Already drawn on this map: the old symbol is replaced.
                    mManager.delete(mNative);
                    mNative = null;
                }
                // The manager is chosen from the type each time the symbol is built, so a type
                // change takes effect on the next build.
                boolean flat = mType == GMarkerType.FLAT;
                SymbolManager manager = flat ? controller.getFlatSymbolManager() : controller.getSymbolManager();
                // Without a manager (style not loaded yet) the marker is only registered; the
                // controller builds its symbol through renewNative once the style is loaded.
                if (manager != null) {
                    // The image must be in the style before the symbol names it as its icon.
                    registerImage(controller);
                    mManager = manager;
                    // The icon anchor is always top left, and getIconOffset shifts the icon so its
                    // own anchor point lands on the position. Opacity is 0 while the marker is
                    // hidden.
                    mNative = manager.create(new SymbolOptions()
                            .withLatLng(MapboxConverter.LatLngFromGLatLng(mPosition))
                            .withIconImage(getImageId())
                            .withIconAnchor(Property.ICON_ANCHOR_TOP_LEFT)
                            .withIconOffset(getIconOffset())
                            .withIconRotate(mRotation)
                            .withIconOpacity(mVisible ? mAlpha : 0f)
                            .withSymbolSortKey((float) mZIndex)
                            .withDraggable(false));
                    // Ids of the two symbol managers may overlap, the prefix keeps them apart
                    // (see MapboxControllerImpl.findMarker).
                    mUniqueID = (flat ? "MF" : "M") + Long.valueOf(mNative.getId()).toString();
                }
                // The map is recorded even without a symbol, so renewNative can find it later.
                mMap = map;
                // The contains check keeps a single list entry when the same map is set again.
                if (!controller.getMarkers().contains(this)) controller.getMarkers().add(this);
                controller.refresh();
            }
        }
    }

    /**
     * Rebuilds the symbol from the stored fields on the same map. A detached marker stays
     * detached.
     */
    public void renewNative() {
        GMap map = getMap();
        if (map == null) return;
        // The managers holding the old symbol were replaced, so it is only dropped.
        mNative = null;
        mManager = null;
        mUniqueID = "";
        // With the fields cleared, setMap on the same map skips the delete and creates a fresh
        // symbol on the controller's current managers.
        setMap(map);
    }

    /**
     * Returns the same id that registerImage adds to the style, so the symbol always names an
     * image registered under that id.
     */
    private String getImageId() {
        if (mImageEntry != null) return mImageEntry.getUniqueID();
        return ImageEntry.DEFAULT_PIN.getUniqueID();
    }

    private void registerImage(MapboxControllerImpl controller) {
        // Without an entry nothing is added here, and the default pin's id is used as it is.
        if (mImageEntry == null) return;
        Style style = controller.getStyle();
        // An image is added once per id, and not at all while the controller has no style.
        if (style != null && style.getImage(mImageEntry.getUniqueID()) == null) {
            style.addImage(mImageEntry.getUniqueID(), mImageEntry.getBitmap());
        }
    }

    /**
     * Worked example: anchor 0.5, 1.0 gives an offset of minus half the converted width and minus
     * the full converted height, so the icon's bottom center sits on the position. With no icon at
     * all, the offset is zero.
     */
    private Float[] getIconOffset() {
        Bitmap icon = getDisplayedIcon();
        if (icon == null) return new Float[]{0f, 0f};
        GAnchor anchor = getTrueAnchor();
        float x = (float) (DPI.toDPI(icon.getWidth()) * anchor.x);
        float y = (float) (DPI.toDPI(icon.getHeight()) * anchor.y);
        return new Float[]{-x, -y};
    }

    /**
     * Returns the custom icon first, then the default pin's bitmap, and null when neither exists.
     */
    private Bitmap getDisplayedIcon() {
        if (mIcon != null) return mIcon;
        if (ImageEntry.DEFAULT_PIN != null) return ImageEntry.DEFAULT_PIN.getBitmap();
        return null;
    }

    /**
     * The anchor as a fraction of the icon size. Anchors given in pixels (a value above 1, e.g.
     * new GAnchor(15, 15)) are divided by the icon width and height.
     */
    public GAnchor getTrueAnchor() {
        // Worked example: anchor 15, 15 on a 30 by 60 icon gives 0.5, 0.25. A value of exactly 1
        // stays a fraction, and an icon of zero width or height keeps the raw value.
        double x = mAnchor.x;
        double y = mAnchor.y;
        Bitmap icon = getDisplayedIcon();
        if (icon != null) {
            if (x > 1 && icon.getWidth() > 0) x = x / icon.getWidth();
            if (y > 1 && icon.getHeight() > 0) y = y / icon.getHeight();
        }
        return new GAnchor(x, y);
    }

    /**
     * The annotation plugin applies changed Symbol properties only when its manager updates that
     * symbol.
     */
    private void forceUpdate() {
        if (mManager != null && mNative != null) {
            mManager.update(mNative);
        }
    }

    @Override
    public GLatLng getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(GLatLng position) {
        // Stored even when no symbol exists, so a detached marker keeps its new position for the
        // next setMap.
        mPosition = position;
        if (mNative != null) {
            mNative.setLatLng(MapboxConverter.LatLngFromGLatLng(position));
            forceUpdate();
        }
    }

    @Override
    public Bitmap getIcon() {
        return mIcon;
    }

    @Override
    public void setIcon(Bitmap bitmap) {
        // A new ImageEntry is made on every call, and null switches back to the default pin.
        mIcon = bitmap;
        mImageEntry = (bitmap == null) ? null : new ImageEntry(bitmap);
        // mMap is checked because registerImage needs the controller. The offset is recomputed
        // since it depends on the icon size.
        if (mNative != null && mMap != null) {
            registerImage((MapboxControllerImpl) mMap);
            mNative.setIconImage(getImageId());
            Float[] offset = getIconOffset();
            mNative.setIconOffset(new PointF(offset[0], offset[1]));
            forceUpdate();
        }
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public void setTitle(String title) {
        // Title and description are only stored; the symbol is not changed.
        mTitle = title;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public GAnchor getAnchor() {
        return mAnchor;
    }

    @Override
    public void setAnchor(double anchorX, double anchorY) {
        setAnchor(new GAnchor(anchorX, anchorY));
    }

    @Override
    public void setAnchor(GAnchor anchor) {
        // Only the offset changes; the symbol keeps its top-left icon anchor.
        mAnchor = anchor;
        if (mNative != null) {
            Float[] offset = getIconOffset();
            mNative.setIconOffset(new PointF(offset[0], offset[1]));
            forceUpdate();
        }
    }

    @Override
    public float getRotation() {
        return mRotation;
    }

    @Override
    public void setRotation(float angle) {
        // MapLibre reads icon rotation in degrees.
        mRotation = angle;
        if (mNative != null) {
            mNative.setIconRotate(angle);
            forceUpdate();
        }
    }

    @Override
    public float getAlpha() {
        return mAlpha;
    }

    @Override
    public void setAlpha(float alpha) {
        // While the marker is hidden the symbol keeps opacity 0; the new alpha shows after
        // setVisible(true).
        mAlpha = alpha;
        if (mNative != null) {
            mNative.setIconOpacity(mVisible ? alpha : 0f);
            forceUpdate();
        }
    }

    @Override
    public boolean isClickable() {
        return mClickable;
    }

    @Override
    public void setClickable(boolean clickable) {
        // The clickable, auto-pan and callout flags are only stored here and never sent to the
        // symbol.
        mClickable = clickable;
    }

    @Override
    public boolean isAutoPan() {
        return mAutoPan;
    }

    @Override
    public void setAutoPan(boolean panBool) {
        mAutoPan = panBool;
    }

    @Override
    public boolean isCalloutEnabled() {
        return mCalloutEnabled;
    }

    @Override
    public void setCalloutEnabled(boolean calloutEnabled) {
        mCalloutEnabled = calloutEnabled;
    }

    @Override
    public GMarkerType getMarkerType() {
        return mType;
    }

    /**
     * A marker already on a map moves to the symbol manager of its new type.
     */
    @Override
    public void setMarkerType(GMarkerType type) {
        if (type == mType) return;
        mType = type;
        // A marker without a symbol only stores the type, which the next setMap uses.
        if (mNative != null) renewOnSameMap();
    }

    private void renewOnSameMap() {
        // The delete has to come first, because renewNative clears mManager and mNative and would
        // lose track of the old symbol's manager.
        if (mManager != null && mNative != null) {
            mManager.delete(mNative);
        }
        renewNative();
    }

    @Override
    public void hideCallout() {
        // Without a map there is no info window manager to ask.
        if (mMap == null) return;
        InfoWindowManager manager = ((MapboxControllerImpl) mMap).getInfoWindowManager();
        // Only the window of this marker is closed.
        if (manager != null && manager.triggerInfoWindow() == this) {
            manager.hideInfoWindow();
        }
    }

    @Override
    public void showCallout() {
        // The info window is opened for the native symbol, so a marker without one shows nothing.
        if (mMap == null || mNative == null) return;
        InfoWindowManager manager = ((MapboxControllerImpl) mMap).getInfoWindowManager();
        if (manager != null) {
            manager.showInfoWindow(mNative);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
        // The callout is closed only when hiding; showing the marker does not reopen it.
        if (!visible) hideCallout();
        if (mNative != null) {
            // Hiding makes the icon transparent; the symbol stays on the map.
            mNative.setIconOpacity(visible ? mAlpha : 0f);
            forceUpdate();
        }
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void setZIndex(int zIndex) {
        // Applied as the symbol sort key, the same value setMap uses.
        mZIndex = zIndex;
        if (mNative != null) {
            mNative.setSymbolSortKey((float) zIndex);
            forceUpdate();
        }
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
