/*
 * Deletes the MapLibre offline regions whose metadata ID matches a download identifier, then
 * clears the ambient cache, reporting progress to the listener as numbered work events. Builder
 * sets the identifier and returns the cleaner. run works entirely through asynchronous callbacks:
 * it lists the regions, deletes each match, and clears the ambient cache between a lock and an
 * unlock event from FileLockBroadcastReceiver. run returns before any of this finishes, so results
 * arrive only through the listener.
 */
package com.fenvelin.libs.maps.impl.mapbox.cache;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.cache.GAreaDownload;
import com.fenvelin.libs.maps.cache.GMapCacheCleaner;
import com.fenvelin.libs.maps.cache.GMapCacheCleanerListener;
import com.fenvelin.libs.util.GLog;

import org.json.JSONObject;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;

public final class MapboxVectorMapCacheCleaner implements GMapCacheCleaner {


    public static final int STATE_READY = 10;
    public static final int STATE_CONTINUE = 11;
    public static final int STATE_INTERRUPTED = 12;
    public static final int STATE_ERROR = 13;

    private int mState;
    private GAreaDownload mAreaDownload;
    private GMapCacheCleanerListener mListener;
    private GMapCacheCleanerInfo mInfo;
    private String mDownloadIdentifier;

    protected MapboxVectorMapCacheCleaner() {
        mState = STATE_READY;
        mInfo = new GMapCacheCleanerInfo();
    }

    @Override
    public void run() {
        GLog.i("MapboxCleanup", "[" + mDownloadIdentifier + "] Running cleaner");

        OfflineManager offlineManager = OfflineManager.getInstance(App.getApplication());

        GLog.i("MapboxCleanup", "[" + mDownloadIdentifier + "] Listing offline regions");
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                GLog.i("MapboxCleanup", "[" + mDownloadIdentifier + "] List obtained");
                boolean found = false;
                for (OfflineRegion offlineRegion : offlineRegions) {
                    String deleteIdentifier = "";
                    try {
                        // Metadata is expected to be JSON with a string ID; a parse error, a
                        // missing key or a non-string value is swallowed, and deleteIdentifier
                        // keeps its default.
                        JSONObject jobject = new JSONObject(new String(offlineRegion.getMetadata()));
                        deleteIdentifier = (String) jobject.get("ID");
                    } catch (Exception e) {

                    }

                    // The loop does not stop at the first match, so every region carrying this ID
                    // is deleted and each deletion reports its own events.
                    if (deleteIdentifier.equals(mDownloadIdentifier)) {
                        GLog.i("MapboxCleanup", "[" + mDownloadIdentifier + "] Deleting");
                        // Code 63 is sent once for each matching region, before its deletion
                        // starts.
                        if (mListener != null)
                            mListener.onMapCacheCleanerWorkEvent(63, null);

                        offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                            @Override
                            public void onDelete() {
                                GLog.i("MapboxCleanup", "[" + mDownloadIdentifier + "] Deleted");
                                GLog.i("MapboxCleanup", "[" + mDownloadIdentifier + "] Clearing ambient cache");

                                // A lock event goes out here and an unlock event in each of the
                                // clear callbacks, so the lock count returns to its earlier value
                                // whether clearing succeeds or fails.
                                FileLockBroadcastReceiver.sendFileLockEvent();
                                offlineManager.clearAmbientCache(new OfflineManager.FileSourceCallback() {
                                    @Override
                                    public void onSuccess() {
                                        GLog.i("MapboxCleanup", "[" + mDownloadIdentifier + "] Ambient cache cleared");
                                        FileLockBroadcastReceiver.sendFileUnlockEvent();
                                        // Success reports code 60 with the identifier, while
                                        // errors throughout report code 61 with the message.
                                        if (mListener != null)
                                            mListener.onMapCacheCleanerWorkEvent(60, mDownloadIdentifier);
                                    }

                                    @Override
                                    public void onError(String message) {
                                        GLog.i("MapboxCleanup", "[" + mDownloadIdentifier + "] Error clearing ambient cache : " + message);
                                        FileLockBroadcastReceiver.sendFileUnlockEvent();
                                        if (mListener != null)
                                            mListener.onMapCacheCleanerWorkEvent(61, message);
                                    }
                                });
                            }

                            @Override
                            public void onError(String message) {
                                GLog.i("MapboxCleanup", "[" + mDownloadIdentifier + "] Error deleting : " + message);
                                // A failed delete reports 61 but sends no lock events and leaves
                                // the ambient cache alone.
                                if (mListener != null)
                                    mListener.onMapCacheCleanerWorkEvent(61, message);
                            }
                        });
                        // found is set as soon as deletion starts, not when it succeeds, so a
                        // failing delete still suppresses the not-found report below.
                        found = true;
                    }
                }

                // No matching region is reported with code 60 and the identifier, the same event a
                // successful cleanup sends.
                if (!found) {
                    GLog.w("MapboxCleanup", "[" + mDownloadIdentifier + "] Region to delete not found!");
                    if (mListener != null)
                        mListener.onMapCacheCleanerWorkEvent(60, mDownloadIdentifier);
                }
            }

            @Override
            public void onError(String error) {
                GLog.i("MapboxCleanup", "[" + mDownloadIdentifier + "] Error obtaining offline regions : " + error);
                if (mListener != null)
                    mListener.onMapCacheCleanerWorkEvent(61, error);
            }
        });
    }

    @Override
    public void purge() {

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

    public GMapCacheCleanerInfo getInfo() {
        return mInfo;
    }

    public static class GMapCacheCleanerInfo {

        public long durationInMilis;

        public int tilesTotal;
        public int tilesDeleted;

        public float getPercentage() {
            // Returns a fraction, not a percent: 25 of 100 tiles deleted gives 0.25. Multiplying
            // by 1.0f forces float division, so a zero total yields NaN or Infinity rather than
            // throwing.
            return (tilesDeleted / (tilesTotal * 1.0f));
        }

        public int getPendingTiles() {
            return tilesTotal - tilesDeleted;
        }


    }

    /******************************************
     * Builder class
     *****************************************/
    public static class Builder extends GMapCacheCleaner.Builder {

        private MapboxVectorMapCacheCleaner mCleaner;

        /**
         * Each Builder owns one cleaner, created up front; setDownloadName writes its identifier
         * directly.
         */
        public Builder(String downloadIdentifier) {
            mCleaner = new MapboxVectorMapCacheCleaner();
            setDownloadName(downloadIdentifier);
        }

        @Override
        public Builder setDownloadName(String downloadIdentifier) {
            Builder.this.mCleaner.mDownloadIdentifier = downloadIdentifier;
            return this;
        }

        @Override
        public GMapCacheCleaner build() {
            // Returns the same instance on every call, so repeated builds share one cleaner and
            // its listener.
            return mCleaner;
        }
    }
}
