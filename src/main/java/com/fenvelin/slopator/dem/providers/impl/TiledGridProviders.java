/*
 * Turns a height Future into a Grid, falling back to the given zeroGrid when the future is null,
 * fails, is interrupted or yields null.
 */
package com.fenvelin.slopator.dem.providers.impl;

import com.fenvelin.slopator.dem.Grid;

import java.util.concurrent.Future;

class TiledGridProviders {
    public static Grid getGridOrDefault(Future<short[][]> future, Grid zeroGrid) {
        short[][] heights = null;
        if (future != null)
            try {
                heights = future.get();
            } catch (final Exception ignored) {
            }
        return heights != null ? new Grid(heights) : zeroGrid;
    }
}
