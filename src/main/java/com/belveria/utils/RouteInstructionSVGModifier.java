/*
 * Renders an instruction's SVG text into a square bitmap of a fixed size and wraps it as a
 * drawable. A builder-style greyed() call, made before makeDrawable, turns on a grey,
 * half-transparent look. The size is set at construction and the greyed flag is never reset, so
 * one instance always produces the same look.
 */
package com.belveria.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.fenvelin.libs.util.GLog;

/**
 * Turns the SVG image of a route instruction into a square drawable of the given size (pixels),
 * optionally greyed (an instruction not yet active, or an intersection).
 */
public class RouteInstructionSVGModifier {

    /**
     * Edge length in pixels, used for both the SVG document and the bitmap; zero or below makes
     * makeDrawable return null before any parsing.
     */
    private final int mSizePx;
    private boolean mGreyed = false;

    public RouteInstructionSVGModifier(int sizePx) {
        mSizePx = sizePx;
    }

    /**
     * Returns this so it can be chained after the constructor; it only affects drawables made
     * after the call.
     */
    public RouteInstructionSVGModifier greyed() {
        mGreyed = true;
        return this;
    }

    /**
     * @return the drawable, or null when the SVG cannot be read or the size is not positive
     */
    public Drawable makeDrawable(Context context, String svgString) {
        if (svgString == null || mSizePx <= 0) return null;
        try {
            SVG svg = SVG.getFromString(svgString);
            // Sets the root document width and height to the bitmap's size, so the rendered
            // drawing is sized to the square bitmap rather than to its own declared size.
            svg.setDocumentWidth(mSizePx);
            svg.setDocumentHeight(mSizePx);
            Bitmap bitmap = Bitmap.createBitmap(mSizePx, mSizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            svg.renderToCanvas(canvas);

            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            if (mGreyed) {
                ColorMatrix matrix = new ColorMatrix();
                // Saturation 0 turns every pixel grey, and alpha 128 out of 255 then draws it at
                // about half opacity.
                matrix.setSaturation(0);
                drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
                drawable.setAlpha(128);
            }
            return drawable;
        } catch (SVGParseException e) {
            GLog.w("RouteInstructionSVGModifier", "Unreadable instruction image: " + e.getMessage());
            return null;
        }
    }
}
