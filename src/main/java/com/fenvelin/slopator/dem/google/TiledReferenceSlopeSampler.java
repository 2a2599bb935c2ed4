/*
 * Builds a PIXELS_PER_TILE square of slopes for map tile (x, y, z), as floats or as colour ints in
 * a ByteBuffer. It uses the same indexing as the altitude sampler, but reads float slope arrays
 * from a TiledSlopeProvider. The inherited preCompute fills the per-longitude lookups once per
 * tile. Each latitude row then selects a degree, a sub-tile and two adjacent slope rows. Slopes
 * are fetched only when the tile pair changes, and each pixel is interpolated bilinearly.
 */
package com.fenvelin.slopator.dem.google;

import com.fenvelin.slopator.dem.providers.TiledSlopeProvider;
import com.fenvelin.slopator.image.ColorFinder;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class TiledReferenceSlopeSampler extends TiledMercator implements TileSampler {

    private final TiledSlopeProvider tiledSlopeProvider;
    /**
     * Number of sub-tiles per degree; the degree fraction multiplied by it gives the sub-tile
     * index.
     */
    private final int divider;
    private final int widthMinus1;
    private final int heightMinus1;

    public TiledReferenceSlopeSampler(TiledSlopeProvider tiledSlopeProvider) {
        this.tiledSlopeProvider = tiledSlopeProvider;
        divider = tiledSlopeProvider.getDivider();
        widthMinus1 = tiledSlopeProvider.getW() - 1;
        heightMinus1 = tiledSlopeProvider.getH() - 1;
    }

    @Override
    public float[][] getSamples(int x, int y, int z){
        return getSlopes0(x, y, z);
    }
    
    private float[][] getSlopes0(int x, int y, int z) {
        
        float[][] slopes = new float[PIXELS_PER_TILE][PIXELS_PER_TILE];

        final int[] iifp = new int[PIXELS_PER_TILE << 1];
        final int[] ilp = new int[PIXELS_PER_TILE];
        final double[] shift = new double[PIXELS_PER_TILE];

        // iifp, ilp and shift are filled here once and are only read by the row loop.
        preCompute(x, z, divider, widthMinus1, iifp, ilp, shift);

        for (int iLat = 0; iLat < PIXELS_PER_TILE; iLat++) {

            final double phi = latitudeFromPixelY(y, iLat, z);

            // Floors rather than truncates: phi = -0.5 gives 89.5, then 89, then -1.
            final int latDeg = (int) (90.0 + phi) - 90;
            final double myLaT = (phi - (double) latDeg)*(double) divider;
            final int iBlueTLat = (int)myLaT;
            // The remainder within the sub-tile is mapped onto 0..H-1. With H = 6 and a remainder
            // of 0.9, this gives 4.5, so rows 4 and 5 are used with weights 0.5 and 0.5.
            final double myLaG = (myLaT - iBlueTLat)*heightMinus1;
            final int iTLat = (int)myLaG;
            final double myLaF = myLaG - iTLat;
            final double myLaM = 1 - myLaF;

            float[] slope = null, slopep= null;

            // The slope rows stay cached across pixels until iifp yields a tile pair different
            // from tileX and tileX1.
            int iifpi = 0, ilpi = 0, ilpi1 = 0, tileX=-1023, tileX1=-1;

            for (int iLon = 0; iLon < PIXELS_PER_TILE; iLon++, iifpi+=2) {

                if (tileX1 != iifp[iifpi+1] || tileX != iifp[iifpi]) {
                    tileX = iifp[iifpi];
                    tileX1 = iifp[iifpi+1];

                    // Rows iTLat and iTLat+1 of the returned array bracket this pixel's latitude.
                    final float[][] tSlope = tiledSlopeProvider.getSlopes(latDeg, tileX, iBlueTLat,  tileX1);
                    slope = tSlope[iTLat];
                    slopep = tSlope[iTLat + 1];
                }
                ilpi1 = ilp[ilpi];
                ilpi++;

                final double myLoF = shift[iLon];
                // Linear interpolation between two neighbouring columns using the precomputed
                // longitude fraction, followed by interpolation between the two rows.
                final double w = slope[ilpi1] * (1-myLoF) + slope[ilpi1+1] *myLoF;
                final double wp =slopep[ilpi1] * (1-myLoF) + slopep[ilpi1+1] *myLoF;
                final float v = (float) (w * myLaM + wp * myLaF);
                slopes[iLat][iLon] = v;
            }
        }

        return slopes;
    }


    private ByteBuffer getSlopeBytes0(int x, int y, int z, ColorFinder colorFinder) {
        // Sized for one 4-byte colour per pixel, written row by row through the IntBuffer view.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(4 * PIXELS_PER_TILE * PIXELS_PER_TILE);
        final IntBuffer intBuffer = byteBuffer.asIntBuffer();
        final int[] iifp = new int[PIXELS_PER_TILE << 1];
        final int[] ilp = new int[PIXELS_PER_TILE];
        final double[] shift = new double[PIXELS_PER_TILE];
        preCompute(x, z, divider, widthMinus1, iifp, ilp, shift);
        for (int iLat = 0; iLat < PIXELS_PER_TILE; iLat++) {


            final double phi = latitudeFromPixelY(y, iLat, z);

            final int latDeg = (int) (90.0 + phi) - 90;
            final double myLaT = (phi - (double) latDeg)*(double) divider;
            final int iBlueTLat = (int)myLaT;
            final double myLaG = (myLaT - iBlueTLat)*heightMinus1;
            final int iTLat = (int)myLaG;    //topLine
            final double myLaF = myLaG - iTLat;
            final double myLaM = 1 - myLaF;

            float[] slope = null, slopep= null;

            int iifpi = 0, ilpi = 0, ilpi1 = 0, tileX=-1023, tileX1=-1;

            for (int iLon = 0; iLon < PIXELS_PER_TILE; iLon++, iifpi+=2) {

                if (tileX1 != iifp[iifpi+1] || tileX != iifp[iifpi]) {
                    tileX = iifp[iifpi];
                    tileX1 = iifp[iifpi+1];

                    final float[][] tSlope = tiledSlopeProvider.getSlopes(latDeg, tileX, iBlueTLat,  tileX1);
                    slope = tSlope[iTLat];
                    slopep = tSlope[iTLat + 1];
                }
                ilpi1 = ilp[ilpi];
                ilpi++;

                final double myLoF = shift[iLon];
                final double w = slope[ilpi1] * (1-myLoF) + slope[ilpi1+1] *myLoF;
                final double wp =slopep[ilpi1] * (1-myLoF) + slopep[ilpi1+1] *myLoF;
                final float v = (float) (w * myLaM + wp * myLaF);
                // Colours are written in row-major order, matching the [iLat][iLon] layout of
                // getSamples.
                intBuffer.put(colorFinder.findColorForData(v));
            }
        }
        return byteBuffer;
    }

    @Override
    public ByteBuffer getSampleBytes(int x, int y, int z, ColorFinder colorFinder){
        return getSlopeBytes0(x, y, z, colorFinder);
    }
}
