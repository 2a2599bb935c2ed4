package com.fenvelin.libs.maps.impl.fenvelin.cache;

import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.exceptions.InternetRequiredException;
import com.fenvelin.libs.exceptions.WifiRequiredException;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GMapCacheDownloaderInfo;
import com.fenvelin.libs.maps.GTile;
import com.fenvelin.libs.maps.GTileResult;
import com.fenvelin.libs.maps.cache.GAreaDownload;
import com.fenvelin.libs.maps.cache.GMapCacheDownloader;
import com.fenvelin.libs.maps.cache.GMapCacheDownloaderListener;
import com.fenvelin.libs.maps.libs.MapCacheUtils;
import com.fenvelin.libs.maps.libs.MercatorUtils;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentRasterProvider;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.exceptions.HttpNotFoundException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.queue.CircularFifoQueue;

/**
 * <p> This class manages the downloading of a region of tiles, using several download threads.
 */
public final class FenvelinRasterMapCacheDownloader implements GMapCacheDownloader {

    public static final int MIN_ZOOM = 5;

    public static final int MAXIMUM_TILES_TO_COMPUTE = 500000;

    // States
    public static final int STATE_READY = 10;
    public static final int STATE_CONTINUE = 11;
    public static final int STATE_INTERRUPTED = 12;
    public static final int STATE_ERROR = 13;
    public static final int STATE_COMPLETED = 14;

    // Tries
    private int mTries = 0;

    // Area info
    private List<PersistentRasterProvider> mTargets;
    private BBOX mArea;
    private int mMaximumDownloadZoom;
    private boolean mOverwrite ;
    private boolean mIgnoreNotFound;
    private boolean mWifiRequired;

    // Thread related
    private int mNumOfThreads = 10;
    private int mAvailableThreads = 0;


    // Condition policies
    public static final int DEFAULT_DOWNLOADS_BEFORE_WIFI_CHECK = 50;
    public static final int DEFAULT_FAILURES_BEFORE_CONNECTION_CHECK = 20;
    /**
     * Number of tiles between a wifi state check
     */
    private int mWifiStateCheckCount = DEFAULT_DOWNLOADS_BEFORE_WIFI_CHECK ;

    /**
     * Number of failed tiles to test the connection state.
     */
    private int mFailureConnectionCheckCount = DEFAULT_FAILURES_BEFORE_CONNECTION_CHECK ;

    /**
     * Minimum connection type needed
     */
    private int mNetworkTypeCondition = FenvelinConnectivityManager.NETWORK_CONDITION_LEAST_3G;

    // Main thread
    private Thread mDispatcher;


    // State of the downloader (see the STATE_* constants)
    private int mState = STATE_READY;

    private ArrayList<GTile> mFailedTiles;

    // Maps download
    private String mDownloadIdentifier;
    private long mStartTime;
    private GAreaDownload mAreaDownload;
    private GMapCacheDownloaderInfo mInfo;

    // Listener
    private GMapCacheDownloaderListener mListener;

    /**
     * Last tile downloaded when the 'PAUSE' state gets called / or the latest tile downloaded when stop() was called.
     */
    private long mSeekPosition;
    private CircularFifoQueue<GTileResult> mLastTileResults;


    /**
     * Instances are created through the Builder, which sets the fields that run() needs: targets,
     * area and maximum zoom.
     */
    protected FenvelinRasterMapCacheDownloader() {

        mInfo = new GMapCacheDownloaderInfo();



    }

    public synchronized  void setState(int pState) {
        mState = pState;
    }
    public synchronized    int  getState() {
        return mState;
    }

