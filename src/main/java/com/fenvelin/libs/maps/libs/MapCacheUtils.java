package com.fenvelin.libs.maps.libs;

import com.fenvelin.libs.maps.BBOX;

public class MapCacheUtils {

    /**
     * Counts the tiles covering the bbox from level 5 up to likeMaxZoom.
     * <br>
     * WARNING: Not invoke this method with a big range of zoom levels, because it is very costly to compute!
     * @param provider
     * @param likeMaxZoom  If you pass a very high value, it will be treated as if it was back to the provider's max zoom level.
     * @return
     */
    public static int estimateNumOfTiles(PersistentRasterProvider provider, BBOX bbox, int maptileLimit, int likeMaxZoom) {
        return estimateNumOfTiles(provider, bbox, maptileLimit, 5, likeMaxZoom, true);
    }

    /**
     * WARNING: Not invoke this method with a big range of zoom levels, because it is very costly to compute!
     * @param toLevel  If you pass a very high value, it will be treated as if it was back to the provider's max zoom level.
     * @param comparePerdurance  when false, counting stops once maptileLimit is reached
     */
    public static int estimateNumOfTiles(PersistentRasterProvider provider, BBOX bbox, int maptileLimit, int fromLevel, int toLevel, boolean comparePerdurance) {
        // the final number
        int to = 0;

        // Levels above the source's maximum are clamped, so a huge toLevel costs no more than the
        // maximum.
        toLevel = StrictMath.min(toLevel, provider.getSourceMaxZoomLevel());

        for (int zoom = fromLevel; zoom <= toLevel; zoom++) {
            // Tile X grows with longitude, so xmax gives the highest column and the loop runs from
            // xmin's column up.
            int tileXStart = MercatorUtils.tileXFromLongitude(bbox.xmax, zoom);
            int tileXEnd = MercatorUtils.tileXFromLongitude(bbox.xmin, zoom);
            // Tile Y grows southward, so ymin (south) gives the largest row.
            int tileYStart = MercatorUtils.tileYFromLatitude(bbox.ymin, zoom);
            int tileYEnd = MercatorUtils.tileYFromLatitude(bbox.ymax, zoom);

            for (int tileX = tileXEnd; tileX <= tileXStart; tileX++) {
                for (int tileY = tileYEnd; tileY <= tileYStart; tileY++) {
                    to++;
                    // With comparePerdurance false, counting stops at maptileLimit and returns
                    // that limit.
                    if (!comparePerdurance && to >= maptileLimit) {
                        return maptileLimit;
                    }
                }
            }
        }
        return to;
    }

    /**
     * Estimates the size of the area from level 5 up to likeMaxZoom.
     *
     * @param provider
     * @param bbox
     * @param likeMaxZoom  If you pass a very high value, it will be treated as if it was back to the provider's max zoom level.
     * @return
     */
    public static long estimateSize(PersistentProvider provider, BBOX bbox, int likeMaxZoom) {
        // fromLevel = 5
        return estimateSize(provider, bbox, 5, likeMaxZoom, true);
    }

    public static long estimateSize(PersistentProvider provider, BBOX bbox, int fromLevel, int toLevel, boolean comparePerdurance) {
        if (provider instanceof PersistentVectorProvider) {
            return ((PersistentVectorProvider)provider).estimateSize(bbox);
        }
        // Raster size is average tile bytes times the tile count; the count is capped by 500000
        // only when comparePerdurance is false.
        return ((PersistentRasterProvider)provider).getAverageTileSize() * estimateNumOfTiles(((PersistentRasterProvider) provider), bbox, 500000, fromLevel, toLevel, comparePerdurance);
    }

    public static boolean isAreaTooLarge(PersistentProvider built, BBOX bbox, int zoomMax, int maptileLimit, double areaLimitKm2) {
        // provider can be either raster or vector
        if (built instanceof PersistentVectorProvider) {
            final double bboxArea = bbox.getAreaKm2();
            if (bboxArea > areaLimitKm2)
            {
                return true;
            } else return false;
        } else {
            // Counting starts at level 4 and stops early one tile past maptileLimit, which is enough to
            // compare against maptileLimit.
            int estimatedTiles = estimateNumOfTiles((PersistentRasterProvider) built, bbox, maptileLimit + 1, 4, zoomMax, false);
            if (estimatedTiles > maptileLimit) {
                return true;
            }
        }
        return false;
    }


}
