/*
 * Builds elevation grids for sub-degree tiles read through a TiledHgtReader, with 2^divLog2 tiles
 * per axis in each degree cell. getGrid fetches one tile. getGridArray finds the four edge
 * neighbours of a tile, carrying into the adjacent degree cell when a tile index leaves
 * 0..divider-1, and returns them as a cross around the centre tile. Missing or failed reads become
 * the shared samples-by-samples zeroGrid.
 */
package com.fenvelin.slopator.dem.providers.impl;

import com.fenvelin.libs.maps.TiledHgtReader;
import com.fenvelin.slopator.dem.Grid;
import com.fenvelin.slopator.dem.providers.TiledGridProvider;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class TiledHgtReaderBasedTiledGridProvider implements TiledGridProvider {
    private final TiledHgtReader tiledHgtReader;
    private final int divLog2;
    private final int divider;
    private final int samples;
    private final Grid zeroGrid;

    public TiledHgtReaderBasedTiledGridProvider(TiledHgtReader tiledHgtReader) {
        this.tiledHgtReader = tiledHgtReader;
        this.divLog2 = tiledHgtReader.getDivLog2();
        // Tiles per degree on each axis; for example, divLog2 2 gives 4.
        this.divider = 1 << divLog2;
        this.samples = tiledHgtReader.getHgtTiledSamples();
        this.zeroGrid = new Grid(samples, samples);
    }

    @Override
    public Grid getGrid(int iLat, int iLon, int iTileY, int iTileX) {
        // Falls back to zeroGrid on a null future, interruption, failure or a null height array.
        Grid grid = zeroGrid;
        Future<short[][]> future = tiledHgtReader.getFuture(iLat, iLon, iTileY, iTileX);
        if (future != null) {
            try {
                short[][] heights = future.get();
                if (heights != null)
                    grid = new Grid(heights);
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
        return grid;
    }

    @Override
    public Grid[][] getGridArray(int iLat, int iLon, int iTileY, int iTileX) {
        int iTileYM1 = iTileY - 1;
        int iTileYP1 = iTileY + 1;
        int iLatM1 = iLat;
        int iLatP1 = iLat;

        // Stepping below row 0 or past the last row carries into the next degree. With divider 4,
        // row 0 looks at row 3 of iLat - 1, and row 3 looks at row 0 of iLat + 1. Latitude itself
        // is not wrapped.
        if (iTileYM1 < 0) {
            iTileYM1 = divider - 1;
            iLatM1 = iLat - 1;
        }
        if (iTileYP1 == divider) {
            iTileYP1 = 0;
            iLatP1 = iLat + 1;
        }

        int iTileXM1 = iTileX - 1;
        int iTileXP1 = iTileX + 1;
        int iLonM1 = iLon;
        int iLonP1 = iLon;

        // Columns carry the same way, and longitude also wraps: column 3 of iLon 179 has its right
        // neighbour in column 0 of -180.
        if (iTileXM1 < 0) {
            iTileXM1 = divider - 1;
            iLonM1 = (-180 != iLon) ? iLon - 1 : 179;
        }
        if (iTileXP1 == divider) {
            iTileXP1 = 0;
            iLonP1 = (179 != iLon) ? iLon + 1 : -180;
        }

        // Vertical neighbours keep the centre column and longitude, and horizontal ones keep the
        // centre row and latitude. All five reads start before any wait, and the corners of the
        // cross stay null.
        Future<short[][]> futureLatM1 = tiledHgtReader.getFuture(iLatM1, iLon, iTileYM1, iTileX);
        Future<short[][]> futureLonM1 = tiledHgtReader.getFuture(iLat, iLonM1, iTileY, iTileXM1);
        Future<short[][]> futureLatLon = tiledHgtReader.getFuture(iLat, iLon, iTileY, iTileX);
        Future<short[][]> futureLonP1 = tiledHgtReader.getFuture(iLat, iLonP1, iTileY, iTileXP1);
        Future<short[][]> futureLatP1 = tiledHgtReader.getFuture(iLatP1, iLon, iTileYP1, iTileX);

        return new Grid[][]
                {
                        {null, TiledGridProviders.getGridOrDefault(futureLatM1, zeroGrid), null},
                        {TiledGridProviders.getGridOrDefault(futureLonM1, zeroGrid), TiledGridProviders.getGridOrDefault(futureLatLon, zeroGrid), TiledGridProviders.getGridOrDefault(futureLonP1, zeroGrid)},
                        {null, TiledGridProviders.getGridOrDefault(futureLatP1, zeroGrid), null},
                };
    }

    @Override
    public int getDivLog2() {
        return divLog2;
    }

    @Override
    public int getDivider() {
        return divider;
    }

    @Override
    public int getW() {
        return samples;
    }

    @Override
    public int getH() {
        return samples;
    }

    @Override
    public void clearCache() {
        tiledHgtReader.clearCache();
    }
}