    /**
     * Main run thread
     */
    @Override
    public void run() {
        try {
            setState(STATE_CONTINUE);

            int estimatedTiles = 0;

            // Compute the number of tiles of the area for each tile provider
            for (PersistentRasterProvider tileProvider : mTargets) {
                estimatedTiles += MapCacheUtils.estimateNumOfTiles( tileProvider, mArea, MAXIMUM_TILES_TO_COMPUTE, mMaximumDownloadZoom);
            }

            // Check if this is a valid number of tiles, or generate an exception
            if (estimatedTiles >TileCacheDatabase.instance() .getMaximumMaptiles()) {
                throw new IllegalArgumentException("Too many tiles!");
            }

            // Init threads, and other vars
            mAvailableThreads = mNumOfThreads;
            mFailedTiles = new ArrayList<GTile>();

            // Update info
            mInfo.setTilesTotal(estimatedTiles);
            mInfo.setDuration(0);
            // The queue keeps only the last mWifiStateCheckCount results, which bounds how far
            // interrupt() rolls progress back.
            mLastTileResults = new CircularFifoQueue<GTileResult>(mWifiStateCheckCount);


            // Launch the main loop and dispatch each tile to be downloaded.
            launchDispatcherThread();
        } catch (Exception e) {
            GLog.e("GMapCacheDownloader", "GLVError on run()", e);
            // Error reporting only happens while the run is active; if the state was already
            // changed, for example by an interrupt, the exception is logged but not reported.
            if (getState() != STATE_CONTINUE) return;
            setState(STATE_ERROR);
            if (mListener != null)
                mListener.onMapCacheDownloaderWorkEvent(61, e.toString());
        }
    }
    /// --------------------------------------------------------------------------------------------------------------
    /// THREAD METHODS
    /// --------------------------------------------------------------------------------------------------------------

