/*
 * Declares access to elevation grids split into sub-tiles addressed by four indices.
 */
package com.fenvelin.slopator.dem.providers;

import com.fenvelin.slopator.dem.Grid;

public interface TiledGridProvider {
    Grid getGrid(int iLon, int jLon, int iLat, int jLat) ;
    Grid[][] getGridArray(int iLon, int jLon, int iLat, int jLat) ;
    int getW();
    int getH();
    /**
     * getDivider gives the sub-tiles per degree and getDivLog2 its base-2 logarithm.
     */
    int getDivider();
    int getDivLog2();
    void clearCache();

}
