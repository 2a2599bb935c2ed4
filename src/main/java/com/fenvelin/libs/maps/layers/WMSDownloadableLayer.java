/*
 * Backs a WMS layer with the shared TileCacheManager so tiles can be downloaded for an area and
 * read back. Each tile is keyed by a GTile of x, y, zoom and this layer. tilePersist fetches a
 * GetMap image with retries, checks it with checkTile and stores it against a GAreaDownload.
 * tileSave, tileOpen and tileExists touch only the cache, replacing the base layer's null and
 * false returns. A constraint failure on insert is read as the tile already being stored.
 */
package com.fenvelin.libs.maps.layers;

import android.database.sqlite.SQLiteConstraintException;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.GTile;
import com.fenvelin.libs.maps.WMSOptions;
import com.fenvelin.libs.maps.cache.GAreaDownload;
import com.fenvelin.libs.maps.impl.fenvelin.cache.TileCacheManager;
import com.fenvelin.libs.maps.libs.PersistentRasterProvider;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.HttpUtils;
import com.fenvelin.libs.util.exceptions.HttpNotFoundException;

public class WMSDownloadableLayer extends WMSLayer implements PersistentRasterProvider {

    public WMSDownloadableLayer(WMSOptions options, String name) {
        super(options, name);
    }

    @Override
    public byte[] tileLoad(int x, int y, int zoom) {
        // There is no try/catch here. An exception from HttpUtils.download, or from an unsupported
        // CRS in the BBOX builder, propagates to the caller, including out of tilePersist's retry
        // loop.
        String src = getMapTileURL(x, y, zoom);
        GLog.v("lib-fenvelin-carto", "Loading overlay tile: preparing download of " + src);

        byte[] data = HttpUtils.download(src);
        return data;
    }

    @Override
    public boolean tileSave(byte[] contents, int x, int y, int zoom, boolean overwrite) {
        GTile tile = new GTile(x, y, zoom, this);
        tile.contents = contents;
        // contents must not be null, because its length is read for logging before the store.
        GLog.v("IGNFRMapType", "tileSave for " + x + "," + y + "," + zoom + " - data size: " + contents.length);

        boolean out = false;
        try {
            out = TileCacheManager.instance().storeTile(tile, overwrite, true);
            GLog.v("IGNFRMapType", "tileSave for " + x + "," + y + "," + zoom + " - storeTile() returns " + out);
        } catch (SQLiteConstraintException e) {
            //INSERT fails, it means the tile already exists in db
            GLog.w("IGNFRMapType", "tileSave for " + x + "," + y + "," + zoom + " - Failed", e);
            out = true;
        }


        return out;
    }

    @Override
    public byte[] tileOpen(int x, int y, int zoom) {
        GTile tile = new GTile(x, y, zoom, this);
        // The result is whatever getTile leaves in the freshly built tile's contents.
        TileCacheManager.instance().getTile(tile);
        return tile.contents;
    }

    @Override
    public boolean tileExists(int x, int y, int zoom) {
        GTile tile = new GTile(x, y, zoom, this);
        boolean success = TileCacheManager.instance().tileExists(tile, false);
        return success;
    }

    @Override
    public boolean tilePersist(GAreaDownload download, int x, int y, int zoom, boolean overwrite) throws HttpNotFoundException {

        GLog.v(this, "tilePersists for " + x + "," + y + "," + zoom + " - BEGIN");
        // This is parsed on each call. The default "2" allows three attempts (i = 0, 1, 2), and a
        // non-numeric value throws NumberFormatException.
        int retries = Integer.parseInt(App.getPreferences().getString("app.debug.tileRetries", "2"));

        int i=0;
        boolean checkFailed = true;
        byte[] contents = null;
        while(checkFailed && i<=retries) {
            GLog.v(this, "tilePersists for " + x + "," + y + "," + zoom + " - tileLoad - try "+i);
            contents = tileLoad(x,y,zoom);

            checkFailed = !checkTile(contents);
            i++;
        }
        // Checking for null as well means a null array is never stored, even if checkTile accepted
        // it.
        if(!checkFailed && contents != null) {
            GLog.v(this, "tilePersists for " + x + "," + y + "," + zoom + " - Build a tile with the data contents (size: "+contents.length+")");
            GTile tile = new GTile(x, y, zoom, this);
            tile.contents = contents;
            GLog.v(this, "tilePersists for " + x + "," + y + "," + zoom + " - Tile built successfully");
            try {
                boolean out = TileCacheManager.instance().storeTile(download, tile, overwrite, true);
                GLog.v(this, "tilePersists for " + x + "," + y + "," + zoom + " - storeTile() returns " + out);
                return out;
            } catch (SQLiteConstraintException e) {
                GLog.w(this, "tilePersists for " + x + "," + y + "," + zoom + " - Failed at storeTile()", e);
                //INSERT fails, it means the tile already exists in db
                return true;
            } catch (Exception e) {
                // This catch must follow the SQLiteConstraintException catch. Any other storage
                // error, as opposed to an existing tile, is reported as a failure.
                GLog.w(this, "tilePersists for " + x + "," + y + "," + zoom + " - Failed at storeTile()", e);
                e.printStackTrace();
                return false;
            }
        } else {
            GLog.v(this, "tilePersists for " + x + "," + y + "," + zoom + " - Failed Tile after "+retries+" tries");
            return false;
        }
    }

    @Override
    public long getAverageTileSize() {
        // The value is constant, whatever the zoom, layer options or format.
        return 25387;
    }

    @Override
    public boolean isDownloadable() {
        return true;
    }
}
