/*
 * Extends the library photo capture with app storage paths, and records the device location when a
 * photo is requested. After capture it writes a resized, recompressed copy of the taken photo.
 * takePhoto is meant to run before processTakenPhoto. The captured location is static, is
 * overwritten by each takePhoto call, and is shared with subclasses through
 * getCapturedPhotoLocation.
 */
package com.belveria.media;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.SystemUtils;
import com.fenvelin.libs.util.android.BitmapUtils;
import com.belveria.location.LocationManagerFactory;
import com.belveria.storage.StoragePaths;

import java.io.File;

public class PhotosCapture extends com.fenvelin.libs.media.PhotosCapture{
    /**
     * Stays null when no valid location exists at capture time.
     */
    private static Location capturedPhotoLocation = null;
    /**
     * Width and height bounds and the quality value are passed straight to
     * BitmapUtils.fixPictureFile.
     */
    private static final int MAX_PHOTOS_WIDTH = 4096;
    private static final int MAX_PHOTOS_HEIGHT = 4096;
    private static final int PHOTOS_QUALITY = 80;
    public static void takePhoto(Activity activity) {
        // Cleared first so a previous photo's location never carries over to this one.
        capturedPhotoLocation = null;
        if (LocationManagerFactory.getLocationManager().isLocationValid()) {
            capturedPhotoLocation = LocationManagerFactory.getLocationManager().getLocation();
        }

        com.fenvelin.libs.media.PhotosCapture.takePhoto(activity, new File(StoragePaths.getOriginalPhotosFallbackStoragePath()));
    }

    public static void copyPhoto(Uri sourceUri) {
        com.fenvelin.libs.media.PhotosCapture.copyPhoto(sourceUri,new File(StoragePaths.getOriginalPhotosFallbackStoragePath()));
    }

    public static String processTakenPhoto() {

        String originalPicturePath = com.fenvelin.libs.media.PhotosCapture.processTakenPhoto();
        // The in-process flag is raised before the file work and lowered after the copy step.
        setPhotoInProcess(true);
        File folder = new File(StoragePaths.getCapturedPhotosStoragePath());
        folder.mkdirs();
        // The destination name comes from the inherited getCapturedPhotoFilename, inside the
        // captured-photos folder created just above.
        String filePath = folder + File.separator + getCapturedPhotoFilename();

        GLog.i("photosCapture", "fixing photo file");

        if(originalPicturePath == null) {
            return null;
        }

        File originalPictureFile = new File(originalPicturePath);
        // A null or empty result from the fix step is treated as failure.
        String result =  BitmapUtils.fixPictureFile(originalPictureFile,new File(filePath),MAX_PHOTOS_WIDTH,MAX_PHOTOS_HEIGHT,PHOTOS_QUALITY);
        GLog.i("photosCapture", "photo file fixed : " + filePath);

        // On API levels above 28, the original file is deleted only after a successful copy; older
        // versions keep it.
        if(Build.VERSION.SDK_INT > 28 && result != null && !result.equals("")) {
            originalPictureFile.delete();
        }
        setPhotoInProcess(false);

        GLog.d("Memory", "Max memory AFTER Photo Processing: " + Runtime.getRuntime().maxMemory());
        GLog.d("Memory", "Total memory AFTER Photo Processing: " + Runtime.getRuntime().totalMemory());
        GLog.d("Memory", "Free memory AFTER Photo Processing: " + SystemUtils.getTotalFreeMemory());

        // On success the destination path is returned, not the fix step's result string.
        if(result == null || result.equals("")) {
            return null;
        }
        return filePath;
    }

    public static Location getCapturedPhotoLocation() {
        return capturedPhotoLocation;
    }
}