    private void launchDispatcherThread() {
        // The main loop
        mDispatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                // Get the coordinates
                double xmax = mArea.xmax;
                double xmin = mArea.xmin;
                double ymax = mArea.ymax;
                double ymin = mArea.ymin;
                // Get the zoom
                int zoomLevel = mMaximumDownloadZoom;

                // Prepare the download
                mAreaDownload = new GAreaDownload();
                mAreaDownload.setName(mDownloadIdentifier);
                mAreaDownload.setDate(System.currentTimeMillis());
                mAreaDownload.setBBOX(mArea);

                mStartTime = System.currentTimeMillis();

                GAreaDownload areaDownload = TileCacheDatabase.instance().getAreaDownload(getDownloadName());
                // A new area record is inserted only on the first run of this name. A restart from
                // position 0 refreshes the date of the existing record, while a resume leaves it
                // unchanged.
                if (areaDownload==null) {
                    TileCacheDatabase.instance().insertAreaDownload(mAreaDownload);
                } else {
                    if (mSeekPosition == 0) {
                        TileCacheDatabase.instance().updateAreaDownloadDate(areaDownload, new Date());
                    }
                }


                // Progress starts at the seek position so the counters go on from where an earlier
                // run stopped.
                mInfo.setCurrentTile((int)mSeekPosition);

                int tileCounter = 0; // Keeps the tile counter (used for the 'seekTo')
                int minx, maxx, miny, maxy;

                for (int s = 0; s < mTargets.size(); s++) {

                    // Each provider is downloaded only up to its own source maximum zoom, even
                    // when a higher zoom was requested.
                    int sourceZoom = StrictMath.min(zoomLevel, mTargets.get(s).getSourceMaxZoomLevel());

                    // Zoom levels below MIN_ZOOM are never downloaded for any provider.
                    for (int z = FenvelinRasterMapCacheDownloader.MIN_ZOOM; z <= sourceZoom; z++) {
                        // The state is checked at each loop level so stop() or an error ends
                        // dispatching within one tile.
                        if (getState() != STATE_CONTINUE) return;
                        // Set them proportional to the tile size (x is easy to compute as the xmax and xmin are already set)
                        maxx = MercatorUtils.tileXFromLongitude(xmax, z);
                        minx = MercatorUtils.tileXFromLongitude(xmin, z);
                        // Tile Y grows southward, so the minimum latitude gives the largest Y and
                        // the maximum latitude the smallest.
                        maxy = MercatorUtils.tileYFromLatitude(ymin, z);
                        miny = MercatorUtils.tileYFromLatitude(ymax, z);

                        // Iterate
                        for (int i = minx; i <= maxx; i++) {
                            if (getState() != STATE_CONTINUE) return;

                            for (int j = miny; j <= maxy; j++) {
                                if (getState() != STATE_CONTINUE) return;

                                // Tiles before the seek position are only counted, never
                                // re-downloaded, so a resumed run walks the same provider, zoom,
                                // x, y order as the first one; changing the loop order breaks
                                // resume positions saved earlier.
                                if (tileCounter < mSeekPosition) {
                                    tileCounter++;
                                } else {

                                    // ***** PERFORM ******

                                    // First, check if we can still have Internet
                                    if (mFailedTiles.size()  >= mFailureConnectionCheckCount && ( ! FenvelinConnectivityManager.getInstance().isConnectionEnabled() ) ) {
                                        interrupt(new InternetRequiredException("Internet is not available anymore. Abort."));
                                        return;
                                    }

                                    // Secondly, check if there is a wifi condition needed
                                    // If we have a wifi condition, check for it.
                                    if (mInfo.getCurrentTile() % mWifiStateCheckCount == 0) {
                                        if (mWifiRequired && !FenvelinConnectivityManager.getInstance().isWifiEnabled()) {
                                            interrupt(new WifiRequiredException("Wifi connection disabled and Wifi Required. Abort."));
                                            return;
                                        }
                                        // If we need a minimum internet state
                                        if (FenvelinConnectivityManager.getInstance().getNetworkTypeCondition() < mNetworkTypeCondition) {
                                            interrupt(new InternetRequiredException("Internet is not available anymore. Abort."));
                                            return;
                                        }

                                    }


                                    GTile gtile = new GTile(i, j, z, mTargets.get(s));




                                    // Blocks until a download slot is free, which caps concurrent
                                    // download threads at mNumOfThreads.
                                    takeThread();

                                    RunnableTileDownload runnableTileDownload = new RunnableTileDownload(gtile);
                                    Thread downloadThread = new Thread(runnableTileDownload);
                                    downloadThread.setName("Download_" + gtile.toString());

                                    downloadThread.start();


                                    tileCounter++;
                                    mInfo.incrementCurrentTile();
                                }

                            }
                        }
                    }


                }
            }
        }, "maps_download_dispatcher");
        mDispatcher.start();
    }
    private synchronized void takeThread() {
        // A single wait is enough here only because freeThread() gives back exactly one slot and
        // wakes one waiter, and the dispatcher is the only caller of takeThread().
        if (mAvailableThreads <= 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mAvailableThreads--;
    }
    private synchronized void freeThread() {
        mAvailableThreads++;
        notify();
    }

    private synchronized int getBusyThreads() {
        // The result only holds while mAvailableThreads is between 0 and mNumOfThreads, which
        // takeThread and freeThread keep by changing it in pairs.
        return mNumOfThreads - mAvailableThreads;
    }


    /**
     * This function updates the fact that the tiles has failed to download, even though, we can also check for mFailedTiles.size()
     *
     * @param g The tile that has failed.
     */
    private synchronized void addToFailedTiles(GTile g) {
        mInfo.incrementFailedTiles();
        mFailedTiles.add(g);
    }

    private synchronized void addToExistantTiles(GTile g) {
        mInfo.incrementExistingTiles();
    }

    private synchronized void addToNotFoundTiles(GTile g) {
        mInfo.incrementNotFoundTiles();
    }

    private synchronized void addToSuccessTiles(GTile g) {
        mInfo.incrementSuccessTiles();
    }

    /**
     * Updates the elapsed time.
     */
    private void updateElapsedTime() {
        mInfo.setDuration(System.currentTimeMillis() - mStartTime);
    }

    @Override
    public synchronized void stop(  ) {
        interrupt(new Exception("stopped"));
    }

    @Override
    public synchronized void interrupt(Exception pException) {
        // Only the first interruption counts; later calls, and calls after completion or error,
        // return without rolling counters back twice.
        if (getState() != STATE_CONTINUE)
            return;
        //1. Add the truth about the current queue and busy threads...
        //1.1. Remove  getBusyThreads() number of tiles from the current counter (this allow us to have seek())
        mInfo.incrementCurrentTile( -(getBusyThreads() +  mLastTileResults.size())  );
        //1.2. For each element in the last downloads, make a decrease according to the total.
        for (GTileResult lastResultInfo : mLastTileResults) {
            if (lastResultInfo.getStatus()==100)
                mInfo.incrementExistingTiles(-1);
            else if (lastResultInfo.getStatus()==500)
                mInfo.incrementFailedTiles(-1);
            else if (lastResultInfo.getStatus()==404)
                mInfo.incrementNotFoundTiles(-1);
            else
                mInfo.incrementSuccessTiles(-1);
        }

        //2. Set the new state:
        setState(FenvelinRasterMapCacheDownloader.STATE_INTERRUPTED);

        //3. Call listener
        if (mListener != null) {
            mListener.onMapCacheDownloaderWorkEvent(64, pException.toString());
        }


    }

    private class RunnableTileDownload implements Runnable {

        private GTile mTile;

        public RunnableTileDownload(GTile pTile) {
            mTile = pTile;
        }

        /**
         * Starts executing the active part of the class' code. This method is
         * called when a thread is started that has been created with a class which
         * implements {@code Runnable}.
         */
        @Override
        public void run() {
            if ( mTile != null ) {
                if (getState() != STATE_CONTINUE) return;

                PersistentRasterProvider tileProvider = mTile.tileProvider;
                // If we have actual data on the cache (there always is, since we are using SQLite cache and it also keeps information about the areas as well as the tiles)
                GLog.i("GMapCacheDownloader", "checking if tile exists");
                boolean tileExists = tileProvider.tileExists(mTile.x, mTile.y, mTile.z);
                if (tileExists) {
                    GLog.i("GMapCacheDownloader", "tile exists");
                    // Existing tiles are still linked to this area so the area lists all of its
                    // tiles, whether or not they get downloaded again.
                    TileCacheManager.instance().storeExistingTileForArea(mAreaDownload, mTile);
                } else {
                    GLog.i("GMapCacheDownloader", "tile does not exist");
                }

                // **** DOWNLOAD PERFORM ****
                try {
                    // If it is not yet downloaded, or we are overwriting it, then perform the download.
                    // Remember that 'persist' will store the given maptile in the correct file, but should not store the information in the database, neither it should
                    // realize about the overwrite flag. It just has to overwrite the tile and if ignoreNotFound is false, then generate an exception.
                    boolean success;
                    // A cached tile is skipped unless overwrite is set; success is then true
                    // without any network access.
                    if (tileExists && !mOverwrite) {
                        // Nothing to do. The downloading information here is managed by TileCacheManager (which registers each link in each area).
                        success = true;
                    } else {
                        success = tileProvider.tilePersist(mAreaDownload, mTile.x, mTile.y, mTile.z, mOverwrite);
                        GLog.i("GMapCacheDownloader", "tilePersist() returns" + success);
                    }

                    // Update the internal state info

                    GTileResult result = new GTileResult(mTile, 200);
                    // Status codes: 100 means the tile was already cached, 200 means it was
                    // downloaded, and 500 means the persist call failed for a tile that was not
                    // cached. A cached tile counts as 100 even when it is overwritten.
                    if (!success && !tileExists)
                        result = new GTileResult(mTile, 500); // not found or error
                    else if (tileExists) result = new GTileResult(mTile, 100); // Already existing, so, 100

                    // Counters change only while the state is STATE_CONTINUE, so results arriving
                    // after an interrupt do not disturb the rolled-back totals.
                    updateCountersIfNotInterrupted(result);


                } catch (HttpNotFoundException e) {
                    // If this is thrown, it is because the server returned 404 not found, meaning that this tile was not available in that server
                    GTileResult result = new GTileResult(mTile, 404);
                    updateCountersIfNotInterrupted(result);


                }
            } // end if(mTile!=null)
            updateElapsedTime();
            // Check for the new status
            checkProgressState();
            // Must run last, on every path that reaches it, so the slot is returned after counters
            // and state are updated; a slot that is never returned would leave the dispatcher
            // waiting forever.
            freeThread();

        }

        /**
         * Checks the progress state, and updates it.
         */
        private synchronized void checkProgressState() {
            if (getState() != STATE_CONTINUE) return;

            // Completion relies on the info's pending count reaching zero; the total is the
            // estimate computed in run(), not a count of the tiles actually dispatched.
            if (mInfo.getPendingTiles() == 0) {
                setState(STATE_COMPLETED);
                if (mListener != null) mListener.onMapCacheDownloaderWorkEvent(60, null);
            } else if (getBusyThreads() <= 1 && !mDispatcher.isAlive()) {
                GLog.d(this, "ERROR -- INCOHERENT STATE | " +  mInfo.toString());
                // this means that the dispatcher has finished and we have 1 thread left, that is this one. So, its incoherent. Finish it.
                setState(STATE_COMPLETED);
                if (mListener != null) mListener.onMapCacheDownloaderWorkEvent(60, null);
            } else {
                if (mListener != null)
                    mListener.onMapCacheDownloaderWorkEvent(62, mTile.toString() );
            }

        }

    } // end inner class RunnableTileDownload


    public synchronized void updateCountersIfNotInterrupted(GTileResult pResultInfo) {
        if (getState() != STATE_CONTINUE)
            return;
        // 1. Update the circular queue
        mLastTileResults.offer(pResultInfo);
        // 2. Update the counters.
        //    We pass the GTile as a parameter, but it is not needed in this context.
        if (pResultInfo.getStatus() == 500)
            addToFailedTiles(pResultInfo.getTile());
        else if (pResultInfo.getStatus() == 404)
            addToNotFoundTiles(pResultInfo.getTile());
        else if (pResultInfo.getStatus() == 100)
            addToExistantTiles(pResultInfo.getTile());
        else
            addToSuccessTiles(pResultInfo.getTile());
    }



    /// --------------------------------------------------------------------------------------------------------------
    /// POJO GETTERS
    /// --------------------------------------------------------------------------------------------------------------
    public BBOX getArea() {
        return mArea;
    }
    public int getTries() {
        return mTries;
    }

    public List<PersistentRasterProvider> getTargets() {
        return mTargets;
    }
    public int getNumOfThreads() {
        return mNumOfThreads;
    }
    public boolean isIgnoreNotFound() {
        return mIgnoreNotFound;
    }
    public boolean isOverwrite() {
        return mOverwrite;
    }
    public boolean isWifiRequired() {
        return mWifiRequired;
    }





    @Override
    public void setListener(GMapCacheDownloaderListener pListener) {
        this.mListener = pListener;
    }


    /**
     * Gets a recommendation of the maximum zoom dependying on the size of the area.
     *
     * @param pArea
     * @param pZoomIndicated A non -1 zoom, and then, this method will not change it
     * @return
     */
    public static int getMaxZoomDependingOnArea(BBOX pArea, int pZoomIndicated) {
        boolean indicated = pZoomIndicated != -1;
        double regionArea = pArea.getAreaKm2();
        // An explicit zoom other than -1 is returned unchanged; otherwise smaller areas get deeper
        // zoom, for example 5 km² gives 18, 20 km² gives 17, and 100 km² gives 16.
        if (indicated) return pZoomIndicated;

        if (regionArea < 7) // A small city
            return 18;
        else if (regionArea < 30) // A middle sized city, or a large island
            return 17;
        else // A region
            return 16;
    }


    /// ------------------------------------------------------------------

    public void retryFailedTiles() {
    }

    /// ------------------------------------------------------------------
    /// Getters:
    /// ------------------------------------------------------------------


    @Override
    public String getDownloadName() {
        return mDownloadIdentifier;
    }



    @Override
    public GMapCacheDownloaderInfo getInfo() {
        return mInfo;
    }

    @Override
    public void purge() {
        // Called before run() this throws, since the failure list is only created in run().
        mFailedTiles.clear();
    }



    /**
     * Configures and creates a downloader, using the builder pattern.
     */


    public static class Builder extends GMapCacheDownloader.Builder {
        private FenvelinRasterMapCacheDownloader mDownloader;

        public Builder(String pDownloadName, List<PersistentProvider> pTargets, BBOX pArea) {
            super();
            mDownloader = new FenvelinRasterMapCacheDownloader();
            this.setTargets(pTargets).setArea(pArea).setDownloadName(pDownloadName);
        }

        /**
         * Used to initialize the builder for a single target.
         * @param pTarget The target to download.
         */
        public Builder(String pDownloadName, PersistentProvider pTarget,BBOX pArea ) {
            super();
            mDownloader = new FenvelinRasterMapCacheDownloader();
            this.setTarget(pTarget).setArea(pArea).setDownloadName(pDownloadName);
        }

        /**
         * Name of the download area, for later reference
         *
         * @param pIdentifier
         * @return
         */
        @Override
        public GMapCacheDownloader.Builder setDownloadName(String pIdentifier) {
            mDownloader.mDownloadIdentifier = pIdentifier;
            return this;
        }
        public GMapCacheDownloader.Builder setTargets(List<PersistentProvider> pTargets) {
            List<PersistentRasterProvider> tileProviderTargets = new ArrayList<PersistentRasterProvider>();
            for (PersistentProvider tp : pTargets) {
                // Every target must be a PersistentRasterProvider; any other provider causes a
                // ClassCastException while the builder is set up.
                tileProviderTargets.add((PersistentRasterProvider) tp);
            }
            mDownloader.mTargets = tileProviderTargets;
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setTarget(PersistentProvider pTarget) {
            mDownloader.mTargets = new ArrayList<PersistentRasterProvider>();
            mDownloader.mTargets.add( (PersistentRasterProvider) pTarget);
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setArea(BBOX pArea) {
            mDownloader.mArea = pArea; return this;
        }

        @Override
        public GMapCacheDownloader.Builder setNumOfThreads(int pNumOfThreads) {
            mDownloader.mNumOfThreads = pNumOfThreads;
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setMaximumDownloadZoom(int pZoom) {
            mDownloader.mMaximumDownloadZoom = pZoom;
            return this;
        }
        @Override
        public GMapCacheDownloader.Builder setIgnoreNotFound(boolean pIgnoreNotFound) {
            mDownloader.mIgnoreNotFound = pIgnoreNotFound;
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setOverwrite(boolean pOverwrite) {
            mDownloader.mOverwrite= pOverwrite;
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setWifiRequired(boolean pWifiRequired) {
            mDownloader.mWifiRequired = pWifiRequired;
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setWifiStateCheckCount(int pCheckCount) {
            mDownloader.mWifiStateCheckCount = pCheckCount; return this;
        }
        @Override
        public GMapCacheDownloader.Builder setFailureConnectionStateCheckCount(int pCheckCount) {
            mDownloader.mFailureConnectionCheckCount = pCheckCount; return this;
        }

        @Override
        public GMapCacheDownloader.Builder setNetworkTypeConditionerLimit(int pCondition) {
            mDownloader.mNetworkTypeCondition = pCondition; return this;
        }

        /**
         * Sets the tile position to resume from along with the restored failed and success counts;
         * existing and not-found counts start again from zero.
         */
        @Override
        public GMapCacheDownloader.Builder seekTo(long pPosition, int pFailed, int pSuccess) {
            mDownloader.mSeekPosition = pPosition;
            mDownloader.mInfo.setFailedTiles(pFailed);
            mDownloader.mInfo.setSuccessTiles(pSuccess);

            return this;
        }
        @Override
        public GMapCacheDownloader.Builder seekTo(long pPosition) {
            return seekTo(pPosition,0,0);
        }

        /**
         * Build the downloader.
         * @return
         */
        @Override
        public GMapCacheDownloader build() {
            return mDownloader;
        }

    }
}
