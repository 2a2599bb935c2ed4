/*
 * Declares slope lookups, either as whole arrays or as single values through a SmartCache.
 */
package com.fenvelin.slopator.dem.providers;

public interface SlopeProvider {

    float[][] getSlopes(int iLon, int jLon, int iLat, int jLat);

    float getSlope(TiledSlopeProvider.SmartCache smartCache, double lat, double lon);

}
