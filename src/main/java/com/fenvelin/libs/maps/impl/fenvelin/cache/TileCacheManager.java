/*
 * Stores, looks up and deletes map tile images in an on-disk cache, and keeps a database index
 * (TileCacheDatabase) in step with the files written by CacheFilesUtils. Each tile is keyed by a
 * file name built from its x, y, z and provider name. The index gives the directory that file
 * lives in and, for area downloads, links the file to a GAreaDownload. Storing writes the index
 * row first and then the file, and undoes the row if the save fails. Deleting an area removes its
 * links first, then deletes the files that no area still links. One shared instance is handed out
 * by instance().
 */
package com.fenvelin.libs.maps.impl.fenvelin.cache;

import android.database.Cursor;

import com.fenvelin.libs.db.SQLBuilder;
import com.fenvelin.libs.maps.GTile;
import com.fenvelin.libs.maps.cache.GAreaDownload;
import com.fenvelin.libs.maps.libs.MapCacheOptions;
import com.fenvelin.libs.util.GLog;

import java.io.File;

public class TileCacheManager {
    private static TileCacheManager __INSTANCE = null;
    /**
     * Creates the single instance on first call; synchronized so two threads calling at once
     * cannot each build one.
     */
    public static synchronized TileCacheManager instance() {
        if (__INSTANCE == null) {
            __INSTANCE = new TileCacheManager();
        }
        return __INSTANCE;
    }
    private TileCacheManager () {

    }

    /**
     * Records only the link between the area and the tile's file name, treating the file as
     * already cached. Nothing is written to disk, and the result is always true, even when area is
     * null and nothing is recorded.
     */
    public boolean storeExistingTileForArea(GAreaDownload area, GTile tile) {
        // create file name
        String providerName = tile.tileProvider.name();
        // Key format shared by every method here: x=3, y=5, z=7 with provider name P gives
        // "3_5_7_P".
        String filename = tile.x + "_" + tile.y + "_" + tile.z + "_" + providerName;

        // store map tile association if area not null
        if (area != null) {
            GLog.i("MapTileCacheManager", "storeTile() - Inserting DownloadArea for " + filename);
            TileCacheDatabase.instance().insertTileForAreaDownload(area, filename);
        }
        return true;
    }

    /**
     * Stores the tile without linking it to any download area.
     */
    public boolean storeTile(GTile tile, boolean persistent, boolean insertAndMarkEmpty) {
        return storeTile(null, tile, persistent, insertAndMarkEmpty);
    }

    /**
     * Stores a tile and return if the storage was successful
     */
    public boolean storeTile(GAreaDownload area, GTile tile, boolean persistent, boolean insertAndMarkEmpty) {

        // create file name
        String providerName = tile.tileProvider.name();
        String filename = tile.x + "_" + tile.y + "_" + tile.z + "_" + providerName;
        GLog.i("MapTileCacheManager", "storeTile() - for " + filename);
        // store map tile association if area not null
        if (area != null) {
            GLog.i("MapTileCacheManager", "storeTile() - Inserting DownloadArea for " + filename);
            // The link is inserted before the file is stored, and it is removed again below if
            // storing fails, so area links only name tiles that were saved.
            TileCacheDatabase.instance().insertTileForAreaDownload(area, filename);
        }

        byte[] bytes = tile.contents;
        boolean res = storeMaptile(filename, bytes, persistent, insertAndMarkEmpty);
        if (!res && area != null) {
            // if not successful, delete the insertion in download area operation
            TileCacheDatabase.instance().deleteTileForAreaDownload(area, filename);
        }
        return res;
    }

