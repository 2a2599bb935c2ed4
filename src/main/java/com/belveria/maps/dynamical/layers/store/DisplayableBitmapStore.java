package com.belveria.maps.dynamical.layers.store;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.ui.R;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.maps.dynamical.layers.drawing.TileDrawer;

/**
 * Static helpers that render map overlay bitmaps; each call allocates and returns a new ARGB_8888
 * bitmap owned by the caller.
 */
public class DisplayableBitmapStore {

    private static final int COLOR_BLUE_DEEP = Color.rgb(0x77, 0xcc, 0xff);
    private static final int COLOR_PRIMARY = App.getGlobalResources().getColor(R.color.colorPrimary);

    /**
     * Draws the GPS cursor with arrow if needed
     * @param north True: north pointing arrow, false: no arrow
     * @param color the color for the main pin head
     */
    public static Bitmap drawGPSCursor(boolean north, int color) {

        // Preference giving the pin radius
        int pinHeadDiameter = Integer.parseInt(App.getPreferences().getString("app.display.map.gpsCursor.width2", "11"));
        // The preference is a string, so a non-numeric value throws NumberFormatException here;
        // the default "11" gives an 11dp head radius.
        int radius = DPI.toPixels(pinHeadDiameter);

        // The 50dp by 75dp bitmap puts the head centre at (width/2, height - width/2), 25dp from
        // the bottom, leaving about 50dp above it for the arrow.
        int width = DPI.toPixels(50f);
        int height = DPI.toPixels(75f);

        // Create a bitmap to get the canvas to draw on
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas mBitmapCanvas = new Canvas();
        mBitmapCanvas.setBitmap(bitmap);

        final Paint mPaint = new Paint();

        float density = App.getGlobalResources().getDisplayMetrics().density;

        // Radius of the circle on which the arrow base points lie
        float triangleRadius = DPI.toPixels(12f);


        /** Draw arrow if needed */

        // The arrow is moved 15dp beyond the pin head radius
        int arrowLength = DPI.toPixels(15f) + radius;

        // Triangle around the point at 180 degrees
        double ax = (width / 2f) + (Math.sin(180 * Math.PI / 180) * triangleRadius) + DPI.toPixels(.5);
        // The three base points lie 120 degrees apart on a 12dp circle around the head centre;
        // angle 180 gives the point straight above it (cos 180 = -1).
        double ay = (height - (width / 2f)) + (Math.cos(180 * Math.PI / 180) * triangleRadius) + DPI.toPixels(.5);
        double bx = (width / 2f) + (Math.sin(60 * Math.PI / 180) * triangleRadius) + DPI.toPixels(.5);
        double by = (height - (width / 2f)) + (Math.cos(60 * Math.PI / 180) * triangleRadius) + DPI.toPixels(.5);
        double dx = (width / 2f) + (Math.sin(-60 * Math.PI / 180) * triangleRadius) + DPI.toPixels(.5);
        double dy = (height - (width / 2f)) + (Math.cos(-60 * Math.PI / 180) * triangleRadius) + DPI.toPixels(.5);

        // Point at a given distance from the head of pin
        double ex = ax + (Math.sin(180 * Math.PI / 180) * (arrowLength)) + DPI.toPixels(.5);
        // Each base point is shifted straight up by arrowLength; with the default 11dp radius that
        // is 26dp, so the tip stays inside the 50dp above the centre.
        double ey = ay + (Math.cos(180 * Math.PI / 180) * (arrowLength)) + DPI.toPixels(.5);
        double fx = bx + (Math.sin(180 * Math.PI / 180) * (arrowLength)) + DPI.toPixels(0.5);
        double fy = by + (Math.cos(180 * Math.PI / 180) * (arrowLength)) + DPI.toPixels(.5);
        double gx = dx + (Math.sin(180 * Math.PI / 180) * (arrowLength)) + DPI.toPixels(0.5);
        double gy = dy + (Math.cos(180 * Math.PI / 180) * (arrowLength)) + DPI.toPixels(.5);

        // Build the arrow
        mPaint.reset();
        Path triangle = new Path();
        // Only the shifted points g, e, f are used, so the drawn triangle sits entirely above the
        // head.
        triangle.setLastPoint((float) gx, (float) gy);
        triangle.lineTo((float) ex, (float) ey);
        triangle.lineTo((float) fx, (float) fy);
        triangle.close();

        int whiteBorderWidth = 4;
        int colorBorderWidth = 3;


        /** Draw the pin head */

        // Draw pin head
        mPaint.reset();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);

        // The shadow applies to both the filled head and the arrow fill that reuse this paint.
        mPaint.setShadowLayer(7, 2, 2, Color.BLACK);
        mPaint.setAntiAlias(true);

        // The filled head is skipped when transparency is selected
        if (!App.getPreferences().getBoolean("app.display.map.gpsCursor.transparency", false)) {
            // When transparency is on, the fill is skipped but the arrow below still gets filled.
            mBitmapCanvas.drawCircle(width / 2f, (height - (width / 2f)), radius, mPaint);
        }

        // Draw arrow
        if (north) {
            // The arrow is filled after the head so it overlaps the head's shadow rather than
            // sitting under it.
            mBitmapCanvas.drawPath(triangle, mPaint);
        }

