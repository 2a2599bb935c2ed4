/*
 * Produces a 256 by 256 slope raster for one Web Mercator tile. It interpolates bilinearly between
 * slope arrays that the SlopeProvider returns for each whole-degree latitude and longitude.
 * Longitude cells come from longitudeRelated for the whole tile, and latitude cells are worked out
 * per pixel row.
 */
package com.fenvelin.slopator.dem.google;

import com.fenvelin.slopator.dem.SlopeProvider;
import com.fenvelin.slopator.image.ColorFinder;

import java.nio.ByteBuffer;

public class ReferenceSlopeSampler extends Mercator implements TileSampler {

    private final SlopeProvider slopeProvider;
    private final int wm1;
    private final int hm1;
    

    public ReferenceSlopeSampler(SlopeProvider slopeProvider) {
        this.slopeProvider = slopeProvider;
        // Largest row and column index of a provider array; fractional positions scaled by these
        // keep the +1 neighbours in range.
        wm1 = slopeProvider.getW() - 1;
        hm1 = slopeProvider.getH() - 1;
    }

    @Override
    public float[][] getSamples(int tileX, int tileY, int zoom) {
        float[][] sampler = getSlopes0(tileX, tileY, zoom);
        return sampler;
    }

    @Override
    public ByteBuffer getSampleBytes(int tileX, int tileY, int zoom, ColorFinder colorFinder) {
        return null;
    }

    private float[][] getSlopes0(int tileX, int tileY, int zoom) {

        final int[] aa = new int[Mercator.PIXELS_PER_TILE];
        final int[] bb = new int[Mercator.PIXELS_PER_TILE];
        final double[] cc = new double[Mercator.PIXELS_PER_TILE];
        longitudeRelated(tileX, zoom, wm1, aa, bb, cc);

        float[][] slopes = new float[Mercator.PIXELS_PER_TILE][Mercator.PIXELS_PER_TILE];

        for (int yy = 0; yy < Mercator.PIXELS_PER_TILE; yy++) {

            final double y = latitudeFromPixelY(tileY, yy, zoom);

            final double idx = StrictMath.floor(y);
            int index = (int) idx;

            final double f1 = (y - idx) * hm1;
            int celly = (int) f1;

            final double dy = f1 - celly;
            double adjusty = (1 - dy);

            double[] grid0 = null;
            double[] grid1 = null;

            int gridx = Mercator.INVALID_LONGITUDE;

            for (int xx = 0; xx < Mercator.PIXELS_PER_TILE; xx++) {

                int a = aa[xx];
                final int b = bb[xx];
                final double c = cc[xx];

                // Pixels in a row move monotonically through whole-degree longitudes, so the
                // provider is queried once per degree crossed rather than once per pixel.
                if (gridx != a) {
                    gridx = a;

                    double[][] slopes2 = slopeProvider.getSlopes(index, gridx);

                    grid0 = slopes2[celly];
                    grid1 = slopes2[celly + 1];
                }
                final double adjustx = (1 - c);

                // Weights are 1 - c and c across, 1 - dy and dy down; at c = 0 and dy = 0 the
                // result is exactly grid0[b].
                final float f = (float) ((adjustx * grid0[b] + c * grid0[b + 1]) * adjusty + (adjustx * grid1[b] + c * grid1[b + 1]) * dy);

                slopes[yy][xx] = f;
            }
        }

        return slopes;
    }

}