    /**
     * Synchronized, so the index insert, file save and rollback for one tile do not interleave
     * with other synchronized calls on this manager, such as deleteTilesOfArea. insertMapTile
     * returns the directory chosen for the file and receives both flags unchanged. If the save
     * returns false, the index row is deleted so that no row names a missing file.
     */
    public synchronized boolean storeMaptile(String fileName,  byte[] bytes, boolean persistent, boolean insertAndMarkEmpty) {

        GLog.i("MapTileCacheManager", "storeTile() - Inserting MapTile for " + fileName);
        String dir = TileCacheDatabase.instance().insertMapTile(fileName, persistent, insertAndMarkEmpty);
        GLog.i("MapTileCacheManager", "storeTile() - directory get " + dir + " for " + fileName);
        boolean res = CacheFilesUtils.save(dir, fileName, bytes);
        GLog.i("MapTileCacheManager", "storeTile() - Saved file (res: " + res + ") for " + fileName);
        if (! res) {
            GLog.i("MapTileCacheManager", "storeTile() - Delete Map Tile because of failed file save for " + fileName);
            TileCacheDatabase.instance().deleteTile(fileName, false);
        }
        return res;
    }

    /**
     * @return the given tile, its contents set to the cached file or null if not found
     */
    public GTile getTile(GTile tile) {
        // create file name
        String providerName = tile.tileProvider.name();
        String filename = tile.x + "_" + tile.y + "_" + tile.z + "_" + providerName;

        // check if the directory is in the database
        String dir = TileCacheDatabase.instance().getDirectoryForFile(filename);
        byte[] bytes = null;
        if (dir != null) {
            // try to open file
            bytes = CacheFilesUtils.open(filename, dir);
        }
        // The passed tile is changed in place and returned, so callers get back the same object.
        tile.contents = bytes;
        return tile;
    }

    public boolean tileExists(GTile tile, boolean insertIfMissing) {
        // create file name
        String providerName = tile.tileProvider.name();
        String filename = tile.x + "_" + tile.y + "_" + tile.z + "_" + providerName;
        // With insertIfMissing set and a tile limit other than Integer.MAX_VALUE, the answer comes
        // from restoreDatabaseEntryIfFileExists, which can recreate the row for a file still on
        // disk. In every other case only the index is consulted and nothing is inserted.
        if (insertIfMissing && MapCacheOptions.getInstance().getMaximumMapTiles() != Integer.MAX_VALUE) {
            return TileCacheDatabase.instance().restoreDatabaseEntryIfFileExists(filename);
        } else {
            return (TileCacheDatabase.instance().getDirectoryForFile(filename) != null);
        }
    }

    public synchronized boolean deleteTile(GTile tile) {
        throw new UnsupportedOperationException("Not implemented yet!");
    }

    /**
     * Delete an area download and delete all files orphans
     */
    public synchronized boolean deleteTilesOfArea(GAreaDownload area) {

        // remove all from MAPTILES_DOWNLOADS table where download id is this area
        GLog.i("mapCleanup", "deleting entries in Maptiles_Downloads");
        // Step one drops every link of this area, so its tiles count as unreferenced unless
        // another area also links them.
        String sql = new SQLBuilder().delete("Maptiles_Downloads").where("download_id = " + area.getID()).toSQL();

        TileCacheDatabase.instance().getWritableDatabase().execSQL(sql);

        // compute the full path of files no longer referenced by any area download
        sql = "SELECT filename, xdir, ydir, zdir FROM Maptiles WHERE filename " +
                "NOT LIKE 'EMPTY%'" +
                " AND filename NOT IN (SELECT filename FROM Maptiles_Downloads)";
        Cursor c = TileCacheDatabase.instance().getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            String filename = c.getString(0);
            int xdir = c.getInt(1);
            int ydir = c.getInt(2);
            int zdir = c.getInt(3);
            String rootDirectory = TileCacheDatabase.obtainCacheDirectory().getAbsolutePath();

            // Directory levels nest as z, then y, then x: zdir 7, ydir 2 and xdir 1 give
            // root/7/2/1/3_5_7_P.
            String fullFilePath = rootDirectory + File.separator + zdir + File.separator + ydir + File.separator + xdir + File.separator + filename;
            TileCacheDatabase.instance().deleteTile(filename, fullFilePath,true);
        }
        c.close();

        GLog.i("mapCleanup", "deleting the area");
        // The area itself is removed last, after its links and orphan files are gone.
        TileCacheDatabase.instance().deleteAreaDownload(area);
        return true;
    }
}
