/*
 * Places a bitmap on a static map so that its anchor point sits on a location, optionally rotated
 * about that point. The setters chain and may be called in any order, and nothing is drawn while
 * no image is set. draw converts the location to image pixels and resolves the anchor in pixels,
 * scaling by the image size when the anchor is relative. It then either draws the image at a
 * rounded position or, when there is a rotation, draws it through a matrix.
 */
package com.fenvelin.staticmap.layers.components;

import com.fenvelin.libs.graphics.PointF;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.staticmap.GraphicFactoryProvider;
import com.fenvelin.staticmap.StaticMap;
import com.fenvelin.staticmap.layers.Layer;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Matrix;

/**
 * An image placed with its anchor point on a location, turned by a rotation in degrees
 * (clockwise) around that point. The anchor is in pixels of the image from its top left corner,
 * or, when relative, in fractions of the image size (0.5, 1 being the middle of the bottom edge).
 */
public class Marker implements Layer {

    private final Location mLocation;
    private Bitmap mImage;
    private PointF mAnchor = new PointF(0, 0);
    private float mRotation = 0f;
    private boolean mRelative = false;

    public Marker(Location location) {
        mLocation = location;
    }

    public Marker image(Bitmap image) {
        mImage = image;
        return this;
    }

    public Marker anchor(PointF anchor) {
        mAnchor = anchor;
        return this;
    }

    public Marker rotation(float rotation) {
        mRotation = rotation;
        return this;
    }

    public Marker relative(boolean relative) {
        mRelative = relative;
        return this;
    }

    public Location getLocation() {
        return mLocation;
    }

    @Override
    public void draw(Canvas canvas, StaticMap map) {
        if (mImage == null) return;
        PointF p = map.toPixels(mLocation);
        // Example: a relative anchor of (0.5, 1) on a 32 x 48 image resolves to (16, 48).
        float anchorX = (float) (mRelative ? mAnchor.x * mImage.getWidth() : mAnchor.x);
        float anchorY = (float) (mRelative ? mAnchor.y * mImage.getHeight() : mAnchor.y);
        // Subtracting the anchor gives the top left corner where the unrotated image goes.
        float left = (float) p.x - anchorX;
        float top = (float) p.y - anchorY;

        if (mRotation == 0f) {
            // Only this unrotated case rounds to whole pixels; the matrix case keeps the
            // fractional position.
            canvas.drawBitmap(mImage, Math.round(left), Math.round(top));
        } else {
            Matrix matrix = GraphicFactoryProvider.getGraphicFactory().createMatrix();
            // Last operation first: turn around the anchor, then move the anchor onto the point.
            matrix.translate(left, top);
            // The pivot is the anchor in image coordinates, so after the translation the anchor
            // lands exactly on the location at any angle.
            matrix.rotate((float) StrictMath.toRadians(mRotation), anchorX, anchorY);
            canvas.drawBitmap(mImage, matrix);
        }
    }
}
