/*
 * Converts between dp and pixels with the display density, read once at class load and set to 1 if
 * reading it throws NullPointerException.
 */
package com.fenvelin.libs.util.android;

import com.fenvelin.libs.app.App;

public class DPI {

    private static float SCALE;

    static {
        try {
            SCALE = App.getGlobalResources().getDisplayMetrics().density;
        } catch (NullPointerException e){
            SCALE = 1f;
        }
    }

    public static int toPixels(float dpi){
        return (int)(dpi * SCALE);
    }
    public static int toPixels(double dpi){
        return (int)(dpi * SCALE);
    }
    public static double toDPI(int pixels){
        return (int)(pixels/SCALE);
    }
    
}
