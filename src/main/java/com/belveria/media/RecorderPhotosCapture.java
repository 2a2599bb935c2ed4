/*
 * Attaches a captured photo to the GPS recording in progress. processPhotoForRecord starts a
 * worker thread that waits two seconds, processes the taken photo, then looks up
 * GPSRecorderService. Until the service is available it retries every 50 ms on the main looper.
 * Once found, it adds a RecorderMedia built from the captured filename, date and location to the
 * service's current record. The in-process flag is set at the start and cleared once the service
 * is found.
 */
package com.belveria.media;

import android.os.Handler;
import android.os.Looper;

import com.fenvelin.libs.recorder.RecorderMedia;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.util.GLog;
import com.belveria.data.Record;
import com.belveria.data.managers.RecordManager;
import com.belveria.service.GPSRecorderService;

public class RecorderPhotosCapture extends PhotosCapture {
    /**
     * Converts the stored Location into a GPSLocation. Horizontal and vertical accuracy both take
     * the same horizontal accuracy truncated to int, so 7.8 m becomes 7.
     */
    public static RecorderMedia getRecorderMedia() {

        GPSLocation location = null;

        if(getCapturedPhotoLocation() != null) {
            GPSLocation.Builder builder = new GPSLocation.Builder(getCapturedPhotoLocation().getLatitude(),getCapturedPhotoLocation().getLongitude())
                    .setAltitude((float)getCapturedPhotoLocation().getAltitude())
                    .setTime(getCapturedPhotoLocation().getTime());
            if (getCapturedPhotoLocation().hasAccuracy()) {
                builder = builder.setAccuracyH((int)getCapturedPhotoLocation().getAccuracy())
                        .setAccuracyV((int)getCapturedPhotoLocation().getAccuracy());
            }
            location = builder.build();
        }

        RecorderMedia media = null;

        // Returns null when filename or date is missing; otherwise the media is typed "photo",
        // timed in epoch milliseconds, and may carry a null location.
        if(getCapturedPhotoFilename() != null && getCapturedPhotoDate() != null) {
            media = new RecorderMedia(getCapturedPhotoFilename(), "photo", getCapturedPhotoDate().getTime(), location);

        }
        return media;
    }

    public static void processPhotoForRecord() {

        // Raised on the caller's thread before the worker starts, so the flag is already set when
        // this method returns.
        setPhotoInProcess(true);

        GLog.i("photosCapture", "launching thread to process photo");
        (new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The fixed two-second delay is not skipped on interruption; the worker logs
                    // it and goes on processing.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    GLog.i("photosCapture", "thread processing photo is interrupted");
                    e.printStackTrace();
                }
                GLog.i("photosCapture", "processing photo");
                // The returned path is ignored; the media is built from the captured filename
                // instead.
                PhotosCapture.processTakenPhoto();

                storePhotoInRecord();
            }
        })).start();
    }

    /**
     * First runs on the worker thread; retries then run on the main thread.
     */
    private static void storePhotoInRecord() {
        GLog.i("photosCapture", "trying to store photo in record");
        GPSRecorderService service = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();

        // There is no retry limit, so this keeps polling every 50 ms until the service appears.
        if (service == null) {
            GLog.i("photosCapture", "service not available - waiting for a few milliseconds");
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    storePhotoInRecord();
                }
            }, 50);
        } else {
            GLog.i("photosCapture", "storing photo in record");
            Record record = service.getRecord();

            // With no record the photo is not stored, but the flag below is still cleared.
            if (record != null) {
                GLog.i("photosCapture", "trying to store photo in record");
                RecorderMedia media = getRecorderMedia();
                GLog.i("photosCapture", "media = " + media);

                // A null media adds nothing.
                if (media != null) {
                    RecordManager.instance().addMedia(record, media);
                    GLog.i("photosCapture", "photo stored in record");
                }
            } else {
                GLog.e("photosCapture", "Record not available - cannot store photo in record");
            }
            // Cleared only once the service is found, so the flag stays set throughout the
            // retries.
            setPhotoInProcess(false);
        }
    }
}
