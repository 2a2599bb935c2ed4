/*
 * Maps positions to one-degree cells and file names, and interpolates elevations inside a loaded
 * grid; the concrete readers fetch the files and fill futureCache. The executor has a fixed number
 * of threads set at construction, and futureCache is shared between threads under its own lock.
 * Cells are found by flooring the coordinates, so the file for a position depends only on the
 * whole degrees south and west of it.
 */
package com.fenvelin.libs.maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the readers of HGT (SRTM) elevation files. A file covers one degree cell and is named
 * after its south-west corner, e.g. N50E004.hgt for 50..51 N, 4..5 E. Readers load the cells (or
 * parts of them) on an executor and keep one Future per loaded grid in futureCache. A grid is an
 * array of rows where row 0 is the southern edge and column 0 the western edge.
 * Elevations are in meters; NaN means that no elevation is known.
 */
public abstract class AbstractHgtReader {

    /**
     * Value of a missing (void) sample in SRTM files.
     */
    public static final short HGT_VOID = Short.MIN_VALUE;

    protected final String directoryPath;
    /**
     * Keyed by an Integer chosen by the subclass; clearCache locks this map, so code that reads or
     * fills it takes the same lock.
     */
    protected final HashMap<Integer, Future<short[][]>> futureCache = new HashMap<>();
    private final ExecutorService executorService;

    /**
     * @param directoryPath where the HGT files are (a directory, or a URL prefix for HTTP readers)
     * @param parallelism   number of threads loading the files
     */
    protected AbstractHgtReader(String directoryPath, int parallelism) {
        this.directoryPath = directoryPath;
        // newFixedThreadPool refuses a parallelism below 1 with IllegalArgumentException.
        this.executorService = Executors.newFixedThreadPool(parallelism);
    }

    protected ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * The elevation at a position, NaN when no file holds it.
     */
    public double getElevationFromHgt(double latitude, double longitude) {
        return getElevationFromHgt(latitude, longitude, Double.NaN);
    }

    /**
     * The elevation at a position, defaultElevationValue when no file holds it.
     */
    protected abstract double getElevationFromHgt(double latitude, double longitude, double defaultElevationValue);

    /**
     * Drops every loaded grid, so that files added or replaced since are read again.
     */
    public void clearCache() {
        synchronized (futureCache) {
            // Only the references are dropped: futures already held by callers, and loads still
            // running, are not cancelled.
            futureCache.clear();
        }
    }

    /**
     * Bilinear interpolation inside a grid.
     *
     * @param latitudeOffset  position from the southern edge, 0 to 1
     * @param longitudeOffset position from the western edge, 0 to 1
     * @return the elevation, NaN if one of the four samples around is void
     */
    protected double getElevation(double latitudeOffset, double longitudeOffset, short[][] data) {
        // The grid is taken as square, since data.length serves both axes, and it needs at least
        // two samples per side.
        final int last = data.length - 1;
        final double y = latitudeOffset * last;
        final double x = longitudeOffset * last;
        int y0 = (int) y;
        int x0 = (int) x;
        // At an offset of exactly 1 the start would be the last sample, with no neighbour beyond
        // it; clamping uses the last cell with a fraction of 1 instead. For a 3 by 3 grid,
        // latitudeOffset 0.75 gives y 1.5, y0 1, dy 0.5, and longitudeOffset 1 gives x 2, clamped
        // to x0 1 with dx 1.
        if (y0 >= last) y0 = last - 1;
        if (x0 >= last) x0 = last - 1;
        final double dy = y - y0;
        final double dx = x - x0;

        final short h00 = data[y0][x0];
        final short h01 = data[y0][x0 + 1];
        final short h10 = data[y0 + 1][x0];
        final short h11 = data[y0 + 1][x0 + 1];
        if (h00 == HGT_VOID || h01 == HGT_VOID || h10 == HGT_VOID || h11 == HGT_VOID) {
            return Double.NaN;
        }
        // Interpolates along the southern row, then the northern row, then between them. With the
        // example above and samples h00 100, h01 200, h10 300, h11 400: south 200, north 400,
        // result 300.
        final double south = h00 + (h01 - h00) * dx;
        final double north = h10 + (h11 - h10) * dx;
        return south + (north - south) * dy;
    }

    /**
     * Index of the one-degree cell holding the latitude (its southern edge).
     */
    public static int getLatitudeIndex(double latitude) {
        // Floor rather than a cast: -0.5 gives -1, the cell 1 S, where truncation would give 0.
        return (int) StrictMath.floor(latitude);
    }

    /**
     * Index of the one-degree cell holding the longitude (its western edge); 180 is the same
     * meridian as -180.
     */
    public static int getLongitudeIndex(double longitude) {
        // Folding 180 to -180 keeps the index in -180..179, so E180 is never asked for; 179.9
        // still gives 179.
        if (longitude == 180.0) return -180;
        return (int) StrictMath.floor(longitude);
    }

    /**
     * File name of a cell, e.g. N50E004.hgt, S01W072.hgt.
     */
    public static String getHgtFileName(int iLat, int iLon) {
        // Locale.US keeps ASCII digits; latitude takes two digits and longitude three, e.g. 0, 0
        // gives N00E000 and -33, 151 gives S33E151.
        return String.format(Locale.US, "%s%02d%s%03d.hgt",
                iLat < 0 ? "S" : "N", Math.abs(iLat),
                iLon < 0 ? "W" : "E", Math.abs(iLon));
    }

    /**
     * File name of the cell holding a position.
     */
    public static String getHgtFileName(double latitude, double longitude) {
        return getHgtFileName(getLatitudeIndex(latitude), getLongitudeIndex(longitude));
    }

    /**
     * File names of every cell that the box from (lat1, lon1) to (lat2, lon2) meets.
     */
    public static ArrayList<String> getHgtFileNames(double lat1, double lon1, double lat2, double lon2) {
        ArrayList<String> names = new ArrayList<>();
        // Taking min and max lets the corners come in any order. A box from 50.5, 4.2 to 51.2, 3.9
        // spans latitude cells 50 and 51 and longitude cells 3 and 4, giving N50E003, N50E004,
        // N51E003, N51E004 in that order; an edge on a whole degree, such as latitude 51.0, adds
        // the cell north of it.
        int iLatMin = getLatitudeIndex(StrictMath.min(lat1, lat2));
        int iLatMax = getLatitudeIndex(StrictMath.max(lat1, lat2));
        int iLonMin = getLongitudeIndex(StrictMath.min(lon1, lon2));
        int iLonMax = getLongitudeIndex(StrictMath.max(lon1, lon2));
        for (int iLat = iLatMin; iLat <= iLatMax; iLat++) {
            for (int iLon = iLonMin; iLon <= iLonMax; iLon++) {
                names.add(getHgtFileName(iLat, iLon));
            }
        }
        return names;
    }
}
