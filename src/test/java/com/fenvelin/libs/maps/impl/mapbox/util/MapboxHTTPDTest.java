/*
 * Runs a MapboxHTTPD with one raster provider registered as base_bmt and asks it for tiles over
 * plain HTTP. The provider records the x, y and z it was asked for and returns five bytes only at
 * zoom 3. This lets the tests tell which tile was requested, a missing tile from an unknown id,
 * and a well-formed path from a broken one. A new server is built before each test and stopped
 * after it.
 */
package com.fenvelin.libs.maps.impl.mapbox.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenvelin.libs.maps.libs.RasterProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The local tile server that the map renderer reads raster tiles from: /{id}/{z}/{x}/{y}.png.
 */
public class MapboxHTTPDTest {

    private MapboxHTTPD httpd;
    /**
     * Written by tileLoad, so a test can check which x, y and z the server read from the path.
     */
    private int lastX, lastY, lastZ;

    private final RasterProvider provider = new RasterProvider() {
        @Override public String name() { return "test"; }
        @Override public byte[] tileOpen(int x, int y, int z) { return null; }
        @Override public boolean tileExists(int x, int y, int z) { return true; }
        @Override public boolean tileSave(byte[] bytes, int x, int y, int z, boolean replace) { return false; }
        @Override public byte[] tileLoad(int x, int y, int z) {
            lastX = x; lastY = y; lastZ = z;
            // Only zoom 3 has tiles.
            return z == 3 ? new byte[]{1, 2, 3, (byte) x, (byte) y} : null;
        }
    };

    @Before
    public void setUp() throws IOException {
        // Built with port 0; the tests always read the port actually served on from getPort.
        httpd = new MapboxHTTPD(0, null);
        httpd.addRaster("base_bmt", provider);
    }

    @After
    public void tearDown() {
        httpd.stop();
    }

    @Test
    public void servesTheTileOfTheProviderGivenXYZInTheUriOrderZXY() throws IOException {
        // The path is id/z/x/y, so 3/5/6 asks for zoom 3, x 5, y 6, and the last two bytes of the
        // answer repeat x and y.
        HttpURLConnection c = open("/base_bmt/3/5/6.png");
        assertEquals(200, c.getResponseCode());
        assertEquals("image/png", c.getContentType());
        assertArrayEquals(new byte[]{1, 2, 3, 5, 6}, read(c.getInputStream()));
        assertEquals(5, lastX);
        assertEquals(6, lastY);
        assertEquals(3, lastZ);
    }

    @Test
    public void answersNotFoundForAnUnknownIdOrAMissingTile() throws IOException {
        assertEquals(404, open("/other/3/5/6.png").getResponseCode());
        // Zoom 4 is a known id with no tile, and it gets the same 404 as an id that is not
        // registered.
        assertEquals(404, open("/base_bmt/4/5/6.png").getResponseCode());
    }

    @Test
    public void answersNotFoundOnceTheRasterIsRemoved() throws IOException {
        httpd.removeRaster("base_bmt");
        // After removeRaster, the same path that gave 200 before gives 404.
        assertEquals(404, open("/base_bmt/3/5/6.png").getResponseCode());
    }

    @Test
    public void answersInternalErrorForAMalformedPath() throws IOException {
        // A zoom that is not a number and a path with too few parts both give 500, not 404.
        assertEquals(500, open("/base_bmt/three/5/6.png").getResponseCode());
        assertEquals(500, open("/base_bmt/3").getResponseCode());
        // The same error answer serves several requests.
        assertEquals(500, open("/base_bmt/x/5/6.png").getResponseCode());
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://localhost:" + httpd.getPort() + path).openConnection();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
