/*
 * Runs a local NanoHTTPD server that serves raster tiles as PNG from RasterProviders registered
 * under string ids. Each request URI is split into an id, a zoom, an x and a y. The provider for
 * that id loads the tile bytes, which are streamed back. An unknown id or a missing tile gives
 * 404, and a malformed path gives 500.
 */
package com.fenvelin.libs.maps.impl.mapbox.util;

import com.fenvelin.libs.maps.libs.RasterProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

@SuppressWarnings({"SpellCheckingInspection"})
public class MapboxHTTPD extends NanoHTTPD {

    private static final String MIME_TYPE = "image/png";

    // The indices start at 1 because the URI begins with "/". Example: "/osm/12/2048/1361.png"
    // splits into ["", "osm", "12", "2048", "1361.png"].
    private static final int OFFSET_ID = 1;
    private static final int OFFSET_Z = 2;
    private static final int OFFSET_X = 3;
    private static final int OFFSET_Y = 4;


    // One provider per id. Adding an id that is already present replaces its provider.
    private HashMap<String, RasterProvider> providerMap = new HashMap<>();

    // Built once with empty bodies and returned for every failed request.
    private final Response internalError = new Response("500 Internal Server Error", MIME_TYPE, "");
    private final Response notFoundError = new Response("404 Not Found", MIME_TYPE, "");

    public MapboxHTTPD(int port, File wwwRoot) throws IOException {
        super(port, wwwRoot);
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        Response ret;

        try {
            String[] segments = uri.split("/");
            InputStream inputStream = getInputStream0(segments);
            if (inputStream != null) {
                ret = new Response("200 OK", MIME_TYPE, inputStream);
            } else {
                // we have a wrong uri
                ret = notFoundError;
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            ret = internalError;
        }
        return ret;
    }

    /**
     * Add a raster for MapProvider access.
     *
     * @param id       The id name.
     * @param provider The raster provider.
     */
    public void addRaster(String id, RasterProvider provider) {
        providerMap.put(id, provider);
    }

    /**
     * Remove a raster from MapProvider access.
     *
     * @param id The access id.
     */
    public void removeRaster(String id) {
        providerMap.remove(id);
    }

    private InputStream getInputStream0(String[] segments) throws NumberFormatException {
        String id = segments[OFFSET_ID];
        RasterProvider provider = providerMap.get(id);
        InputStream ret = null;
        if (provider != null) {
            int z = Integer.parseInt(segments[OFFSET_Z]);
            // Only the text before the first dot is parsed, so any file extension is dropped.
            // "1361.png" gives y = 1361.
            int y = Integer.parseInt(segments[OFFSET_Y].split("\\.")[0]);
            // The provider is called as (x, y, z), not in the URI's z/x/y order. Null data leaves
            // ret null, which serve turns into 404.
            byte[] data = provider.tileLoad(Integer.parseInt(segments[OFFSET_X]), y, z);
            if (data != null) {
                ret = new ByteArrayInputStream(data);
            }
        }
        return ret;
    }


}
