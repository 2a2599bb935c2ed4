/*
 * Turns a drawable into a Bitmap: a BitmapDrawable that holds a bitmap returns that bitmap, and
 * any other drawable is drawn onto a new ARGB_8888 bitmap of its intrinsic size.
 */
package com.belveria.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Drawable helpers for drawables that are not simple bitmaps (vectors, layers...).
 */
public class ComplexDrawableUtils {

    /**
     * Renders any drawable into a bitmap of its intrinsic size (1x1 when it has none).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // The drawable's own bitmap is returned, so the caller and the drawable share it.
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables with no intrinsic size report -1, and 1 is used instead; for example, a
        // ColorDrawable becomes a single pixel.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Sets the drawable's bounds as a side effect, so a drawable that is also shown elsewhere
        // keeps these bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
