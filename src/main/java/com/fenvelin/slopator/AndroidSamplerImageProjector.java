/*
 * Turns sampled data into an ARGB_8888 Android bitmap that is built once in a constructor and then
 * returned by getBitmap. There are two inputs: a float grid colored pixel by pixel through a
 * ColorFinder, or a buffer of ready-made color ints copied in as one block.
 */
package com.fenvelin.slopator;

import android.graphics.Bitmap;

import com.fenvelin.slopator.image.ColorFinder;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class AndroidSamplerImageProjector {

    final Bitmap bitmap;

    @Deprecated
    public AndroidSamplerImageProjector(final float[][] data, final ColorFinder colorFinder) {
        // Rows give the height and the first row gives the width, so data must be non-empty and
        // every row at least data[0].length long.
        int height = data.length;
        int width = data[0].length;

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int h = 0; h < height; ++h) {
            final float[] data_h = data[h];
            for (int w = 0; w < width; ++w) {
                bitmap.setPixel(w, h, colorFinder.findColorForData(data_h[w]));
            }
        }
    }
    /**
     * The bytes are read as ints in the buffer's byte order, one ARGB value per pixel, row by row
     * with a stride of size, so size*size ints are consumed.
     */
    public AndroidSamplerImageProjector(final ByteBuffer colorByteBuffer, final int size) {
        IntBuffer buf = colorByteBuffer.asIntBuffer();
        final int[] colors;
        if (buf.hasArray()) {
            colors = buf.array();
        } else {
            colors = new int[256*256];
            buf.get(colors);
        }
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, size, 0, 0, size, size);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
