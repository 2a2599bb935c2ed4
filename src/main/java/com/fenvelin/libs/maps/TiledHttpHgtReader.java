/*
 * Looks up elevations from HGT grids fetched over HTTP, downloading only one square tile of a file
 * instead of the whole grid. getElevationFromHgt turns a position into a one-degree cell and a
 * tile within it. It asks getFuture for a cached or newly submitted background download of that
 * tile, waits for it, and interpolates inside the tile with the inherited getElevation. Each
 * download issues one HTTP Range request per tile row. Instances are kept per divLog2, so later
 * calls with the same divLog2 get the first instance whatever other arguments they pass.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.libs.util.GLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Deprecated
public class TiledHttpHgtReader extends AbstractHgtReader {
    /**
     * 2 splits each side into 4, giving 16 tiles per file. MAX_DIV_LOG2 sizes SINGLETONS, so a
     * divLog2 outside 0..4 throws ArrayIndexOutOfBoundsException in getInstance.
     */
    public static final int DEFAULT_DIV_LOG2 = 2;
    public static final int MAX_DIV_LOG2 = 4;
    private static final TiledHttpHgtReader[] SINGLETONS = new TiledHttpHgtReader[MAX_DIV_LOG2 + 1];

    /**
     * hgtSamples is the number of samples per row of the whole file, divider is the number of
     * tiles per side, and tiledHgtSamples is the number of samples per tile side.
     */
    private final int hgtSamples, divider, tiledHgtSamples, divLog2;

    /** Singleton instance of TiledHttpHgtReader, dividing the hgt into 2^{@code DEFAULT_DIV_LOG2}² tiles */
    public static TiledHttpHgtReader getInstance(String directoryPath, int hgtPixelWidth, int hgtSamples) {
        return getInstance(directoryPath, hgtPixelWidth, hgtSamples, DEFAULT_DIV_LOG2);
    }

    /** Singleton instance of {@code TiledHttpHgtReader}, dividing the hgt into 2^{@code divLog2}² tiles */
    public static synchronized TiledHttpHgtReader getInstance(String directoryPath, int hgtPixelWidth, int hgtSamples, int divLog2) {
        // The method is synchronized, so only one instance is ever created per divLog2.
        if (SINGLETONS[divLog2] == null) {
            SINGLETONS[divLog2] = new TiledHttpHgtReader(directoryPath, hgtPixelWidth, hgtSamples, divLog2);
        }
        return SINGLETONS[divLog2];
    }

    protected TiledHttpHgtReader(String directoryPath, int hgtPixelWidth, int hgtSamples, int divLog2) {
        super(directoryPath, hgtPixelWidth);
        this.hgtSamples = hgtSamples;
        this.divLog2 = divLog2;
        this.divider = 1 << divLog2;
        // Adjacent tiles share their border row and column, so interpolation at a tile edge never
        // needs a second tile. For example, 1201 samples with divLog2 2 gives (1200 >> 2) + 1 =
        // 301.
        this.tiledHgtSamples = ((hgtSamples - 1) >> divLog2) + 1;
    }

    public int getHgtTiledSamples() {
        return tiledHgtSamples;
    }

    @Override
    protected double getElevationFromHgt(double lat, double lng, double defaultElevation) {
        int iLat = getLatitudeIndex(lat);
        // yd is the position inside the cell in tile units, y is the tile row counted from the
        // south, and yd - y is the fraction within that tile. For example, lat 45.6 with iLat 45
        // and divider 4 gives yd 2.4, y 2 and 0.4.
        double yd = (lat - iLat) * divider;
        int y = (int) yd;
        int iLng = getLongitudeIndex(lng);
        // Longitude 180 is measured as -180 before iLng is subtracted.
        double xd = ((lng == 180d ? -180d : lng) - iLng) * divider;
        int x = (int) xd;
        double elevation = defaultElevation;
        Future<short[][]> futureHgtTiles = getFuture(iLat, iLng, y, x);
        if (futureHgtTiles != null) {
            try {
                short[][] hgts = futureHgtTiles.get();
                elevation = getElevation(yd - y, xd - x, hgts);
            } catch (InterruptedException | ExecutionException e) {
                // An interrupted wait or a failed download yields NaN rather than
                // defaultElevation. The failed future is replaced on the next getFuture call.
                elevation = Double.NaN;
            }
        }
        return elevation;
    }

    public final int getDivLog2() {
        return divLog2;
    }

    public Future<short[][]> getFuture(int iLat, int iLng, int y, int x) {
        // Packs the cell and tile into one int. The longitude part stays below 360 << divLog2,
        // which is under 2^(9+divLog2), so it never reaches the shifted latitude part. For
        // example, divLog2 2, iLat 45, y 2, iLng 6 and x 1 give (542 << 11) | 745 = 1110761.
        Integer integer = ((((iLat + 90) << divLog2) + y) << (divLog2 + 9)) | (((iLng + 180) << divLog2) + x);
        // Lookup and insert happen under one lock, so concurrent callers for the same tile share a
        // single download.
        synchronized (futureCache) {
            Future<short[][]> futureHgtTiles = futureCache.get(integer);
            // Pending or successful futures are reused, while failed or cancelled ones are
            // resubmitted so that an error is retried.
            if (futureHgtTiles == null || hasFailed(futureHgtTiles)) {
                String hgtFileName = getHgtFileName(iLat, iLng);
                String fullUrl = directoryPath + hgtFileName;
                Callable<short[][]> worker = new Callable<short[][]>() {
                    @Override
                    public short[][] call() throws Exception {
                        return readTileHgtFile0(fullUrl, y, x, new short[tiledHgtSamples][tiledHgtSamples]);
                    }
                };
                futureHgtTiles = getExecutorService().submit(worker);
                futureCache.put(integer, futureHgtTiles);
            }
            return futureHgtTiles;
        }
    }

    /**
     * Only futures that are already done are inspected, so get() here returns at once. An
     * interrupt is re-flagged and treated as not failed.
     */
    private static boolean hasFailed(Future<?> future) {
        if (!future.isDone()) {
            return false;
        }
        try {
            future.get();
            return false;
        } catch (ExecutionException | CancellationException e) {
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Lecture d'une tuile du fichier hgt par requêtes HTTP partielles (Range), ligne par ligne.
     *
     * @param fullUrl adresse http du fichier hgt à lire
     * @param y       index de la tuile en latitude
     * @param x       index de la tuile en longitude
     * @param hgts    contient les valeurs à retourner
     * @return une matrice 2D contenant les données d'élévation
     */
    private short[][] readTileHgtFile0(String fullUrl, int y, int x, short[][] hgts) throws Exception {
        GLog.d("Reading " + x + " " + y + " " + fullUrl);
        OkHttpClient client = new OkHttpClient();
        // nombre d'octets à lire par ligne de la tuile
        int sizeToRead = tiledHgtSamples * 2;
        long lineSize = hgtSamples * 2;
        // The file stores rows from north to south while y counts from the south, so the tile's
        // top row is (divider-1-y)*(tiledHgtSamples-1) rows down. For example, 1201 samples,
        // divLog2 2, y 2 and x 1 give (300*1201 + 300)*2 = 721200 bytes.
        long beginOffset = (hgtSamples * (tiledHgtSamples - 1) * (divider - 1 - y) + (tiledHgtSamples - 1) * x) * 2;

        // The file offset moves south as line decreases, so hgts[0] holds the southern edge of the
        // tile, matching y and yd counting from the south.
        for (int line = tiledHgtSamples - 1; line >= 0; line--) {
            String byteRange = beginOffset + "-" + (beginOffset + sizeToRead - 1);
            GLog.d("bytes=" + byteRange);
            try (Response response = client.newCall(new Request.Builder().url(fullUrl).header("Range", "bytes=" + byteRange).build()).execute()) {
                // Only 206 Partial Content is accepted, because a 200 response would carry the
                // file from byte 0.
                if (!response.isSuccessful() || response.code() != 206) {
                    throw new IOException("Failed to fetch partial content, response code: " + response.code());
                }

                try (InputStream inputStream = response.body().byteStream()) {
                    // Define a ReadableByteChannel from the InputStream
                    ReadableByteChannel channel = Channels.newChannel(inputStream);

                    // Allocate a ByteBuffer with the size of data to read
                    ByteBuffer byteBuffer = ByteBuffer.allocate(sizeToRead);

                    // Read the data
                    do {
                        // Reads until the buffer is full, since one read may return fewer bytes.
                        // End of stream before that is an error.
                        if (channel.read(byteBuffer) < 0) {
                            throw new IOException("Unexpected end of stream, " + byteBuffer.remaining() + " bytes missing");
                        }
                        GLog.d("Je read");
                    } while (byteBuffer.remaining() > 0);
                    ((Buffer) byteBuffer).flip();

                    // Convert ByteBuffer to ShortBuffer
                    ShortBuffer shortBuffer = byteBuffer.order(ByteOrder.BIG_ENDIAN).asShortBuffer();
                    shortBuffer.get(hgts[line]);
                }
                // Advances by one full file row, which is hgtSamples*2 bytes.
                beginOffset += lineSize;
            }
        }
        return hgts;
    }

}
