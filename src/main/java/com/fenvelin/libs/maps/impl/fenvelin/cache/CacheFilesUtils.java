/*
 * Reads and writes byte arrays as files at cacheRoot/directory/fileName, where the root comes from
 * TileCacheDatabase.obtainCacheDirectory(). open returns the whole file, or null after logging any
 * exception. save never overwrites: it returns true only when the file did not exist beforehand
 * and exists after the write. Neither method creates the subdirectory, so writing into a missing
 * one throws and save returns false.
 */
package com.fenvelin.libs.maps.impl.fenvelin.cache;

import android.os.Environment;

import com.fenvelin.libs.util.GLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CacheFilesUtils {

    public static byte[] open(String fileName, String directory) {
        try {
            Environment.getExternalStorageDirectory();
            File file = new File(TileCacheDatabase.obtainCacheDirectory().getAbsolutePath() + File.separator + directory + File.separator + fileName);

            // array sized to the file length
            byte[] bytesArray = new byte[(int) file.length()];

            // A missing file reports length 0, but opening it throws FileNotFoundException, so
            // open returns null rather than an empty array.
            FileInputStream fis = new FileInputStream(file);
            fis.read(bytesArray);
            fis.close();
            return bytesArray;
        } catch (Exception e) {
            GLog.w(CacheFilesUtils.class, "Error on open file " + fileName + " (directory " + directory + ") from cache", e);
            return null;
        }
    }

    public static boolean save(String directory, String fileName, byte[] array) {

        // A null array returns false without touching the disk.
        if (array == null) {
            return false;
        }

        Environment.getExternalStorageDirectory();
        File file = new File(TileCacheDatabase.obtainCacheDirectory().getAbsolutePath() + File.separator + directory + File.separator + fileName);
        // An existing file is left untouched and yields false, the same result as a failed write.
        if (file.exists()) {
            return false;
        }

        try {
            GLog.i("CacheFileUtils", "save() - Creating file (" + array.length + ") for " + fileName);
            FileOutputStream fos;
            fos = new FileOutputStream(file);
            fos.write(array);
            fos.close();

            GLog.i("CacheFileUtils", "save() - Check after creation is file exists for " + fileName);
            // Success is judged by the file existing after the stream is closed.
            if (file.exists()) {
                GLog.i("CacheFileUtils", "save() - Checked file exists: true for " + fileName);
                return true;
            }
            GLog.i("CacheFileUtils", "save() - Checked file exists: false for " + fileName);

        } catch (Exception e) {
            GLog.e("CacheFileUtils", "tile creation throw an exception", e);
            e.printStackTrace();
        }
        return false;
    }

}
