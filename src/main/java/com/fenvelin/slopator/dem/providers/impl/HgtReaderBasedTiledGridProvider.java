/*
 * Adapts an HgtReader, which serves whole-degree height arrays, to the tiled grid interface with a
 * single tile per degree: divLog2 is 0, so the divider is 1 and the tile indices are ignored.
 * Height arrays become Grid objects on demand. Any missing, failed or null read falls back to one
 * shared samples-by-samples zeroGrid.
 */
package com.fenvelin.slopator.dem.providers.impl;

import com.fenvelin.libs.maps.HgtReader;
import com.fenvelin.slopator.dem.Grid;
import com.fenvelin.slopator.dem.providers.TiledGridProvider;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class HgtReaderBasedTiledGridProvider implements TiledGridProvider {
    private final HgtReader hgtReader;
    private final int samples;
    private final Grid zeroGrid;

    HgtReaderBasedTiledGridProvider(HgtReader hgtReader) {
        this.hgtReader = hgtReader;
        this.samples = hgtReader.getSamples();
        this.zeroGrid = new Grid(samples, samples);
    }

    @Override
    public Grid getGrid(int iLat, int iLon, int iTileY, int iTileX) {
        // Starts from the fallback and replaces it only when the reader returns a non-null array;
        // interruption and failure leave zeroGrid.
        Grid grid = zeroGrid;
        Future<short[][]> future = hgtReader.getFuture(iLat, iLon);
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
        int iLatM1 = iLat - 1;
        int iLatP1 = iLat + 1;
        // Longitude wraps at ±180 (west of -180 is 179, east of 179 is -180); latitude does not.
        int iLonM1 = (-180 != iLon) ? iLon - 1 : 179;
        int iLonP1 = (179 != iLon) ? iLon + 1 : -180;

        // All five reads are requested before any wait, then arranged as a cross with latitude - 1
        // on top and null corners.
        Future<short[][]> futureLatM1 = hgtReader.getFuture(iLatM1, iLon);
        Future<short[][]> futureLonM1 = hgtReader.getFuture(iLat, iLonM1);
        Future<short[][]> futureLatLon = hgtReader.getFuture(iLat, iLon);
        Future<short[][]> futureLonP1 = hgtReader.getFuture(iLat, iLonP1);
        Future<short[][]> futureLatP1 = hgtReader.getFuture(iLatP1, iLon);

        return new Grid[][]
                {
                        {null, TiledGridProviders.getGridOrDefault(futureLatM1, zeroGrid), null},
                        {TiledGridProviders.getGridOrDefault(futureLonM1, zeroGrid), TiledGridProviders.getGridOrDefault(futureLatLon, zeroGrid), TiledGridProviders.getGridOrDefault(futureLonP1, zeroGrid)},
                        {null, TiledGridProviders.getGridOrDefault(futureLatP1, zeroGrid), null},
                };
    }

    @Override
    public int getDivider() { return 1<<getDivLog2();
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
        hgtReader.clearCache();
    }

    @Override
    public int getDivLog2() {
        return 0;
    }
}
