/*
 * Process-wide settings for the map tile cache, held in a lazily created single instance: storage
 * directory, tile limit and a legacy database format. setCacheStoragePath checks that the
 * directory is usable and records readiness, which isSetupReady combines with a non-empty path.
 * Builder is a chainable front end that writes straight into that single instance.
 */
package com.fenvelin.libs.maps.libs;

import com.fenvelin.libs.util.FileUtils;
import com.fenvelin.libs.util.GLog;

import java.io.File;

public class MapCacheOptions {

    @Deprecated
    public static final int DATABASE_FORMAT_V2 = 501;
    @Deprecated
    public static final int DATABASE_FORMAT_V3 = 502;

    public static final int MAPTILE_LIMIT_NONE = Integer.MAX_VALUE;

    /**
     * Created on first getInstance call and shared by every caller and by Builder.
     */
    protected static MapCacheOptions __singletonInstance;
    private String mCacheStorageDirName;
    private int mDatabaseFormat;
    private boolean mStoragePathReady;
    /**
     * Defaults to Integer.MAX_VALUE, meaning no tile limit.
     */
    private int mMaxMapTiles = MAPTILE_LIMIT_NONE;

    // Constructor
    private MapCacheOptions() { }

    public static MapCacheOptions getInstance() {
        if (__singletonInstance == null) {
            __singletonInstance = new MapCacheOptions();
        }
        return __singletonInstance;
    }

    public String getCacheStoragePath() {
        return mCacheStorageDirName;
    }

    @Deprecated
    public void setDatabaseFormat(int databaseFormat) {
        this.mDatabaseFormat = databaseFormat;
    }

    @Deprecated
    public int getDatabaseFormat() {
        return mDatabaseFormat;
    }

    public void setMaximumMapTiles(int limit) {
        mMaxMapTiles = limit;
    }

    public int getMaximumMapTiles() {
        return mMaxMapTiles;
    }

    /**
     * The writable storage path for the map tiles database.
     * @param cacheStoragePath
     * @throws RuntimeException in case the storage dir is not usable
     */
    public void setCacheStoragePath(String cacheStoragePath) {

        // The path is stored before checking, so getCacheStoragePath returns it even when
        // validation fails.
        mCacheStorageDirName = cacheStoragePath;
        try {

            File f = new File(mCacheStorageDirName);
            // The result of mkdir is not used; the existence and permission checks below decide.
            f.mkdir();
            if (!f.exists() || !f.canRead() || !f.canWrite() || !FileUtils.isPathReallyWritable(f) || f.mkdir()) {
                throw new Exception("Cannot create Map Cache Directory");
            }

            mStoragePathReady = true;

        } catch (Exception ex) {
            // On failure the ready flag is cleared and the exception is rethrown unchecked.
            GLog.w("lib-fenvelin-carto", "Unable to create Cache Directory!", ex);
            mStoragePathReady = false;
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each setter writes to the shared instance immediately, so earlier settings in a chain stay
     * applied if setCacheStoragePath throws.
     */
    public static class Builder {
        public Builder setDatabaseFormat(int databaseFormat) {
            MapCacheOptions.getInstance().setDatabaseFormat(databaseFormat);
            return this;
        }

        public Builder setMaximumMapTiles(int limit) {
            MapCacheOptions.getInstance().setMaximumMapTiles(limit);
            return this;
        }

        public Builder setCacheStoragePath(String cacheStoragePath) {
            MapCacheOptions.getInstance().setCacheStoragePath(cacheStoragePath);
            return this;
        }
    }

    public String getCacheDatabaseName() {
        return "mapcache" + ".db";
    }

    public boolean isSetupReady() {
        // Ready only after a successful setCacheStoragePath with a non-null, non-empty path.
        return mStoragePathReady && mCacheStorageDirName != null && !mCacheStorageDirName.equals("");
    }
}
