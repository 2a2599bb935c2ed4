/*
 * Repeats Mercator's tile, pixel and coordinate conversions and adds an invalid tile index. Its
 * preCompute splits each pixel longitude of a tile into a whole-degree index and two nested cell
 * levels. Pixel conversions use pixel centres, while tile conversions use tile edges.
 */
package com.fenvelin.slopator.dem.google;

public class TiledMercator {

    protected TiledMercator() {
    }

    public static final int INVALID_TILE_INDEX = -1;

    public static final int PIXELS_PER_TILE = 256;

    private static final double HALF_PIXEL = 0.5;

    public static final int INVALID_LONGITUDE = -1023;

    public static final int MAX_ZOOM = 22;

    public static final int PIXELS_PER_TILE_LOG2 = 8;

    public static double longitudeFromPixelX(int pixelX, int zoom) {

        return longitudeFromPixelX(pixelX >> PIXELS_PER_TILE_LOG2, pixelX & 0xFF, zoom);
    }

    public static double latitudeFromTileY(int tileY, int zoom) {

        return StrictMath.atan(StrictMath.exp(StrictMath.PI - (StrictMath.PI * 2) * tileY / (1 << zoom))) / StrictMath.PI * 360 - 90d;
    }

    public static double latitudeFromPixelY(int tileY, int pixelY, int zoom) {

        return StrictMath.atan(StrictMath.exp(StrictMath.PI
                - (StrictMath.PI * 2) * (((tileY << PIXELS_PER_TILE_LOG2) + pixelY) + HALF_PIXEL) / (1 << (PIXELS_PER_TILE_LOG2 + zoom)))) / StrictMath.PI * 360.0
                - 90.0;
    }

    public static int tileYFromLatitude(double y, int zoom) {

        final double rad = y * StrictMath.PI / 180;
        return (int) (float) ((1 - StrictMath.log((StrictMath.sin(rad) + 1) / StrictMath.cos(rad)) / StrictMath.PI) * 0.5 * (1 << zoom));
    }

    /**
     * Fills ints in pairs per pixel (degree index at 2·xx, cell at 2·xx+1), so ints needs 512
     * entries; ints4 and doubles4 need 256.
     */
    static void preCompute(int tileX, int zoom, int maxUncompressedX, int maxUncompressedY, int[] ints, int[] ints4, double[] doubles4) {

        final double xStart = longitudeFromPixelX(tileX, 0, zoom);
        final double deltaX = dLongitudedZ(zoom);

        for (int xx = 0, uncomXdx = 0; xx < PIXELS_PER_TILE; xx++, uncomXdx += 2) {

            double x = xx * deltaX / PIXELS_PER_TILE + xStart;

            // Adding 180 before truncating makes the cast act as floor for longitudes of at least
            // -180: -0.25 becomes 179 - 180 = -1.
            int index = (int) (x + 180) - 180;
            ints[uncomXdx] = index;

            double f1 = (x - index) * maxUncompressedX;
            int cellx = (int) f1;
            ints[uncomXdx + 1] = cellx;

            // The leftover fraction of the first cell is scaled again: with x = 6.25,
            // maxUncompressedX 10 and maxUncompressedY 4, the result is index 6, cellx 2 and celly
            // 2, with fraction 0.
            f1 = (f1 - cellx) * maxUncompressedY;

            int celly = (int) f1;
            ints4[xx] = celly;

            doubles4[xx] = f1 - celly;

        }
    }

    public static double dLongitudedPix(int zoom) {
        return 360d / (1 << (PIXELS_PER_TILE_LOG2 + zoom));
    }

    public static double dLongitudedZ(int zoom) {
        return 360d / (1 << (zoom));
    }

    public static final int getPixelCount(int zoom) {
        return (1 << (PIXELS_PER_TILE_LOG2 + zoom));
    }

    public static final int getTileCount(int zoom) {
        return (1 << zoom);
    }

    public static double longitudeFromPixelX(int kx, int pixelX, int zoom) {

        // Shift binds looser than +, so the divisor is 1 << (8 + zoom); tile 0, pixel 0 at zoom 0
        // gives 0.5/256·360 - 180 = -179.296875.
        return ((kx << PIXELS_PER_TILE_LOG2) + pixelX + HALF_PIXEL) / (1 << PIXELS_PER_TILE_LOG2 + zoom) * 360.0d - 180.0d;
    }

    public static double longitudeFromTileX(int tileX, int zoom) {
        // Simple linear mapping...
        return ((double) tileX / (1 << zoom)) * 360.0d - 180.0d;
    }

    public static int tileXFromLongitude(double lng, int zoom) {
        // Simple linear mapping...
        return (int) (((lng + 180.0d) / 360.0d) * ((double) (1 << zoom)));
    }
}
