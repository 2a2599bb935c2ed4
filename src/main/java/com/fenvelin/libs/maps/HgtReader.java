package com.fenvelin.libs.maps;

import com.fenvelin.libs.util.GLog;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Reads HGT elevation tiles, from files in directoryPath or from HTTP in the subclass, on an
 * executor, and caches one Future per one-degree tile.
 */
public class HgtReader extends AbstractHgtReader {

    public static final int HGT_ROW_LENGTH_SRTM1 = 3601;
    public static final int HGT_ROW_LENGTH_SRTM3 = 1201;

    /**
     * Number of bits used for the longitude part of the cache key
     */
    private static final int LONGITUDE_BITS = 9;

    private static HgtReader singleton;
    /**
     * Only the first call's arguments take effect; later calls return the same instance whatever
     * they pass.
     */
    public static synchronized HgtReader getInstance(String path, int pallelism, int hgtRowSize) {
        if (singleton == null) {
            // important to use only one instance of the HgtReader so both its caches are centralized
            GLog.v("----- INSTANCIATING HgtReader -----");
            singleton = new HgtReader(path, pallelism, hgtRowSize);
        }

        return singleton;
    }


    protected final int hgtSamplesPerRow;
    protected HgtReader(String path, int parallelism, int hgtRowSize) {
        super(path, parallelism);
        this.hgtSamplesPerRow = hgtRowSize;
        GLog.v("----- [HgtReader] " +
                "newFixedThreadPool(PARALLELISM) " +
                "-----");
    }

    @Override
    protected double getElevationFromHgt(double latitude, double longitude, double defaultElevationValue) {
        // Subtracting after offsetting truncates toward the tile origin for positive coordinates.
        // Example: 50.7 gives 140 - 90 = 50.
        final int iLat = (int) (90d + latitude) - 90;
        final int iLon;

        // Longitude 180 is mapped onto tile -180, and the in-tile offset is forced to 0.
        if(180.0 == longitude){
            iLon = (int) (180d + (-180.0)) - 180;
        }
        else{
            iLon = (int) (180d + longitude) - 180;
        }

        final Future<short[][]> future = getFuture(iLat, iLon);

        if (future != null) {
            try {
                final short[][] data = future.get();
                if(180.0 == longitude){
                    return getElevation(latitude-iLat,0,data);
                }
                else{
                    return getElevation(latitude-iLat,longitude-iLon,data);
                }
            } catch (InterruptedException | ExecutionException e) {
                // An interrupted or failed load gives NaN, while a tile with no file gives
                // defaultElevationValue.
                return Double.NaN;
            }
        }
        return defaultElevationValue;
    }

    /**
     * Rows and columns is square-sized, so returns length of a single column, or row.
     *
     * @return Image/array sample size per line
     */
    public int getSamples() {
        return hgtSamplesPerRow;
    }

    /**
     * Return the 3601x3601 or 1201x1201 data array for a single HGT file
     *
     * @param _iLat latitude as integer
     * @param _iLon longitude as integer
     * @return elevation array or null if no data available
     */
    public short[][] getData(final int _iLat, final int _iLon) {
        final Future<short[][]> future = getFuture(_iLat, _iLon);

        if (future != null) {
            try {
                return future.get();
            } catch (InterruptedException | ExecutionException e) {
                GLog.w("Cannot get data for Hgt file: " + _iLat + "," + _iLon , e);
            }
        }
        return null;
    }

    /**
     * Creates a Callable to with the task of getting a HGT grid
     *
     * @param iLat latitude signed integer
     * @param iLon longitude signed integer
     * @return Callable task
     */
    protected Callable<short[][]> getCallable(final int iLat, final int iLon) {
        Callable<short[][]> c = null;
        final String hgtFileName = getHgtFileName(iLat, iLon);
        final String fullPath = new File(directoryPath, hgtFileName).getPath();

        if (new File(fullPath).exists()) {
            // The array is allocated when the task is created and filled later when it runs on the
            // executor.
            final short[][] data = new short[hgtSamplesPerRow][hgtSamplesPerRow];

            c = new Callable<short[][]>() {
                @Override
                public short[][] call() throws Exception {
                    readHgtFile0(fullPath, data);
                    return data;
                }
            };
        }

        return c;
    }

    /**
     * Creates/Gets a Future for a HGT grid
     *
     * @param iLat latitude signed integer
     * @param iLon longitude signed integer
     * @return Future to grab the data (sometimes) sometime in the future, or null if no more data available for the
     * specified lat/lon
     */
    public Future<short[][]> getFuture(final int iLat, final int iLon) {
        // Packs the tile into one int, with latitude in the high bits and longitude in the low 9
        // bits. 9 bits hold 0..511, which covers iLon+180 in 0..360. Example: lat 50, lon 4 gives
        // (140<<9)+184 = 71864.
        final Integer key = ((iLat + 90) << LONGITUDE_BITS) + (iLon + 180);
        Future<short[][]> future;
        // Lookup and insert happen under one lock, so each tile is submitted at most once. A tile
        // with no file is not cached, and the file check is repeated on every call.
        synchronized (futureCache) {
            future = futureCache.get(key);
            if (future == null) {
                final Callable<short[][]> c = getCallable(iLat, iLon);
                if (c != null) {
                    future = getExecutorService().submit(c);
                    futureCache.put(key, future);
                }
            }
        }
        return future;
    }



    /**
     * Read HGT file contents to elevation table
     *
     * @param _path HGT file path
     * @param _data Elevation
     * @throws Exception If any file reading errors occur.
     */
    private short[][] readHgtFile0(final String _path, final short[][] _data)
            throws Exception {
        try (final FileChannel fc = new FileInputStream(_path).getChannel()) {
            // Careful here, BB needs to be even-length (ShortBuffer)
            final ByteBuffer buffer = ByteBuffer.allocate(2 * hgtSamplesPerRow);
            int y = hgtSamplesPerRow;

            while (y > 0) {
                do {
                    // Loops until the buffer is full, because one read may return fewer bytes. If
                    // the file ends early, read returns -1 and an EOFException is thrown.
                    if (fc.read(buffer) < 0) {
                        throw new EOFException("Unexpected end of HGT file: " + _path);
                    }
                } while (buffer.remaining() > 0);

                // Flip and dump buffer info ascending Y
                buffer.flip();
                // Rows are stored from the last index down, so data[0] holds the last row in the
                // file.
                buffer.order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(_data[--y]);
            }
        }

        return _data;
    }
}
