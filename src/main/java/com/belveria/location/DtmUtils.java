/*
 * Helpers for the elevation files kept in the "dtm30" folder under the current storage path. They
 * hand out the shared HgtReaderWithDownload, query altitude for a Location, check that the folder
 * holds files, wipe it and the reader's cache, and validate a single file by its exact size.
 */
package com.belveria.location;

import android.location.Location;

import com.fenvelin.libs.maps.AbstractHgtReader;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.FileUtils;

import java.io.File;

public class DtmUtils {

    /**
     * Exact byte size a file must have for hasDtmFile to accept it.
     */
    public static final long DTM_SIZE_SRTM1 = 25934402;

    public static AbstractHgtReader getHgtReader() {
        // Singleton: the path, scale and size are used only on the first call; later calls return
        // that first reader even if the storage path has changed since.
        return HgtReaderWithDownload.getInstance(getDtmDirectoryPath(), 1, 3601);
    }

    public static void clearCache() {
        getHgtReader().clearCache();
    }

    public static double queryAltitudeForLocation(Location location) {
        return getHgtReader().getElevationFromHgt(location.getLatitude(), location.getLongitude());
    }

    public static String getDtmDirectoryPath() {
        return GLVStorageOptions.getCurrentStoragePath() + File.separator + "dtm30";
    }

    public static File getDtmDirectory() {
        return new File(getDtmDirectoryPath());
    }

    public static boolean isExistingDtmFile() {
        File dtmDirectory = getDtmDirectory();
        // True only when the folder exists, is a directory and lists at least one entry; a null
        // listing counts as empty.
        return (dtmDirectory.exists() && dtmDirectory.isDirectory() && (dtmDirectory.listFiles() != null) && (dtmDirectory.listFiles().length > 0));
    }

    public static void clearDtmFiles() {
        FileUtils.deleteFile(getDtmDirectory());
        // Recreates the empty folder after deletion, then clears the reader's cache so it does not
        // serve tiles from deleted files.
        getDtmDirectory().mkdir();
        clearCache();
    }

    public static boolean hasDtmFile(String file) {
        File f = new File(file);
        boolean hasFile = false;
        if(f.exists()) {
            // Any size other than DTM_SIZE_SRTM1 deletes the file and returns false; a missing
            // file returns false without touching anything.
            hasFile = (f.length() == DTM_SIZE_SRTM1);
            if(!hasFile) {
                GLog.i("hgtdownload", "file size not good for file " + file + " - deleting it");
                f.delete();
            }
        }

        return hasFile;
    }
}
