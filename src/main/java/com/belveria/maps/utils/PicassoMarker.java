/*
 * Acts as a Picasso Target that turns a loaded or failed image into a composite pin icon for one
 * GMarker. The pin shape, size, tints and anchor are chosen by the type of the marker's "node"
 * attribute. Colors and inversion come from setters and are read only when a callback fires, so
 * they must be set before the image load finishes. Equality and hash code follow the wrapped
 * marker, so two targets built for the same marker compare equal.
 */
package com.belveria.maps.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.recorder.RecorderMedia;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Media;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.maps.dynamical.layers.drawing.ImagePin;
import com.belveria.maps.dynamical.layers.drawing.PinDrawer;
import com.belveria.utils.ComplexDrawableUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoMarker implements Target {
    /**
     * The marker whose icon and anchor are replaced when a callback fires.
     */
    GMarker mMarker;
    private int mPinColor = Color.BLACK;
    private int mContentColor = Color.WHITE;
    // swaps the pin color and the content color when drawing
    private boolean mInverted = false;

    public PicassoMarker(GMarker marker) {
        mMarker = marker;
    }

    /**
     * Hashes the marker so the hash stays consistent with equals below.
     */
    @Override
    public int hashCode() {
        return mMarker.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PicassoMarker) {
            GMarker otherMarker = ((PicassoMarker)o).mMarker;
            return mMarker.equals(otherMarker);
        }
        return false;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        draw(bitmap);
    }

    /**
     * Passing null makes draw fall back to the bundled place icon, so the marker still gets an
     * icon on failure.
     */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        draw(null);
    }

    /**
     * Nothing is drawn while loading, so the marker keeps whatever icon it already has.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {}

    private void draw(Bitmap bitmap) {
        // With the defaults and mInverted false, pinColor is white (the content color) and
        // decorationColor is black (the base color). Inverting swaps them: pinColor is black and
        // decorationColor is white.
        int pinColor = mInverted ? mPinColor : mContentColor;
        int decorationColor = mInverted ? mContentColor : mPinColor;
        Resources resources = App.getGlobalResources();

        // Only the failure path reaches here with null.
        if (bitmap==null) {
            bitmap = BitmapFactory.decodeResource(resources,R.drawable.ic_place_sity_white_24dp);
        }
        // Each branch below builds its own pin; if the attribute is null or none of these types,
        // the icon is left unchanged.
        Object nodeAttr = mMarker.getAttribute("node");
        if (nodeAttr instanceof Place) {
            // Place pins are 27 dp with 20 dp content shifted 2 dp, and both content and border
            // use pinColor.
            Bitmap pinBitmap  = ComplexDrawableUtils.drawableToBitmap(resources.getDrawable(R.drawable.ic_place_sity_black_bg_24dp));
            PinDrawer drawer = new PinDrawer(pinBitmap,bitmap);
            drawer.setSize(DPI.toPixels(27),DPI.toPixels(27));
            drawer.setPinContentSize(DPI.toPixels(20),DPI.toPixels(20));
            drawer.setPinContentOffset(DPI.toPixels(2),DPI.toPixels(2));
            drawer.setPinContentTint(pinColor);
            Place place = (Place) mMarker.getAttribute("node");

            drawer.setPinDecorationTint(decorationColor);

            drawer.setBorderTint(pinColor);
            mMarker.setIcon(drawer.drawBitmap());
            // Unlike the trail and media pins, this anchor uses x 0 rather than 0.5.
            mMarker.setAnchor(0,1.0);
        }
        else if (nodeAttr instanceof Trail) {
            Bitmap pinBitmap = ComplexDrawableUtils.drawableToBitmap(resources.getDrawable(R.drawable.ic_map_pin_black_24dp));
            PinDrawer drawer = new PinDrawer(pinBitmap, bitmap);
            drawer.setSize(DPI.toPixels(50),DPI.toPixels(50));
            drawer.setPinContentSize(DPI.toPixels(26),DPI.toPixels(26));
            drawer.setPinContentOffset(DPI.toPixels(2),DPI.toPixels(0));
            drawer.setPinContentTint(Color.WHITE);
            Trail trail = (Trail) mMarker.getAttribute("node");

            // The decoration tint here is the library primary color, not the configured colors,
            // and the content is always white.
            drawer.setPinDecorationTint(resources.getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
            drawer.setBorderTint(pinColor);
            mMarker.setIcon(drawer.drawBitmap());
            mMarker.setAnchor(0.5, 1.0);
        }
        else if (nodeAttr instanceof RecorderMedia || nodeAttr instanceof Media) {
            // Media pins ignore the downloaded bitmap and always show the photo icon, with no
            // offset, decoration or border tint set.
            Bitmap contentBitmap  = BitmapFactory.decodeResource(resources,R.drawable.ic_insert_photo_white_24dp);
            Bitmap pinBitmap = ComplexDrawableUtils.drawableToBitmap(resources.getDrawable(R.drawable.ic_map_pin_black_24dp));
            PinDrawer drawer = new PinDrawer(pinBitmap,contentBitmap);
            drawer.setSize(DPI.toPixels(38),DPI.toPixels(38));
            drawer.setPinContentSize(DPI.toPixels(25),DPI.toPixels(25));
            drawer.setPinContentTint(Color.WHITE);
            mMarker.setIcon(drawer.drawBitmap());
            mMarker.setAnchor(0.5,1.0);
        }
        else if (nodeAttr instanceof ImagePin) {
            // ImagePin gets a small 17 dp dot with a white border and no anchor call, so the
            // marker keeps its current anchor.
            Bitmap pinBitmap = ComplexDrawableUtils.drawableToBitmap(resources.getDrawable(R.drawable.ic_fiber_manual_record_orange_24dp));
            PinDrawer drawer = new PinDrawer(pinBitmap, bitmap);
            drawer.setSize(DPI.toPixels(17),DPI.toPixels(17));
            drawer.setPinContentSize(DPI.toPixels(10),DPI.toPixels(10));
            drawer.setPinContentOffset(DPI.toPixels(2),DPI.toPixels(2));
            drawer.setBorderTint(App.getGlobalResources().getColor(android.R.color.white));
            mMarker.setIcon(drawer.drawBitmap());
        }
    }

    /**
     * Like the other setters, this only affects the next draw and does not redraw the icon itself.
     */
    public void setBaseColor(int color) {
        mPinColor = color;
    }

    public void setContentColor(int color) {
        mContentColor = color;
    }
    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }
}
