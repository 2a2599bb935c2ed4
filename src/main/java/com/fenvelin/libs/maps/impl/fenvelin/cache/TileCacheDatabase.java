package com.fenvelin.libs.maps.impl.fenvelin.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.cache.GAreaDownload;
import com.fenvelin.libs.maps.libs.MapCacheOptions;
import com.fenvelin.libs.util.GLog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public final class TileCacheDatabase extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "maptilecache.db";

    private static final int MAX_FILES_PER_DIRECTORY = 500;
    private static final int MAX_ADDED_MAPTILES_BEFORE_CLEANING = 100;

    /**
     * These are static and shared by every instance, including those made by reset. currentcount
     * -1 means the directory has not been set up yet.
     */
    private static int currentcount = -1, currentxdir = -1, currentydir = -1, currentzdir = -1;
    private static int addedmaptiles = 0;

    private static TileCacheDatabase sInstance;

    public static TileCacheDatabase instance() {
        // This lazy singleton is not synchronized, so concurrent first calls may build two
        // instances.
        if (sInstance == null) {
            sInstance = new TileCacheDatabase();
        }
        return sInstance;
    }

    protected TileCacheDatabase() {
        super(App.getApplication(), DATABASE_NAME, null, DATABASE_VERSION);
        finalizeInit();
    }

    public static void reset() {
        sInstance = new TileCacheDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            GLog.i("MapTileCacheDatabase", "Creating database and index for the first time");
            db.execSQL("CREATE TABLE Maptiles (filename TEXT, filedate DATETIME, alwayskeep INTEGER, xdir INTEGER, ydir INTEGER, zdir INTEGER)");
            db.execSQL("CREATE TABLE Maptiles_Downloads (filename TEXT, download_id INTEGER)");
            db.execSQL("CREATE TABLE Downloads (id INTEGER PRIMARY KEY, name TEXT UNIQUE, x1 REAL, y1 REAL, x2 REAL, y2 REAL, downloaddate DATETIME, completed INTEGER, locked INTEGER)");
            db.execSQL("CREATE UNIQUE INDEX IndexFilename ON Maptiles (filename);");
            db.execSQL("CREATE UNIQUE INDEX idx_maptiles_download on maptiles_downloads (filename, download_id);");
        } catch (Exception e) {
            GLog.w("MapTileCacheDatabase", "failed onCreate()");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        GLog.i("filesdbmanager", "Upgrading database from version " + oldVersion + " to " + newVersion);
        // Only the move from version 1 to 2 adds the index that is missing in version 1.
        if (oldVersion == 1 && newVersion == 2) {
            try {
                db.execSQL("CREATE UNIQUE INDEX idx_maptiles_download on maptiles_downloads (filename, download_id);");
            } catch (Exception e) {
                GLog.w("MapTileCacheDatabase", "failed onUpgrade()");
            }
        }
    }

    private void finalizeInit() {
        // The storage directory must be known before cleaning or any insert, because inserts write
        // into currentxdir, currentydir and currentzdir.
        initCurrentStorageDir();
        // Integer.MAX_VALUE means there is no limit, so cleaning at startup is skipped.
        if (MapCacheOptions.getInstance().getMaximumMapTiles() != Integer.MAX_VALUE) {
            processMaptilesCleaning();
        }
        GLog.i("MapTileCacheDatabase", "disable synchronous mode");
        // Synchronous writes are turned off for speed, so a crash can lose recent cache rows.
        // isCacheRebuildNeeded and rebuildCache can recover the rows from the folders on disk.
        getWritableDatabase().execSQL("PRAGMA SYNCHRONOUS=OFF;");
    }

    /**
     * Gets the current xdir used in storing tiles
     */
    public synchronized static int getCurrentxdir() {
        return currentxdir;
    }

    /**
     * Gets the current ydir used in storing tiles
     */
    public synchronized static int getCurrentydir() {
        return currentydir;
    }

    /**
     * Gets the current zdir used in storing tiles
     */
    public synchronized static int getCurrentzdir() {
        return currentzdir;
    }

    /**
     * Checks if the cache db needs rebuilding or not
     */
    public synchronized static boolean isCacheRebuildNeeded() {
        if (obtainCacheDirectory().exists()) {
            File cachedb = obtainCacheDatabaseFile();
            SQLiteDatabase db;
            try {
                if (!cachedb.exists()) {
                    return true;
                }
                db = SQLiteDatabase.openOrCreateDatabase(cachedb, null);
            } catch (Exception e) {
                // A file that cannot be opened is treated as corrupt, deleted, and marked for
                // rebuild.
                cachedb.delete();
                return true;
            }
            //creating the tables only succeeds if the existing db does not have them yet
            try {
                db.execSQL("CREATE TABLE Maptiles (filename TEXT, filedate DATETIME, alwayskeep INTEGER, xdir INTEGER, ydir INTEGER, zdir INTEGER)");
                db.execSQL("CREATE TABLE Maptiles_Downloads (filename TEXT, download_id INTEGER)");
                db.execSQL("CREATE TABLE Downloads (id INTEGER PRIMARY KEY, name TEXT UNIQUE, x1 NUMERIC, y1 NUMERIC, x2 NUMERIC, y2 NUMERIC, downloaddate DATETIME, completed INTEGER, locked INTEGER)");
                db.close();
                cachedb.delete();
                return true;
            } catch (Exception e) {
                GLog.v("filesdbmanager", "tables already created");
                db.close();
                return false;
            }
        } else return false;
    }

    /**
     * Rebuilds the cache db from the maptiles directory
     */
    public synchronized static void rebuildCache() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(obtainCacheDatabaseFile(), null);
        db.execSQL("CREATE TABLE Maptiles (filename TEXT, filedate DATETIME, alwayskeep INTEGER, xdir INTEGER, ydir INTEGER, zdir INTEGER)");
        db.execSQL("CREATE TABLE Maptiles_Downloads (filename TEXT, download_id INTEGER)");
        db.execSQL("CREATE TABLE Downloads (id INTEGER PRIMARY KEY, name TEXT UNIQUE, x1 NUMERIC, y1 NUMERIC, x2 NUMERIC, y2 NUMERIC, downloaddate DATETIME, completed INTEGER, locked INTEGER)");
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DecimalFormat mDF = new DecimalFormat("00");
        //go through the zdirs
        for (File zdir : obtainCacheDirectory().listFiles()) {
            if (!zdir.isDirectory()) continue;
            String filezdir = zdir.getName();
            //go through the ydirs
            for (File ydir : zdir.listFiles()) {
                String fileydir = ydir.getName();
                //go through the xdirs
                for (File xdir : ydir.listFiles()) {
                    String filexdir = xdir.getName();
                    //add a new record for the dummy directory that's used for storage purposes
                    ContentValues newEmptyEntry = new ContentValues();
                    newEmptyEntry.put("filename", "EMPTY" + filezdir + "/" + fileydir + "/" + filexdir);
                    newEmptyEntry.put("filedate", "2099-01-01");
                    newEmptyEntry.put("alwayskeep", 1);
                    // Directory names are stored in integer columns, so the on-disk folders are
                    // expected to have numeric names.
                    newEmptyEntry.put("xdir", filexdir);
                    newEmptyEntry.put("ydir", fileydir);
                    newEmptyEntry.put("zdir", filezdir);
                    db.insertOrThrow("Maptiles", "", newEmptyEntry);
                    //go through the files
                    for (File file : xdir.listFiles()) {
                        String filefilename = file.getName();
                        //insert a new row in the database
                        ContentValues newEntry = new ContentValues();
                        newEntry.put("filename", filefilename);
                        // Every rebuilt tile gets today's date, so ages from before the rebuild
                        // are lost.
                        newEntry.put("filedate", year + "-" + mDF.format(month) + "-" + mDF.format(day));
                        newEntry.put("alwayskeep", 0);
                        newEntry.put("xdir", filexdir);
                        newEntry.put("ydir", fileydir);
                        newEntry.put("zdir", filezdir);
                        db.insertOrThrow("Maptiles", "", newEntry);
                    }
                }
            }
        }
    }

    /**
     * Loads the highest used directory from the database in order to start where it was left off
     */
    private synchronized void initCurrentStorageDir() {
        //get a storage directory that's got at most 500 entries in it
        Cursor result = getWritableDatabase().rawQuery("SELECT xdir, ydir, zdir, COUNT(filename) FROM Maptiles GROUP BY xdir, ydir, zdir HAVING COUNT (filename)<" + (MAX_FILES_PER_DIRECTORY + 1) + ";", null);
        if (result.getCount() > 0) {
            result.moveToNext();
            currentxdir = result.getInt(0);
            currentydir = result.getInt(1);
            currentzdir = result.getInt(2);
            // Subtract the EMPTY placeholder row so currentcount reflects real tiles; e.g. a
            // directory with 1 placeholder and 120 tiles gives 121 - 1 = 120.
            currentcount = result.getInt(3) - 1;
            result.close();
        } else {
            result.close();
            //get the highest numbers
            if (getAllMaptilesCount() == 0) {
                //if there's nothing in there, start from zero
                currentxdir = 0;
                currentydir = 0;
                currentzdir = 0;
            } else {
                result = getWritableDatabase().rawQuery("SELECT MAX (zdir) FROM Maptiles;", null);
                result.moveToNext();
                int topzdir = result.getInt(0);
                result.close();
                result = getWritableDatabase().rawQuery("SELECT MAX (ydir) FROM Maptiles WHERE zdir=" + topzdir + ";", null);
                result.moveToNext();
                int topydir = result.getInt(0);
                result.close();
                result = getWritableDatabase().rawQuery("SELECT MAX (xdir) FROM Maptiles WHERE zdir=" + topzdir + " AND ydir=" + topydir + ";", null);
                result.moveToNext();
                int topxdir = result.getInt(0);
                result.close();

                // Directory numbers roll over at MAX_FILES_PER_DIRECTORY / 10 = 50: x goes up to
                // 50, then y goes up with x back at 0, then z goes up with x and y back at 0.
                if (topxdir < MAX_FILES_PER_DIRECTORY / 10) {
                    currentxdir = topxdir + 1;
                    currentydir = topydir;
                    currentzdir = topzdir;
                } else {
                    if (topydir < MAX_FILES_PER_DIRECTORY / 10) {
                        currentxdir = 0;
                        currentydir = topydir + 1;
                        currentzdir = topzdir;
                    } else {
                        currentxdir = 0;
                        currentydir = 0;
                        currentzdir = topzdir + 1;
                    }
                }
            }

            currentcount = 0;
            // The directory is created on disk before any tile path under it is handed out by
            // insertMapTile.
            new File(obtainCacheDirectory().getAbsolutePath() + File.separator + currentzdir + File.separator + currentydir + File.separator + currentxdir).mkdirs();
            //add a new record for the dummy directory that's used for storage purposes
            ContentValues newEmptyEntry = new ContentValues();
            // The placeholder row keeps the new directory visible to the GROUP BY query above even
            // while it holds no tiles. Its far-future date keeps it out of age-based deletion, and
            // alwayskeep=1 keeps it out of cleaning.
            newEmptyEntry.put("filename", "EMPTY" + currentzdir + "/" + currentydir + "/" + currentxdir);
            newEmptyEntry.put("filedate", "2099-01-01");
            newEmptyEntry.put("alwayskeep", 1);
            newEmptyEntry.put("xdir", currentxdir);
            newEmptyEntry.put("ydir", currentydir);
            newEmptyEntry.put("zdir", currentzdir);
            getWritableDatabase().insertOrThrow("Maptiles", "", newEmptyEntry);
        }
    }

    /**
     * Insert a new entry for a map tile
     */
    public synchronized String insertMapTile(String filenametoadd, boolean overwrite, boolean alwayskeep) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // With overwrite set, the old row and file are removed first. Otherwise a filename that
        // already exists makes insertOrThrow fail on the unique IndexFilename index.
        if (overwrite) {
            deleteTile(filenametoadd, true);
        }

        // Once the current directory is full, look for another directory with free room or open a
        // new one before the count is incremented.
        if (currentcount >= MAX_FILES_PER_DIRECTORY) {
            initCurrentStorageDir();
        }
        currentcount++;

        DecimalFormat mDF = new DecimalFormat("00");
        ContentValues newEntry = new ContentValues();
        newEntry.put("filename", filenametoadd);
        newEntry.put("filedate", year + "-" + mDF.format(month) + "-" + mDF.format(day));
        newEntry.put("alwayskeep", alwayskeep ? 1 : 0);
        newEntry.put("xdir", currentxdir);
        newEntry.put("ydir", currentydir);
        newEntry.put("zdir", currentzdir);
        getWritableDatabase().insertOrThrow("Maptiles", "", newEntry);

        //if we don't need to keep that maptile
        if (!alwayskeep) {

            //add one to the maptile count
            if (addedmaptiles >= MAX_ADDED_MAPTILES_BEFORE_CLEANING - 1) {
                //has to do cleaning
                processMaptilesCleaning();
                addedmaptiles = 0;
            } else {

                addedmaptiles++;
            }
        }

        // The returned path is relative to the cache directory as z/y/x, the same order used for
        // the folders on disk.
        return currentzdir + File.separator + currentydir + File.separator + currentxdir;
    }

    /**
     * gets the number of downloaded maptiles in the database (does not include downloads done for offline purposes)
     */
    public synchronized int getDownloadedMaptilesCount() {
        Cursor result = getWritableDatabase().rawQuery("select COUNT (filename) from Maptiles WHERE alwayskeep=0 AND filename NOT LIKE 'EMPTY%';", null);
        result.moveToNext();
        int returnvalue = result.getInt(0);
        result.close();
        return returnvalue;
    }

    /**
     * returns the maximum number of maptiles allowed in the cache
     */
    public synchronized int getMaximumMaptiles() {
        return MapCacheOptions.getInstance().getMaximumMapTiles();
    }

    /**
     * gets the number of remaining maptiles allowed by the cache
     */
    public synchronized int getRemainingMaptiles() {
        return getMaximumMaptiles() - getDownloadedMaptilesCount();
    }

    /**
     * Goes through the list of maptiles and removes as many as necessary to not go over the maximum number of maptiles allowed
     */
    private synchronized void processMaptilesCleaning() {
        // Both the count and the maximum ignore alwayskeep rows and EMPTY placeholders. For
        // example, 1200 cached tiles with a maximum of 1000 gives toremove = 200.
        int toremove = getDownloadedMaptilesCount() - getMaximumMaptiles();
        if (toremove > 0) {
            //the number of maptiles must be reduced by 'toremove'
            Cursor result = getWritableDatabase().rawQuery("select filename, xdir, ydir, zdir from Maptiles where alwayskeep=0 AND filename NOT LIKE 'EMPTY%' order by oid limit " + toremove + ";", null);
            while (result.moveToNext()) {
                String filename = result.getString(0);
                int xdir = result.getInt(1);
                int ydir = result.getInt(2);
                int zdir = result.getInt(3);

                File fileToRemove = new File(obtainCacheDirectory().getAbsolutePath() + File.separator + zdir + File.separator + ydir + File.separator + xdir + File.separator + filename);
                if (!fileToRemove.delete()) {
                    if (fileToRemove.exists()) {

                    }
                }
            }
            result.close();
            // The delete reuses the same ordered, limited subquery, so the rows removed match the
            // files deleted above as long as nothing is inserted in between.
            getWritableDatabase().execSQL("DELETE FROM Maptiles WHERE filename IN (select filename from Maptiles where alwayskeep=0 AND filename NOT LIKE 'EMPTY%' order by oid limit " + toremove + ");");
        }
    }

    /**
     * Gets the directory where the selected map tile is located
     */
    public synchronized String getDirectoryForFile(String filename) {
        GLog.i("TileCacheDatabase", "getting directory for file " + filename);
        //verify if the file is in the database
        Cursor result = getWritableDatabase().rawQuery("SELECT xdir, ydir, zdir from Maptiles where filename = ?;", new String[]{filename});
        if (result.getCount() == 0) {
            //not found
            result.close();
            GLog.i("TileCacheDatabase", "finished getting directory for file " + filename + " - not found");
            return null;
        } else {
            //found
            result.moveToNext();
            int xdir = result.getInt(0);
            int ydir = result.getInt(1);
            int zdir = result.getInt(2);
            result.close();
            GLog.i("TileCacheDatabase", "finished getting directory for file " + filename + " - found");
            return zdir + File.separator + ydir + File.separator + xdir;
        }
    }

    /**
     * Restores database entry to say that the maptile is still in use
     * Returns true if the file was found in the database, false otherwise
     */
    public synchronized boolean restoreDatabaseEntryIfFileExists(String filename) {
        Cursor result = getWritableDatabase().rawQuery("SELECT xdir, ydir, zdir, alwayskeep from Maptiles where filename = ?;", new String[]{filename});
        if (result.getCount() == 0) {
            //not found
            result.close();
            return false;
        } else {
            //found
            result.moveToNext();
            int xdir = result.getInt(0);
            int ydir = result.getInt(1);
            int zdir = result.getInt(2);
            int alwayskeep = result.getInt(3);
            result.close();

            //remove the old one from the database
            getWritableDatabase().execSQL("DELETE FROM Maptiles WHERE filename = ?;", new Object[]{filename});


            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            DecimalFormat mDF = new DecimalFormat("00");
            //insert the new one
            getWritableDatabase().execSQL("INSERT INTO Maptiles (filename, xdir, ydir, zdir, filedate, alwayskeep) VALUES (?," + xdir + "," + ydir + "," + zdir + ",'" + year + "-" + mDF.format(month) + "-" + mDF.format(day) + "'," + alwayskeep + ");", new Object[]{filename});
            return true;
        }
    }

    /**
     * Returns the number of maptiles in the cache, including downloads for offline mode
     */
    public synchronized int getAllMaptilesCount() {
        Cursor result = getWritableDatabase().rawQuery("SELECT COUNT(filename) from Maptiles WHERE filename NOT LIKE 'EMPTY%';", null);
        result.moveToNext();
        int returnvalue = result.getInt(0);
        result.close();
        return returnvalue;
    }

    /**
     * deletes a maptile
     */
    public synchronized void deleteTile(String filename, boolean deletefile) {
        // When deletefile is false, this overload does nothing at all, not even remove the
        // database row.
        if (deletefile) {
            Cursor result = getWritableDatabase().rawQuery("SELECT xdir, ydir, zdir from Maptiles WHERE filename = ?;", new String[]{filename});
            if (result.getCount() > 0) {
                result.moveToNext();
                int xdir = result.getInt(0);
                int ydir = result.getInt(1);
                int zdir = result.getInt(2);
                // The full path is rebuilt from the stored z/y/x directory of the row.
                deleteTile(filename, obtainCacheDirectory().getAbsolutePath() + File.separator + zdir + File.separator + ydir + File.separator + xdir + File.separator + filename, deletefile);
            }
            result.close();
        }
    }

    public synchronized void deleteTile(String filename, String path, boolean deletefile) {
        if (deletefile) {
            GLog.i("mapCleanup", "deleting file " + filename);
            new File(path).delete();
        }
        GLog.i("mapCleanup", "deleting DB entry for " + filename);
        getWritableDatabase().execSQL("DELETE FROM Maptiles WHERE filename = ?;", new Object[]{filename});
    }

    /**
     * Deletes all files older than a certain date
     *
     * @param days how many days the file can be old to be kept
     * @param files   true if the files are to be removed as well, false if only the database info is to be removed
     */
    public void deleteMaptilesOlderThan(int days, boolean files) {
        //first, we get all the files concerned
        GLog.v("filesdbmanager", "deleting files older than " + days + " days");
        Calendar cal = Calendar.getInstance();
        // Dates are compared as yyyy-MM-dd strings, which sort the same way as the dates. For
        // example, days=30 on 2024-03-15 gives the cutoff '2024-02-14'.
        cal.add(Calendar.DAY_OF_MONTH, -days);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DecimalFormat mDF = new DecimalFormat("00");
        //then we delete those files
        if (files) {
            Cursor result = getWritableDatabase().rawQuery("SELECT filename, xdir, ydir, zdir from Maptiles where filedate < '" + year + "-" + mDF.format(month) + "-" + mDF.format(day) + "';", null);
            GLog.v("filesdbmanager", result.getCount() + " files found");
            while (result.moveToNext()) {
                String filenametoremove = result.getString(0);
                int xdir = result.getInt(1);
                int ydir = result.getInt(2);
                int zdir = result.getInt(3);

                new File(obtainCacheDirectory().getAbsolutePath() + File.separator + zdir + File.separator + ydir + File.separator + xdir + File.separator + filenametoremove).delete();
            }
            result.close();
        }
        //and then we delete the info from the databases
        getWritableDatabase().execSQL("delete from Maptiles where filedate < '" + year + "-" + mDF.format(month) + "-" + mDF.format(day) + "';");
    }

    /**
     * Deletes all of the maptiles that are not kept permanently, files and database entries
     */
    public synchronized void deleteAllMaptiles(boolean files) {
        //first, we get all the files concerned
        GLog.v("filesdbmanager", "deleting all files");

        Cursor result = getWritableDatabase().rawQuery("SELECT filename, xdir, ydir, zdir from Maptiles where alwayskeep=0 AND fileName NOT LIKE 'EMPTY%';", null);
        GLog.v("filesdbmanager", result.getCount() + " files found");
        while (result.moveToNext()) {
            String filenametoremove = result.getString(0);
            int xdir = result.getInt(1);
            int ydir = result.getInt(2);
            int zdir = result.getInt(3);

            new File(obtainCacheDirectory().getAbsolutePath() + File.separator + zdir + File.separator + ydir + File.separator + xdir + File.separator + filenametoremove).delete();
        }
        result.close();
        //and then we delete the info from the databases
        getWritableDatabase().execSQL("delete from Maptiles where alwayskeep=0 AND fileName NOT LIKE 'EMPTY%';");
    }

    public synchronized void closeDB() {
        if (getWritableDatabase() != null) {
            try {
                // Any open transaction is rolled back before closing. When no transaction is
                // active the statement fails, and that error is ignored.
                getWritableDatabase().execSQL("ROLLBACK;");
            } catch (Exception e) {

            }
            getWritableDatabase().close();
        }
    }

    public static File obtainCacheDirectory() {
        return new File(MapCacheOptions.getInstance().getCacheStoragePath());
    }

    public static File obtainCacheDatabaseFile() {
        return new File(MapCacheOptions.getInstance().getCacheStoragePath() + File.separator + MapCacheOptions.getInstance().getCacheDatabaseName());
    }

    public void insertAreaDownload(GAreaDownload download) {
        //verify if the download is already in the database
        Cursor result = getWritableDatabase().query("Downloads", null, "name LIKE ?", new String[]{download.getName()}, null, null, null);
        if (result.getCount() == 0) {
            //it's not in the database
            download.persist(getWritableDatabase());
        }
        result.close();
    }

    public void updateAreaDownloadDate(GAreaDownload download, Date date) {
        Cursor result = getWritableDatabase().query("Downloads", null, "name LIKE ?", new String[]{download.getName()}, null, null, null);
        if (result.getCount() == 0) {
            //the entry is not in the database
        } else {
            download.setDate(date.getTime());
            download.update(getWritableDatabase());
        }
        result.close();
    }

    public void insertTileForAreaDownload(GAreaDownload download, String filename) {
        //get the info for the download
        GLog.i("TileCacheDatabase", "getting info for Download for " + filename);
        Cursor result = getWritableDatabase().query("Downloads", null, "name LIKE ?", new String[]{download.getName()}, null, null, null);
        if (result.getCount() == 0) {
            //the entry is not in the database
            result.close();
        } else {
            //the info is in the database, so we add it
            result.moveToFirst();
            // feed is called to fill in the download from its stored row, which is where the ID
            // used below comes from.
            download.feed(result);
            result.close();
            GLog.i("TileCacheDatabase", "inserting entry in Maptiles_Downloads for " + filename);
            ContentValues values = new ContentValues();
            values.put("filename", filename);
            values.put("download_id", download.getID());
            // insert returns -1 instead of throwing when the unique (filename, download_id) index
            // already has this pair.
            long insertresult = getWritableDatabase().insert("Maptiles_Downloads", "", values);
            result.close();
            if (insertresult == -1) {
                GLog.i("IMPORTANTDEBUG", "ALREADY EXISTS");
            } else {
                GLog.i("TileCacheDatabase", "insert finished for " + filename);
            }
        }
    }

    public void deleteTileForAreaDownload(GAreaDownload download, String filename) {
        getWritableDatabase().delete("Maptiles_Downloads", "filename = ? AND download_id = " + download.getID(), new String[]{filename});
    }

    /**
     * Deletes info from database about the downloaded area
     */
    public void deleteAreaDownload(GAreaDownload download) {
        getWritableDatabase().delete("Downloads", "id = " + download.getID(), null);
    }

    public GAreaDownload getAreaDownload(String name) {
        Cursor result = getWritableDatabase().query("Downloads", null, "name LIKE ?", new String[]{name}, null, null, null);
        if (result.getCount() == 0) {
            //the entry is not in the database
            result.close();
            return null;
        } else {
            //the info is in the database, so we build the download from it
            result.moveToFirst();
            GAreaDownload download = GAreaDownload.build(result);
            result.close();
            return download;
        }
    }

    /**
     * Gets the directory of the concerned maptile
     */
    public String getMapTileDirectoryFromDB(String filename) {
        //verify if the file is in the database
        Cursor result = getWritableDatabase().rawQuery("SELECT * FROM Maptiles WHERE filename = ?;", new String[]{filename});
        if (result.getCount() == 0) {
            result.close();
            return null;
        } else {
            result.moveToFirst();
            int xdir = result.getInt(result.getColumnIndex("xdir"));
            int ydir = result.getInt(result.getColumnIndex("ydir"));
            int zdir = result.getInt(result.getColumnIndex("zdir"));
            result.close();
            return zdir + File.separator + ydir + File.separator + xdir;
        }
    }

    public void clear() {
        // All three tables are emptied in one transaction so that none is left cleared while
        // another is not. Tile files on disk are not removed.
        getWritableDatabase().beginTransaction();
        getWritableDatabase().delete("Maptiles", null, null);
        getWritableDatabase().delete("Downloads", null, null);
        getWritableDatabase().delete("Maptiles_Downloads", null, null);
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }
}
