/*
 * Declares access to elevation grids by two indices, plus their dimensions and a default-grid
 * test.
 */
package com.fenvelin.slopator.dem.providers;

import com.fenvelin.slopator.dem.Grid;

public interface GridProvider {

    Grid getGrid(int iLon, int iLat);
    Grid[][] getGridArray(int iLon, int iLat);
    int getW();
    int getH();
    boolean isDefault(Grid g);

}
