/*
 * Recolors the third layer of a RatingBar's progress drawable with a color filter.
 */
package com.fenvelin.libs.ui.compat;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.RatingBar;

public class RatingBarCompat {

    public static void setProgressDrawableTintColor (RatingBar ratingBar, int tintColor){
        // Any failure, such as a drawable that is not a LayerDrawable or has fewer than three
        // layers, is printed instead of thrown.
        try {
            Drawable progressDrawable = ratingBar.getProgressDrawable();
            if (progressDrawable != null) {
                // mutate gives this bar its own drawable state, so the filter does not spread to
                // other views sharing the drawable.
                progressDrawable = progressDrawable.mutate();
                LayerDrawable layerDrawable = (LayerDrawable)progressDrawable;
                Drawable tintDrawable = layerDrawable.getDrawable(2);
                // SRC_ATOP keeps the layer's shape and alpha and replaces its color.
                tintDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                ratingBar.setProgressDrawable(layerDrawable);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }
}