        // Draw the border of the pin head
        mPaint.reset();
        // The reset drops the shadow, so the white borders are drawn without one.
        mPaint.setStrokeWidth(whiteBorderWidth * density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mBitmapCanvas.drawCircle(width / 2f, (height - (width / 2f)), radius, mPaint);

        // Draw the border of the arrow
        mPaint.setStrokeWidth(colorBorderWidth * density);
        // The arrow border reuses the white stroke paint, only thinner (3dp against 4dp).
        if (north) {
            mBitmapCanvas.drawPath(triangle, mPaint);
        }

        // Only in transparency mode does the final circle switch to the cursor colour with a
        // shadow; otherwise it repeats the white outline at the 3dp width set above.
        if (App.getPreferences().getBoolean("app.display.map.gpsCursor.transparency", false)) {
            mPaint.setShadowLayer(7, 2, 2, Color.BLACK);
            mPaint.setColor(color);
        }

        // Draw the outline of the pin head again, in the cursor color when transparency is selected
        mBitmapCanvas.drawCircle(width / 2f, (height - (width / 2f)), radius, mPaint);

        return bitmap;
    }

    /**
     * Draws an arrow
     * @param length the length of the arrow
     * @return the bitmap of the arrow
     */
    public static Bitmap drawArrow(int length, int fillPaintColor, int strokePaintColor) {

        // Size is in raw pixels, not dp, so a large length runs off the 40px bitmap; the shape
        // extends about length up and length*cos40 down.
        int width = 40;
        int height = 40;

        // Create a bitmap to get the canvas to draw on
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas mBitmapCanvas = new Canvas();
        mBitmapCanvas.setBitmap(bitmap);

        final Paint mPaint = new Paint();

        // To get the density of phone
        float density = App.getGlobalResources().getDisplayMetrics().density;


        /** Drawing arrow */

        // Make the arrow
        double ax = (width / 2f) + (Math.sin(180 * Math.PI / 180) * length) + DPI.toPixels(.5);
        double ay = (height / 2f) + (Math.cos(180 * Math.PI / 180) * length) + DPI.toPixels(.5);
        double bx = (width / 2f) + (Math.sin(40 * Math.PI / 180) * length) + DPI.toPixels(0.5);
        double by = (height / 2f) + (Math.cos(40 * Math.PI / 180) * length) + DPI.toPixels(.5);
        double dx = (width / 2f) + (Math.sin(-40 * Math.PI / 180) * length) + DPI.toPixels(.5);
        double dy = (height / 2f) + (Math.cos(-40 * Math.PI / 180) * length) + DPI.toPixels(.5);
        // Point e sits length/4 below the centre, forming the notch between the two side points.
        double ex = (width / 2f) + (Math.sin(0 * Math.PI / 180) * (length / 4f)) + DPI.toPixels(.5);
        double ey = (height / 2f) + (Math.cos(0 * Math.PI / 180) * (length / 4f)) + DPI.toPixels(.5);

        mPaint.reset();

        Path triangle = new Path();
        // The path d, a, b, e is a four-point arrowhead with a notched tail.
        triangle.setLastPoint((float) dx, (float) dy);
        triangle.lineTo((float) ax, (float) ay);
        triangle.lineTo((float) bx, (float) by);
        triangle.lineTo((float) ex, (float) ey);
        triangle.close();

        // Paint for the border of the arrow
        mPaint.reset();
        // The stroke is drawn first, then the fill covers its inner half, so only about 2dp of
        // border shows.
        mPaint.setStrokeWidth(4 * density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(strokePaintColor);
        mPaint.setAntiAlias(true);

        // Draws the border of the arrow
        mBitmapCanvas.drawPath(triangle, mPaint);

        mPaint.reset();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(fillPaintColor);
        mPaint.setAntiAlias(true);
        // Draws the body of the arrow
        mBitmapCanvas.drawPath(triangle, mPaint);

        return bitmap;
    }

    public static Bitmap drawMileage(String kmLabel, int size, int color, int colorBg) {
        return null;
    }

    /**
     * Draws a debug tile for the given boundaries
     * @param bounds the wanted boundaries
     * @return the bitmap of the debug tile
     */
    public static Bitmap drawDebugLayerTile(BBOX bounds, int z, int x, int y) {
        TileDrawer tileDrawer = new TileDrawer(256, 256);
        return tileDrawer.drawDebug(bounds, z, x, y);
    }

    /**
     * Draws a square filled with a single color
     * @return the bitmap of the point
     */
    public static Bitmap drawDebugPoint(int size, int color) {
        // Create a bitmap to get the canvas to draw on
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas mBitmapCanvas = new Canvas();
        mBitmapCanvas.setBitmap(bitmap);

        // Fill the whole bitmap with color
        mBitmapCanvas.drawColor(color);

        return bitmap;
    }

    /**
     * Draws a filled circle with a number in its center
     * @return the bitmap of the circle
     */
    public static Bitmap drawFillCircle(int imageSize, int colorBg, int color, int displayedNumber) {
        // Create a bitmap to get the canvas to draw on
        final Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        final Canvas mBitmapCanvas = new Canvas();
        mBitmapCanvas.setBitmap(bitmap);


        final Paint mPaint = new Paint();
        mPaint.setColor(colorBg);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Integer division: a 100px image gives centre 50 and radius 33, keeping a margin for the
        // 2dp stroke.
        mBitmapCanvas.drawCircle((float)(imageSize/2), (float)(imageSize/2), (float)(imageSize/3), mPaint);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(DPI.toPixels(2f));
        mBitmapCanvas.drawCircle((float)(imageSize/2), (float)(imageSize/2), (float)(imageSize/3), mPaint);
        mPaint.setColor(color);
        // The text size is imageSize/10 converted as dp, so the text scales with density on top of
        // the pixel-sized image.
        mPaint.setTextSize(DPI.toPixels(imageSize/10));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeWidth(DPI.toPixels(0f));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The baseline is pushed down by imageSize/10, the text size, to roughly centre the digits
        // vertically.
        mBitmapCanvas.drawText("" + displayedNumber, imageSize / 2, imageSize /2+imageSize/10, mPaint);
        return bitmap;
    }
}
