/*
 * Builds a 256 by 256 grid of altitudes for one Web Mercator tile by bilinear interpolation from
 * elevation grids. The grids are fetched from the provider by the floored latitude and longitude
 * of each pixel. Column positions are computed once per tile with longitudeRelated, and row
 * positions once per pixel row.
 */
package com.fenvelin.slopator.dem.google;

import com.fenvelin.slopator.dem.Grid;
import com.fenvelin.slopator.dem.providers.GridProvider;
import com.fenvelin.slopator.image.ColorFinder;

import java.nio.ByteBuffer;

public class ReferenceAltitudeSampler extends Mercator implements TileSampler {

    private final GridProvider gridProvider;
    private final int wm1;
    private final int hm1;

    public ReferenceAltitudeSampler(GridProvider gridProvider) {
        this.gridProvider = gridProvider;
        // Highest cell index on each axis; scaling a fraction below 1 by it keeps b + 1 and celly
        // + 1 within the provider's dimensions.
        wm1 = gridProvider.getW() - 1;
        hm1 = gridProvider.getH() - 1;
    }

    @Override
    public float[][] getSamples(int tileX, int tileY, int zoom) {
        float[][] sampler = getAltitudes0(tileX, tileY, zoom);
        return sampler;
    }

    @Override
    public ByteBuffer getSampleBytes(int tileX, int tileY, int zoom, ColorFinder colorFinder) {
        return null;
    }

    private float[][] getAltitudes0(int tileX, int tileY, int zoom) {

        final int[] aa = new int[PIXELS_PER_TILE];
        final int[] bb = new int[PIXELS_PER_TILE];
        final double[] cc = new double[PIXELS_PER_TILE];

        longitudeRelated(tileX, zoom, wm1, aa, bb, cc);

        float[][] altitudes = new float[PIXELS_PER_TILE][PIXELS_PER_TILE];

        for (int yy = 0; yy < PIXELS_PER_TILE; yy++) {

            final double y = latitudeFromPixelY(tileY, yy, zoom);

            final double idx = StrictMath.floor(y);
            final int index = (int) idx;

            final double f1 = (y - idx) * hm1;
            final int celly = (int) f1;

            final double dy = f1 - celly;
            final double adjusty = (1 - dy);

            short[] grid0 = null;
            short[] grid1 = null;

            int gridx = INVALID_LONGITUDE;

            for (int xx = 0; xx < PIXELS_PER_TILE; xx++) {

                int a = aa[xx];
                int b = bb[xx];
                double c = cc[xx];

                // aa never decreases along a row, so a grid is fetched again only when the
                // whole-degree longitude changes, and the two cached rows serve every pixel in
                // between.
                if (gridx != a) {
                    gridx = a;

                    Grid g = gridProvider.getGrid(index, gridx);

                    grid0 = g.data[celly];
                    grid1 = g.data[celly + 1];
                }
                final double adjustx = (1 - c);

                // With c 0.25, dy 0.5 and corners 100, 200 (grid0) and 300, 400 (grid1), the blend
                // is 125 on grid0 and 325 on grid1, giving 225.
                final float f = (float) ((adjustx * grid0[b] + c * grid0[b + 1]) * adjusty + (adjustx * grid1[b] + c * grid1[b + 1]) * dy);

                altitudes[yy][xx] = f;
            }
        }

        return altitudes;
    }

}
