/*
 * Stand-in for com.svenkapudija.imageresizer.ImageResizer, which no Maven registry serves: reads
 * an image file scaled down to fit in the given width and height, keeping its proportions.
 */
package com.svenkapudija.imageresizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageResizer {

    private ImageResizer() {
    }

    /**
     * @return the image of the file, no larger than width x height (never enlarged), or null
     *         when the file cannot be decoded
     */
    public static Bitmap resize(File original, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        // Decode at the largest power-of-two subsampling that stays at or above the wanted size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        if (decoded == null) return null;

        float scale = Math.min((float) width / decoded.getWidth(), (float) height / decoded.getHeight());
        if (scale >= 1f) return decoded;
        int newWidth = Math.max(1, Math.round(decoded.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(decoded.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, newWidth, newHeight, true);
        if (scaled != decoded) decoded.recycle();
        return scaled;
    }
}
