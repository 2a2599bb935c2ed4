/*
 * Static pass-throughs to android.os.Environment for the primary external storage; the class keeps
 * no state of its own.
 */
package com.fenvelin.libs.storage;

import android.os.Environment;

/**
 * Properties of the primary external storage.
 */
public class GLVExternalStorageProperties {

    /**
     * @return true if the primary external storage can be removed (an SD card).
     */
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * @return true if the primary external storage is emulated on the internal memory.
     */
    public static boolean isExternalStorageEmulated() {
        return Environment.isExternalStorageEmulated();
    }
}
