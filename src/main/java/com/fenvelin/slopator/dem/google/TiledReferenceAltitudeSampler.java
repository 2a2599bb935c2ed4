/*
 * Builds a PIXELS_PER_TILE square of altitudes for map tile (x, y, z). It returns them as floats
 * or as one colour int per pixel in a ByteBuffer, and both private methods repeat the same
 * arithmetic. The inherited preCompute works out the longitude lookups once per tile. Each pixel
 * row turns its latitude into a degree, a sub-tile index and a grid row. Grids are fetched from
 * the TiledGridProvider only when the tile pair changes, and each value is interpolated
 * bilinearly.
 */
package com.fenvelin.slopator.dem.google;

import com.fenvelin.slopator.dem.Grid;
import com.fenvelin.slopator.dem.providers.TiledGridProvider;
import com.fenvelin.slopator.image.ColorFinder;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class TiledReferenceAltitudeSampler extends TiledMercator implements TileSampler {

    private static final int BIT_DEPTH = 8;


    private final TiledGridProvider gridProvider;
    private final int divider;
    /**
     * Scaling a fraction below 1 by H-1 keeps iTLat at most H-2, so row iTLat+1 still exists in
     * the grid.
     */
    private final int heightMinus1;
    private final int widthMinus1;

    public TiledReferenceAltitudeSampler(TiledGridProvider gridProvider) {
        this.gridProvider = gridProvider;
        divider = gridProvider.getDivider();
        widthMinus1 = gridProvider.getW() - 1;
        heightMinus1 = gridProvider.getH() - 1;
    }

    private float[][] getAltitudes0(int x, int y, int z) {

        // Holds two ints per longitude pixel for the tile pair passed to getGrid, plus one column
        // index and one fraction per pixel; they depend only on x and z, so every row reuses them.
        final int[] iifp = new int[PIXELS_PER_TILE << 1];
        final int[] ilp = new int[PIXELS_PER_TILE];
        final double[] shift = new double[PIXELS_PER_TILE];

        preCompute(x, z, divider, widthMinus1, iifp, ilp, shift);

        float[][] altitudes = new float[PIXELS_PER_TILE][PIXELS_PER_TILE];

        for (int iLat = 0; iLat < PIXELS_PER_TILE; iLat++) {
            final double phi = latitudeFromPixelY(y, iLat, z);

            // Adding 90 makes the value non-negative, so the cast floors instead of truncating
            // toward zero: phi = -12.3 gives 77.7, then 77, then -13, where (int) phi would give
            // -12.
            final int latDeg = (int) (90.0 + phi) - 90;
            // Example with divider 2 and heightMinus1 5: phi = 10.45 leaves 0.45 of a degree,
            // which is 0.9 sub-tiles, so sub-tile 0; the remaining 0.9 times 5 is 4.5, giving row
            // 4 with fraction 0.5.
            final double myLaT = (phi - latDeg)*divider;
            final int iBlueTLat = (int)myLaT;
            final double myLaG = (myLaT - iBlueTLat)*heightMinus1;
            final int iTLat = (int)myLaG;
            final double myLaF = myLaG - iTLat;
            final double myLaM = 1 - myLaF;

            short[] grid = null, gridp= null;

            // The grid rows are reloaded only when the pair read from iifp differs from tileX and
            // tileX1, so the first pixel of each row is compared against these start values.
            int iifpi = 0, ilpi = 0, ilpi1 = 0, tileX=-1023, tileX1=-1;

            for (int iLon = 0; iLon < PIXELS_PER_TILE; iLon++, iifpi+=2) {

                if (tileX1 != iifp[iifpi+1] || tileX != iifp[iifpi]) {
                    tileX = iifp[iifpi];
                    tileX1  = iifp[iifpi+1];

                    final Grid myGrid = gridProvider.getGrid(latDeg, tileX, iBlueTLat, tileX1);
                    grid  = myGrid.data[iTLat];
                    gridp = myGrid.data[iTLat+1];
                }

                // ilpi advances in step with iLon and picks this pixel's left column; ilpi1 + 1 is
                // its right neighbour.
                ilpi1 = ilp[ilpi];
                ilpi++;

                final double myLoF = shift[iLon];
                // Blends linearly along longitude: neighbours 100 and 200 with fraction 0.25 give
                // 125. Row iTLat+1 gets the same blend, and the two results are then blended by
                // myLaF.
                final double w = grid[ilpi1] * (1 - myLoF) + grid[ilpi1 + 1] * myLoF;
                final double wp = gridp[ilpi1] * (1 - myLoF) + gridp[ilpi1 + 1] * myLoF;
                final float v = (float) (w * myLaM + wp * myLaF);
                altitudes[iLat][iLon] = v;
            }
        }
        return altitudes;
    }


    private ByteBuffer getAltitudesBytes0(int x, int y, int z, ColorFinder colorFinder) {

        // Allocates four bytes per pixel. The IntBuffer view writes through in big-endian order,
        // and since only the view's position moves, the returned buffer still reads from 0.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(4 * PIXELS_PER_TILE * PIXELS_PER_TILE);
        final IntBuffer intBuffer = byteBuffer.asIntBuffer();

        final int[] iifp = new int[PIXELS_PER_TILE << 1];
        final int[] ilp = new int[PIXELS_PER_TILE];
        final double[] shift = new double[PIXELS_PER_TILE];

        preCompute(x, z, divider, widthMinus1, iifp, ilp, shift);

        float[][] altitudes = new float[PIXELS_PER_TILE][PIXELS_PER_TILE];

        for (int iLat = 0; iLat < PIXELS_PER_TILE; iLat++) {
            final double phi = latitudeFromPixelY(y, iLat, z);

            final int latDeg = (int) (90.0 + phi) - 90;
            final double myLaT = (phi - (double) latDeg)*(double) divider;
            final int iBlueTLat = (int)myLaT;
            final double myLaG = (myLaT - iBlueTLat)*heightMinus1;
            final int iTLat = (int)myLaG;
            final double myLaF = myLaG - iTLat;
            final double myLaM = 1 - myLaF;

            short[] grid = null, gridp= null;

            int iifpi = 0, ilpi = 0, ilpi1 = 0, tileX=-1023, tileX1=-1;

            for (int iLon = 0; iLon < PIXELS_PER_TILE; iLon++, iifpi+=2) {

                if (tileX1 != iifp[iifpi+1] || tileX != iifp[iifpi]) {
                    tileX = iifp[iifpi];
                    tileX1  = iifp[iifpi+1];

                    final Grid myGrid = gridProvider.getGrid(latDeg, tileX, iBlueTLat, tileX1);
                    grid  = myGrid.data[iTLat];
                    gridp = myGrid.data[iTLat+1];
                }

                ilpi1 = ilp[ilpi];
                ilpi++;

                final double myLoF = shift[iLon];
                final double w = grid[ilpi1] * (1 - myLoF) + grid[ilpi1 + 1] * myLoF;
                final double wp = gridp[ilpi1] * (1 - myLoF) + gridp[ilpi1 + 1] * myLoF;
                final float v = (float) (w * myLaM + wp * myLaF);
                intBuffer.put(colorFinder.findColorForData(v));
            }
        }
        return byteBuffer;
    }

    @Override
    public float[][] getSamples(int x, int y, int z){
        return getAltitudes0(x, y, z);
    }

    @Override
    public ByteBuffer getSampleBytes(int x, int y, int z, ColorFinder colorFinder) {
        return getAltitudesBytes0(x, y, z, colorFinder);
    }

}
