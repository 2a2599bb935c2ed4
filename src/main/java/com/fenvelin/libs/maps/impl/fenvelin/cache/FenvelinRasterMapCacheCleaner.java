/*
 * Deletes the cached tiles of one named area download on a background thread and reports to a
 * listener through numeric event codes: 63 started, 60 finished, 61 error. Instances come from the
 * Builder, which sets the identifier. run() starts the worker and returns immediately. The worker
 * looks the area up in TileCacheDatabase and, when it is found, has TileCacheManager delete that
 * area's tiles. An identifier with no matching area is reported as finished.
 */
package com.fenvelin.libs.maps.impl.fenvelin.cache;

import com.fenvelin.libs.maps.cache.GAreaDownload;
import com.fenvelin.libs.maps.cache.GMapCacheCleaner;
import com.fenvelin.libs.maps.cache.GMapCacheCleanerListener;
import com.fenvelin.libs.util.GLog;

public class FenvelinRasterMapCacheCleaner implements GMapCacheCleaner {

    /**
     * mState becomes CONTINUE when run starts, returns to READY after a successful deletion,
     * becomes ERROR if launching the thread throws, and becomes INTERRUPTED on stop.
     */
    public static final int STATE_READY = 10;
    public static final int STATE_CONTINUE = 11;
    public static final int STATE_INTERRUPTED = 12;
    public static final int STATE_ERROR = 13;

    private String mDownloadIdentifier;
    private GMapCacheCleanerListener mListener;
    private GAreaDownload mAreaDownload;
    private int mState = STATE_READY;
    private Thread mThread;
    private long mStartTime = 0l;
    private GMapCacheCleanerInfo mInfo = new GMapCacheCleanerInfo();

    protected FenvelinRasterMapCacheCleaner() {
    }

    @Override
    public void run() {
        // This catch only covers failures while creating or starting the thread; exceptions inside
        // the worker are handled by its own catch.
        try {
            mState = STATE_CONTINUE;
            launchThread();
        } catch (Exception e) {
            mState = STATE_ERROR;
            GLog.e("GMapCacheDownloader", "GLVError on run()", e);
            if (mListener != null) {
                // 61: error event
                mListener.onMapCacheCleanerWorkEvent(61, e.toString());
            }
        }
    }

    private void launchThread() {

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The start time is taken on the worker thread, so it marks when the work actually
                // began.
                mStartTime = System.currentTimeMillis();
                if (mListener != null) {
                    // 63: cleanup started
                    mListener.onMapCacheCleanerWorkEvent(63, null);
                }
                try {
                    mAreaDownload = TileCacheDatabase.instance().getAreaDownload(mDownloadIdentifier);
                    // With no matching area, the worker sends the finished event (60) and returns
                    // without deleting anything.
                    if (mAreaDownload == null) {
                        if (mListener != null) {
                            // 60: cleanup finished
                            mListener.onMapCacheCleanerWorkEvent(60, null);
                        }
                        return;
                    }
                    TileCacheManager.instance().deleteTilesOfArea(mAreaDownload);

                    // The state is set back to READY before the listener is notified, so a
                    // listener reading the state sees READY.
                    mState = STATE_READY;
                    if (mListener != null) {
                        mListener.onMapCacheCleanerWorkEvent(60, null);
                    }
                } catch (Exception e) {
                    GLog.e("mapCleanup", "ERROR IN CLEANUP PROCESS");
                    e.printStackTrace();

                    GLog.w(this, "Error when trying to clean cache", e);

                    // Listener callbacks from the worker run on the background thread, not on the
                    // thread that called run().
                    if (mListener != null) {
                        mListener.onMapCacheCleanerWorkEvent(61, e.toString());
                    }
                }

            }
        });

        mThread.start();

    }

    private void updateElapsedTime() {
        mInfo.durationInMilis = System.currentTimeMillis() - mStartTime;
    }

    @Override
    public void stop() {
        mState = STATE_INTERRUPTED;
    }

    @Override
    public void setListener(GMapCacheCleanerListener listener) {
        mListener = listener;
    }

    @Override
    public String getDeletionName() {
        return mDownloadIdentifier;
    }

    @Override
    public void purge() {
    }

    public GMapCacheCleanerInfo getInfo() {
        return mInfo;
    }

    public static class GMapCacheCleanerInfo {
        public long durationInMilis;
        public int tilesTotal;
        public int tilesDeleted;

        /**
         * Returns a fraction from 0 to 1 rather than a percentage: 50 of 200 gives 0.25. Because
         * the division is floating point, a tilesTotal of 0 gives NaN or Infinity instead of
         * throwing.
         */
        public float getPercentage() {
            return tilesDeleted / (1f * tilesTotal);
        }

        public int getPendingTiles() {
            return tilesTotal - tilesDeleted;
        }

    }


    /**
     * One cleaner is created with the builder, and build returns that same instance on every call,
     * so repeated builds share state.
     */
    public static class Builder extends com.fenvelin.libs.maps.cache.GMapCacheCleaner.Builder {

        private FenvelinRasterMapCacheCleaner mCleaner = new FenvelinRasterMapCacheCleaner();

        public Builder(String downloadName) {
            setDownloadName(downloadName);
        }

        @Override
        public com.fenvelin.libs.maps.impl.fenvelin.cache.FenvelinRasterMapCacheCleaner.Builder setDownloadName(String downloadIdentifier) {
            // The builder writes the cleaner's private field directly, which Java permits because
            // it is a nested class.
            mCleaner.mDownloadIdentifier = downloadIdentifier;
            return this;
        }

        @Override
        public GMapCacheCleaner build() {
            return mCleaner;
        }

    }

}
