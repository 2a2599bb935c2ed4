/*
 * Static helpers that derive colors from bitmaps, drawables, CSS-style strings and color ints: a
 * per-channel most-frequent color, a sampled HSV average, darkening, a light/dark test, and hex or
 * alpha extraction. The methods share no state; TAG only labels the log lines for rejected pixels.
 */
package com.fenvelin.libs.util.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorUtils {
    protected static final String TAG = "ColorUtils";

    /**
     * Picks the most frequent value for red, green and blue separately, so the result need not
     * match any pixel. With pixels (255,0,0), (0,0,255) and (0,0,255) the modes are 0, 0 and 255,
     * which gives blue. An empty bitmap returns black, and ties depend on HashMap iteration order.
     */
    public static int getDominantColor1(Bitmap bitmap) {
        if (null == bitmap){
            throw new NullPointerException("bitmap is null!");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        int pixelColor;
        int r;
        int g;
        int b;

        int pixels[] = new int[size];

        // The ARGB_4444 copy keeps four bits per channel, so each channel has at most 16 distinct
        // values and close shades are counted together.
        Bitmap bitmap2 = bitmap.copy(Bitmap.Config.ARGB_4444, false);

        bitmap2.getPixels(pixels, 0, width, 0, 0, width, height);
        List<HashMap<Integer,Integer>> colorsMap = new ArrayList<HashMap<Integer,Integer>>();
        colorsMap.add(new HashMap<Integer,Integer>());
        colorsMap.add(new HashMap<Integer,Integer>());
        colorsMap.add(new HashMap<Integer,Integer>());


        for (int i = 0; i < size; i++) {
            pixelColor = pixels[i];

            r = Color.red(pixelColor);
            g = Color.green(pixelColor);
            b = Color.blue(pixelColor);

            Integer count = colorsMap.get(0).get(r);
            if (null == count) count = 0;
            colorsMap.get(0).put(r,count+1);

            count = colorsMap.get(1).get(g);
            if (null == count) count = 0;
            colorsMap.get(1).put(g,count+1);

            count = colorsMap.get(2).get(b);
            if (null == count) count = 0;
            colorsMap.get(2).put(b,count+1);

        }
        int[] dominantChannel = new int[]{0,0,0};
        for (int i=0;i<3;i++){
            int max = 0;
            for (Map.Entry<Integer, Integer> entry : colorsMap.get(i).entrySet()) {
                if (entry.getValue() > max) {
                    max = entry.getValue();
                    dominantChannel[i] = entry.getKey();
                }
            }
        }
        return Color.rgb(dominantChannel[0], dominantChannel[1], dominantChannel[2]);
    }

    /**
     * Samples a grid whose step is the integer fortieth of each side, never below 1: a 100 px
     * width is read at x = 0, 2, ..., 98 and a 30 px width at every column. Pixels with alpha of
     * 200 or less, or saturation under 0.10, are skipped, which keeps transparent and grey areas
     * out. A drawable that is not a BitmapDrawable throws ClassCastException at the cast.
     */
    public static int getAverageColor(Drawable drawable)
    {

        float H = 0;
        float S = 0;
        float V = 0;
        int count = 0;

        BitmapDrawable bitmapDrawable = ((BitmapDrawable)drawable);
        Bitmap bitmap = bitmapDrawable.getBitmap();
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        float[] hsv = new float[3];
        for (int x = 0; x < width; x+=Math.max(1, width/40))
        {
            for (int y = 0; y < height; y+=Math.max(1, height/40))
            {
                int color = bitmap.getPixel(x, y);

                Color.colorToHSV(color, hsv);
                //RGB of the picked color can be taken by using Color.red, Color.green and Color.blue functions
                if (Color.alpha(color)>200 && hsv[1]>=0.10) {
                    H += hsv[0]; S+=hsv[1]; V+=hsv[2]; count++;
                } else {
                    Log.v(TAG,"Pixel rejected: Alpha "+Color.alpha(color)+", H: "+hsv[0]+", S:"+hsv[1]+", V:"+hsv[2]);
                }
            }
        }
        // Sums are averaged over the accepted samples
        H = H/Math.max(1, count);
        // With no accepted samples the sums stay 0, so the result is black.
        S = S/Math.max(1, count);
        V = V/Math.max(1, count);
        return Color.HSVToColor(new float[]{H,S,V});
    }

    public static int darkerColor(int color, float darknessPercentage){
        float[] hsv = new float[3];
        Color.colorToHSV(color,hsv);
        // Only the HSV value is scaled and hue and saturation stay the same: a factor of 0.8 turns
        // value 0.5 into 0.4.
        hsv[2] *= darknessPercentage;
        return Color.HSVToColor(hsv);
    }

    public static boolean isColorDark(int color, double darknessThreshold){
        // Darkness is one minus the luma over 255, using weights 0.299, 0.587 and 0.114. White
        // gives 0, black gives 1 and pure red about 0.70, so red is dark at threshold 0.5; a
        // darkness equal to the threshold also counts as dark.
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<darknessThreshold){
            return false; // It's a light color
        }else{
            return true; // It's a dark color
        }
    }

    /**
     * Chooses a parser by exact, case-sensitive prefix; other input, such as "RGB(" or a color
     * name, returns Color.TRANSPARENT. Alpha is a 0 to 1 fraction, first in argb( and last in
     * rgba(, and is scaled to 255 and truncated: "rgba(10, 20, 30, 0.5)" gives alpha 127, or 255
     * when applyAlpha is false.
     */
    public static int parseCSSColor(String color, boolean applyAlpha){
        if (color.startsWith("rgb(")){
            String rgb = color.replaceFirst("rgb\\(","").replaceFirst("\\)","");
            String[] rgbArray = rgb.split(",");
            return Color.rgb(Integer.parseInt(rgbArray[0].trim()),Integer.parseInt(rgbArray[1].trim()),Integer.parseInt(rgbArray[2].trim()));
        }else if (color.startsWith("argb(")){
            String rgb = color.replaceFirst("argb\\(","").replaceFirst("\\)","");
            String[] rgbArray = rgb.split(",");
            int alpha = applyAlpha?(int)(Float.parseFloat(rgbArray[0].trim())*255):255;
            return Color.argb(alpha,Integer.parseInt(rgbArray[1].trim()),Integer.parseInt(rgbArray[2].trim()),Integer.parseInt(rgbArray[3].trim()));
        }else if (color.startsWith("rgba(")){
            String rgb = color.replaceFirst("rgba\\(","").replaceFirst("\\)","");
            String[] rgbArray = rgb.split(",");
            int alpha = applyAlpha?(int)(Float.parseFloat(rgbArray[3].trim())*255):255;
            return Color.argb(alpha,Integer.parseInt(rgbArray[0].trim()),Integer.parseInt(rgbArray[1].trim()),Integer.parseInt(rgbArray[2].trim()));
        }else if (color.startsWith("#")){
            return Color.parseColor(color);
        }else {
            // Unknown
            return Color.TRANSPARENT;
        }
    }

    public static String toHex(int color){
        // Drops the alpha byte and pads to six uppercase digits: 0x80FF8800 gives "#FF8800".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static float toAlpha(int color){
        // The mask is needed because >> keeps the sign: without it, alpha 0x80 would come out as
        // -128 instead of 128, which gives about 0.50.
        return (float)((color >> 24) & 0xFF) / 255f;
    }

}
