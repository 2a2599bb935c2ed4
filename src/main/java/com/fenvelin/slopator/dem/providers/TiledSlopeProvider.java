/*
 * Declares sub-tiled slope access, either as whole arrays by four indices or as single slopes at a
 * coordinate through a caller-held SmartCache.
 */
package com.fenvelin.slopator.dem.providers;

public interface TiledSlopeProvider {

    float[][] getSlopes(int iLon, int jLon, int iLat, int jLat) ;

    float getSlope(SmartCache smartCache, double longitude, double latitude);

    int getDivider();

    int getW();

    int getH();

    void clearCache();

    /**
     * Mutable holder for the last tile indices and their slope array; it starts reset.
     */
    class SmartCache {
        public int iLat, iLon, iTileY, iTileX;
        public float[][] slopes;

        public SmartCache() {
            reset();
        }

        /**
         * Sets every index to -Short.MAX_VALUE and drops the cached array.
         */
        public void reset() {
            this.iTileX = -Short.MAX_VALUE;
            this.iTileY = -Short.MAX_VALUE;
            this.iLon = -Short.MAX_VALUE;
            this.iLat = -Short.MAX_VALUE;
            this.slopes = null;
        }
    }
}
