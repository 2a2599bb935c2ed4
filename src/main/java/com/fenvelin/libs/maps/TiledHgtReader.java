/*
 * Reads elevations from HGT files split into square sub-tiles, loading each sub-tile on an
 * executor and caching its Future so concurrent and repeated lookups share one read. A file with
 * hgtSamples per side is cut into 2^divLog2 by 2^divLog2 sub-tiles that share their edge samples.
 * getElevationFromHgt locates the sub-tile and the fractional offsets within it and hands them to
 * the inherited getElevation. One instance is kept per divLog2 value.
 */
package com.fenvelin.libs.maps;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class TiledHgtReader extends AbstractHgtReader {

    public static final int DEFAULT_DIV_LOG2 = 2;
    public static final int MAX_DIV_LOG2 = 4;

    /**
     * One slot per divLog2 from 0 to 4; other values throw ArrayIndexOutOfBoundsException. Later
     * calls with the same divLog2 get the first instance, ignoring their other arguments.
     */
    private static final TiledHgtReader[] SINGLETONS = new TiledHgtReader[MAX_DIV_LOG2 + 1];

    /**
     * Divise par 2^divLog2 pour faire un SRTMTile
     */
    private final int divLog2;
    private final int divider;
    private final int tiledHgtSamples;
    private final int hgtSamples;

    public static TiledHgtReader getInstance(String directoryPath, int nullValue, int hgtSamples) {
        return getInstance(directoryPath, nullValue, hgtSamples, DEFAULT_DIV_LOG2);
    }

    public static synchronized TiledHgtReader getInstance(String directoryPath, int nullValue, int hgtSamples, int divLog2) {
        if (SINGLETONS[divLog2] == null) {
            SINGLETONS[divLog2] = new TiledHgtReader(directoryPath, nullValue, hgtSamples, divLog2);
        }
        return SINGLETONS[divLog2];
    }

    protected TiledHgtReader(String directoryPath, int nullValue, int hgtSamples, int divLog2) {
        super(directoryPath, nullValue);
        this.hgtSamples = hgtSamples;
        this.divLog2 = divLog2;
        this.divider = 1 << divLog2;
        // With 1201 samples and divLog2 2, this is (1200 >> 2) + 1 = 301, so neighbouring
        // sub-tiles share a row or column.
        this.tiledHgtSamples = ((hgtSamples - 1) >> divLog2) + 1;
    }

    public int getHgtTiledSamples() {
        return tiledHgtSamples;
    }

    @Override
    protected double getElevationFromHgt(double latitude, double longitude, double valueIfNoData) {
        int latitudeIndex = getLatitudeIndex(latitude);
        // If getLatitudeIndex returns 45 for 45.3, then gridY = 0.3 * 4 = 1.2, iTileY = 1 and dy =
        // 0.2.
        double gridY = (latitude - latitudeIndex) * divider;
        final int iTileY = (int)gridY;

        int longitudeIndex = getLongitudeIndex(longitude);
        // Une longitude de 180.0 est ramenée à -180.0
        double gridX = ((180.0 == longitude ? -180.0 : longitude) - longitudeIndex) * divider;
        final int iTileX = (int)gridX;

        // A null future means the file is missing, which yields valueIfNoData.
        Future<short[][]> future = getFuture(latitudeIndex, longitudeIndex, iTileY, iTileX);
        if(future != null) {
            try {
                short tile[][] = future.get();
                double dx = gridX - iTileX;
                double dy = gridY - iTileY;

                return getElevation(dy, dx, tile);
            }
            catch(InterruptedException | ExecutionException e) {
                // A failed read yields NaN, not valueIfNoData, and its Future stays cached, so
                // later lookups on that sub-tile also return NaN.
                return Double.NaN;
            }
        }
        return valueIfNoData; // On ne trouve pas de données pour cette coordonnées
    }

    public final int getDivLog2() {
        return divLog2;
    }

    public Future<short[][]> getFuture(final int latIndex, final int lonIndex, final int iTileY, final int iTileX) {
        int divLog2 = getDivLog2();

        // Packs the sub-tile row and column. Because lonIndex + 180 is below 512, the column part
        // fits in divLog2 + 9 bits. With divLog2 2, lat 45, lon 6, iTileY 1 and iTileX 3, this
        // gives 541 << 11 | 747 = 1108715.
        final Integer key = (((((latIndex+90)<<divLog2)+iTileY)<<(divLog2+9)) | (((lonIndex+180)<<divLog2)+iTileX));

        // The check-and-submit runs under the cache lock, so each sub-tile is submitted at most
        // once. Missing files are not cached and are re-checked on every call.
        synchronized(futureCache) {
            Future<short[][]> future = futureCache.get(key);
            if(future == null) {
                final File file = new File(directoryPath, getHgtFileName(latIndex, lonIndex));
                if(file.exists()) {
                    final Callable<short[][]> task = new Callable<short[][]>() {
                        @Override
                        public short[][] call() throws Exception {
                            return readTileSamples(file, iTileY, iTileX, new short[tiledHgtSamples][tiledHgtSamples]);
                        }
                    };
                    future = getExecutorService().submit(task);
                    futureCache.put(key, future);
                }
            }
            return future;
        }
    }

    private short[][] readTileSamples(File file, int tileY, int tileX, short[][] tileSamples) throws Exception {
        try(
                FileChannel channel = new FileInputStream(file).getChannel()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(tiledHgtSamples*2);
            // Byte offset of the sub-tile's top-left sample, counting sub-tile rows down from the
            // file's first row. With 1201 samples, divider 4, tileY 0 and tileX 1, it is (1201 *
            // 300 * 3 + 300) * 2 = 2162400.
            long position = ((((((hgtSamples*(tiledHgtSamples-1))*((divider-1)-tileY))+((tiledHgtSamples-1)*tileX)))*2));

            // Fills tileSamples from the last index down to 0, advancing one file row each step,
            // so index 0 holds the last row read.
            for(int row = tiledHgtSamples; row > 0; row--, position += hgtSamples*2) {
                channel.position(position);

                for(;;) {
                    if(channel.read(byteBuffer) < 0) throw new EOFException(file.getPath());

                    // Reads until the row buffer is full, because a single channel read may return
                    // fewer bytes. If the file is truncated, read returns -1 and the read fails.
                    if(byteBuffer.remaining() > 0) continue;

                    ((Buffer) byteBuffer).flip();
                    // Decodes the row as big-endian 16-bit signed values.
                    byteBuffer.order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(tileSamples[row-1]);
                    break;
                }
            }
        }
        return tileSamples;
    }

    /**
     * Reads synchronously, bypassing the Future cache, and returns null if the file is missing or
     * the read fails.
     */
    public short[][] readTileHgtFile(final int latIndex, final int lonIndex, final int tileY, final int tileX) {
        final File file = new File(directoryPath, getHgtFileName(latIndex, lonIndex));
        if(file.exists()) {
            try {
                return readTileSamples(file, tileY, tileX, new short[tiledHgtSamples][tiledHgtSamples]);
            }
            catch(Exception e) {
                return null;
            }
        }
        return null;
    }
}
