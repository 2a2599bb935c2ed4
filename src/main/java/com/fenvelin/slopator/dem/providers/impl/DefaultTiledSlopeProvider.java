/*
 * Computes slope arrays for sub-degree tiles directly, without keeping results itself. Each degree
 * cell is split into getDivider() tiles per axis, the tile's grid cross comes from the
 * TiledGridProvider, and Derivatives fills the slope array for that tile's latitude band. getSlope
 * maps a coordinate to its tile, optionally reuses the last tile through a SmartCache, and
 * bilinearly interpolates within the tile's array.
 */
package com.fenvelin.slopator.dem.providers.impl;

import com.fenvelin.slopator.dem.Derivatives;
import com.fenvelin.slopator.dem.Grid;
import com.fenvelin.slopator.dem.providers.TiledGridProvider;
import com.fenvelin.slopator.dem.providers.TiledProviderCore;
import com.fenvelin.slopator.dem.providers.TiledSlopeProvider;

import java.util.concurrent.TimeUnit;

class DefaultTiledSlopeProvider extends TiledProviderCore implements TiledSlopeProvider {

    DefaultTiledSlopeProvider(TiledGridProvider tiledGridProvider, double multiplier, double cellSize, int divLog2) {
        super(tiledGridProvider, multiplier, cellSize, divLog2, 1L, TimeUnit.NANOSECONDS);
    }


    /**
     * Fills the caller's array in place and returns it. The latitude band runs from iLat +
     * iTileY/dDivider to iLat + (iTileY+1)/dDivider; for example, iLat 45, divider 4 and tile 1
     * give 45.25 to 45.5.
     */
    protected float[][] getSlopesDirect(float[][] slopes, final int iLat, final int iLon, final int iTileY, final int iTileX) {
        Grid[][] gridArray = tiledGridProvider.getGridArray(iLat, iLon, iTileY, iTileX);
        Derivatives.getSlopes(slopes, gridArray, multiplier, cellSize, iLat + (double) iTileY / dDivider, iLat + (double) (iTileY + 1) / dDivider);
        return slopes;
    }

    @Override
    public float[][] getSlopes(final int iLat, final int iLon, final int iTileY, final int iTileX) {
        // A new array is made on each call, so repeated requests for one tile recompute it here.
        final float[][] slopes = new float[yLen][xLen];
        return getSlopesDirect(slopes, iLat, iLon, iTileY, iTileX);
    }

    @Override
    public int getDivider() {
        return iDivider;
    }

    @Override
    public int getW() {
        return tiledGridProvider.getW();
    }

    @Override
    public int getH() {
        return tiledGridProvider.getH();
    }

    @Override
    public void clearCache() {
        tiledGridProvider.clearCache();
        super.clearCache();
    }

    @Override
    public float getSlope(SmartCache cache, double lat, double lon) {
        // Offsetting before the cast rounds toward negative infinity for negative coordinates
        int iLat = (int) (90 + lat) - 90;
        // Example with divider 4 and lat -0.3: iLat is -1 and tilePosY is 2.8, so the tile row is
        // 2 and 0.8 of that row is left for interpolation.
        double tilePosY = iDivider * (lat - iLat);
        int iTileY = (int) tilePosY;

        int iLon = (int) (180 + lon) - 180;
        double tilePosX = iDivider * (lon - iLon);
        int iTileX = (int) tilePosX;

        float[][] slopes;
        if (cache == null) {
            //No cache supplied
            slopes = getSlopes(iLat, iLon, iTileY, iTileX);
        } else {
            // The SmartCache remembers a single tile. Consecutive lookups in the same tile reuse
            // its array, and a lookup in any other tile replaces it.
            if (cache.iTileY == iTileY && cache.iTileX == iTileX && cache.iLon == iLon && cache.iLat == iLat) {
                slopes = cache.slopes;
            } else {
                slopes = cache.slopes = getSlopes(iLat, iLon, iTileY, iTileX);
                cache.iLat = iLat;
                cache.iLon = iLon;
                cache.iTileY = iTileY;
                cache.iTileX = iTileX;
            }
        }
        // The fraction within the tile is scaled by the array's last index, so 0 maps to the first
        // sample and values just below 1 map to just before the last.
        return slopes != null
                ? interpolateSlopes(slopes, xLenM1 * (tilePosX - iTileX), yLenM1 * (tilePosY - iTileY))
                : 0;
    }

    /**
     * Bilinear blend of the four samples around (x, y). x must lie in [0, width - 1) and y in [0,
     * height - 1) so that iX + 1 and iY + 1 stay inside the array. Example x 2.25, y 0.5: weights
     * 0.375, 0.125, 0.375 and 0.125 fall on [0][2], [0][3], [1][2] and [1][3].
     */
    private static float interpolateSlopes(float[][] slopes, double x, double y) {
        int iX = (int) x;
        double fracX = x - iX;
        double oneM_fracX = 1.0 - fracX;

        int iY = (int) y;
        double fracY = y - iY;
        double oneM_fracY = 1.0 - fracY;

        double sumWeight = oneM_fracX * oneM_fracY * slopes[iY][iX];
        sumWeight += oneM_fracY * fracX * slopes[iY][iX + 1];
        sumWeight += oneM_fracX * fracY * slopes[iY + 1][iX];
        sumWeight += fracX * fracY * slopes[iY + 1][iX + 1];
        return (float) sumWeight;
    }
}
