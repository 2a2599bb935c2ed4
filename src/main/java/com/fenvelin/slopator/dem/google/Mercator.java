/*
 * Converts between longitude or latitude and Web Mercator tile and pixel coordinates for 256-pixel
 * tiles at a given zoom. It also maps the pixels of a tile onto cells of grids indexed by whole
 * degrees of longitude. Pixel conversions measure at pixel centres through the half-pixel offset,
 * while tile conversions measure at tile edges.
 */
package com.fenvelin.slopator.dem.google;

/**
 * x = longitude
 * y = latitude
 * pixel = 256x256 images
 * tile = X,Y tile positions
 */
public class Mercator {

    protected Mercator() {
    }

    public static final int PIXELS_PER_TILE = 256;

    private static final double HALF_PIXEL = 0.5;

    /**
     * Lies below -180, so it never equals a floored longitude; the samplers start with it to force
     * a grid load on the first pixel.
     */
    public static final int INVALID_LONGITUDE = -1023;

    public static final int MAX_ZOOM = 22;

    public static final int PIXELS_PER_TILE_LOG2 = 8;

    public static double longitudeFromPixelX(int pixelX, int zoom) {

        return longitudeFromPixelX(pixelX >> PIXELS_PER_TILE_LOG2, pixelX & 0xFF, zoom);
    }

    public static double latitudeFromTileY(int tileY, int zoom) {

        // Inverse Mercator at the tile's top edge: tileY = 2^(zoom-1) gives exp(0) = 1, then atan
        // = π/4, 90 - 90 = 0, the equator; tileY 0 gives about 85.05 degrees.
        return StrictMath.atan(StrictMath.exp(StrictMath.PI - (StrictMath.PI * 2) * tileY / (1 << zoom))) / StrictMath.PI * 360 - 90d;
    }

    public static double latitudeFromPixelY(int tileY, int pixelY, int zoom) {

        return StrictMath.atan(StrictMath.exp(StrictMath.PI
                - (StrictMath.PI * 2) * (((tileY << PIXELS_PER_TILE_LOG2) + pixelY) + HALF_PIXEL) / (1 << (PIXELS_PER_TILE_LOG2 + zoom)))) / StrictMath.PI * 360.0
                - 90.0;
    }

    public static int tileYFromLatitude(double y, int zoom) {

        final double rad = y * StrictMath.PI / 180;
        // Casting through float first rounds values lying within float precision below a whole
        // number up to it, and only then truncates.
        return (int) (float) ((1 - StrictMath.log((StrictMath.sin(rad) + 1) / StrictMath.cos(rad)) / StrictMath.PI) * 0.5 * (1 << zoom));
    }

    /**
     * For xx = 0..255, x is the pixel's longitude. Its floor goes to aa, and the fractional degree
     * times gridMaxIndex splits into cell bb and remainder cc. With gridMaxIndex 1200 and x = 6.25
     * this gives aa 6, bb 300, cc 0; x = -0.25 floors to -1 with fraction 0.75.
     */
    static void longitudeRelated(int tileX, int zoom, int gridMaxIndex, int[] aa, int[] bb, double[] cc) {
        final double xStart = longitudeFromPixelX(tileX, 0, zoom);
        final double deltaX = dLongitudedZ(zoom);

        for (int xx = 0; xx < Mercator.PIXELS_PER_TILE; xx++) {
            double x = xx * deltaX / PIXELS_PER_TILE + xStart;
            double idx = Math.floor(x);
            int index = (int) idx;
            aa[xx] = index;

            double f1 = (x - idx) * gridMaxIndex;
            int cellx = (int) f1;
            bb[xx] = cellx;
            cc[xx] = f1 - cellx;
        }
    }

    public static double dLongitudedPix(int zoom) {
        return 360d / (1 << (PIXELS_PER_TILE_LOG2 + zoom));
    }

    public static double dLongitudedZ(int zoom) {
        return 360d / (1 << (zoom));
    }

    /**
     * Up to MAX_ZOOM the shift stays at most 1 << 30, within int range.
     */
    public static final int getPixelCount(int zoom) {
        return (1 << (PIXELS_PER_TILE_LOG2 + zoom));
    }

    public static final int getTileCount(int zoom) {
        return (1 << zoom);
    }

    public static double longitudeFromPixelX(int tileX, int pixelX, int zoom) {
        return ((tileX << PIXELS_PER_TILE_LOG2) + pixelX + HALF_PIXEL) / (1 << PIXELS_PER_TILE_LOG2 + zoom) * 360.0d - 180.0d;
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
