/*
 * Downloads a vector map area for offline use through the MapLibre offline manager and reports
 * progress to a listener. A Builder fills in the target provider, bounding box, identifier,
 * maximum zoom, overwrite and Wi-Fi flags, then hands back the same instance. Calling run moves
 * the state from ready to continue and checks connectivity. It then asynchronously lists offline
 * regions, picks the one whose metadata ID matches the download identifier, and creates,
 * invalidates or resumes it with a shared observer. The observer turns status events into a
 * percentage in mInfo, while interrupt, errors and completion each move the state away from
 * continue so that late callbacks return early.
 */
package com.fenvelin.libs.maps.impl.mapbox.cache;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.exceptions.InternetRequiredException;
import com.fenvelin.libs.exceptions.WifiRequiredException;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GMapCacheDownloaderInfo;
import com.fenvelin.libs.maps.NotYetSupportedException;
import com.fenvelin.libs.maps.cache.GMapCacheDownloader;
import com.fenvelin.libs.maps.cache.GMapCacheDownloaderListener;
import com.fenvelin.libs.maps.impl.mapbox.util.MapboxConverter;
import com.fenvelin.libs.maps.layers.StyledDownloadableVectorLayer;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentVectorProvider;
import com.fenvelin.libs.maps.maptypes.VectorMapType;
import com.fenvelin.libs.util.GLog;

import java.util.Date;

import org.json.JSONObject;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionError;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition;

public final class MapboxVectorMapCacheDownloader implements GMapCacheDownloader {


    /**
     * Lifecycle values held in mState: READY until run, CONTINUE while downloading, then
     * INTERRUPTED, ERROR or COMPLETED. The region callbacks and interrupt act only in CONTINUE,
     * while the observer's status handler ignores only INTERRUPTED and ERROR.
     */
    public static final int STATE_READY = 10;
    public static final int STATE_CONTINUE = 11;
    public static final int STATE_INTERRUPTED = 12;
    public static final int STATE_ERROR = 13;
    public static final int STATE_COMPLETED = 14;
    private int mState = STATE_READY;

    /**
     * Number of observer status events between two connectivity checks; it seeds
     * mConnectionStateCheckCount, which nothing in this class reassigns.
     */
    public static final int DEFAULT_DOWNLOADS_BEFORE_CONNECTION_CHECK = 50;

    // Base parameters
    private PersistentVectorProvider mTarget;
    private boolean mOverwrite;
    private boolean mWifiRequired;
    private BBOX mArea;
    private String mDownloadIdentifier;
    /**
     * Highest zoom level put into the region definition; it stays 0 unless the builder sets it,
     * and 0 is also the fixed minimum zoom.
     */
    private int mMaxDownloadZoom;
    private GMapCacheDownloaderListener mListener;

    /**
     * Region being downloaded; set when a matching region is found or when creation succeeds, and
     * read by interrupt and the observer to deactivate it.
     */
    private OfflineRegion currentOfflineRegion = null;
    /**
     * Minimum network condition; if the connectivity manager's current condition compares lower,
     * checkConnectionState interrupts the download.
     */
    private int mNetworkTypeCondition = FenvelinConnectivityManager.NETWORK_CONDITION_LEAST_3G;

    private int mConnectionStateCheckCount = DEFAULT_DOWNLOADS_BEFORE_CONNECTION_CHECK;
    /**
     * Counts status events since the last connectivity check; reset to 0 by run and whenever a
     * check fires.
     */
    private int iConnectionStateCheck = 0;


    /**
     * Time of the last progress broadcast, used to throttle listener work events to one per
     * second; null until the first broadcast.
     */
    private Date lastProgressUpdate = null;

    /**
     * Instances come from the Builder, which writes the fields directly.
     */
    protected MapboxVectorMapCacheDownloader(){
    }

    /**
     * mState is read and written under the instance lock through these two accessors; interrupt
     * and the region-created callback take the same lock.
     */
    public synchronized void setState(int newState){
        mState = newState;
    }
    public synchronized int getState(){
        return mState;
    }

    /**
     * Writes straight into one downloader created in its constructor; build returns that same
     * instance, so setters called after build still change it.
     */
    public static class Builder extends GMapCacheDownloader.Builder{
        private MapboxVectorMapCacheDownloader mDownloader;

        public Builder(String downloadIdentifier, PersistentProvider target, BBOX area){
            mDownloader = new MapboxVectorMapCacheDownloader();
            setTarget(target);
            setArea(area);
            setDownloadName(downloadIdentifier);
        }

        @Override
        public GMapCacheDownloader.Builder setDownloadName(String downloadIdentifier) {
            mDownloader.mDownloadIdentifier = downloadIdentifier;
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setTarget(PersistentProvider target) {
            // Because of the cast, a provider that is not a PersistentVectorProvider fails here
            // with ClassCastException, already while the builder is being constructed.
            mDownloader.mTarget = (PersistentVectorProvider) target;
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setArea(BBOX area) {
            mDownloader.mArea = area;
            return this;
        }


        @Override
        public GMapCacheDownloader.Builder setMaximumDownloadZoom(int maxZoom){
            mDownloader.mMaxDownloadZoom = maxZoom;
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setOverwrite(boolean overwrite) {
            mDownloader.mOverwrite = overwrite;
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setWifiRequired(boolean wifiRequired) {
            mDownloader.mWifiRequired = wifiRequired;
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setWifiStateCheckCount(int wifiStateChecks) {
            // Configuring Wi-Fi check counts is rejected with NotYetSupportedException, so the
            // check interval keeps its default.
            throw new NotYetSupportedException();
        }

        @Override
        public GMapCacheDownloader.Builder setFailureConnectionStateCheckCount(int failureStateChecks) {
            throw new NotYetSupportedException();
        }

        @Override
        public GMapCacheDownloader.Builder seekTo(long maximumElapsedTime) {
            // Delegates with mode 0 and 0 days; the three-argument form returns the builder
            // without changing the downloader.
            return seekTo(maximumElapsedTime, 0, 0);
        }

        @Override
        public GMapCacheDownloader build() {
            return mDownloader;
        }

        @Override
        public GMapCacheDownloader.Builder seekTo(long maximumElapsedTime, int mode, int days) {
            // TODO Define something
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setIgnoreNotFound(boolean ignore) {
            // Useless
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setNetworkTypeConditionerLimit(int minimum) {
            // TODO
            return this;
        }

        @Override
        public GMapCacheDownloader.Builder setNumOfThreads(int threads) {
            // Does nothing for Mapbox for now
            return this;
        }
    }


    /**
     * Returns true when the download must stop, having already called interrupt with the matching
     * exception: either Wi-Fi is required but off, or the network condition is below
     * mNetworkTypeCondition. Callers can therefore just return on true.
     */
    private boolean checkConnectionState(){
        GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Checking connection state"); // TODO remove this!
        if (mWifiRequired && !FenvelinConnectivityManager.getInstance().isWifiEnabled()){
            GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Wifi connection disabled and Wifi Required. Abort.");
            interrupt(new WifiRequiredException("Wifi connection disabled and Wifi Required. Abort."));
            return true;
        }
        if (FenvelinConnectivityManager.getInstance().getNetworkTypeCondition() < mNetworkTypeCondition){
            GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Network type condition is too low. Abort.");
            interrupt(new InternetRequiredException("Internet is not available anymore. Abort."));
            return true;
        }
        return false;
    }


    @Override
    public void run() {
        // Entering CONTINUE first is required: interrupt ignores calls in any other state, so a
        // failed connection check could not stop a downloader still in READY.
        setState(STATE_CONTINUE);
        iConnectionStateCheck = 0;
        GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Running downloader"); // TODO remove this!

        // Check for connection state
        if (checkConnectionState()) return;

        // On crée la région offline dans Mapbox
        OfflineManager offlineManager = OfflineManager.Companion.getInstance(App.getApplication());
        // Raises the offline tile count limit to one billion so large areas rarely reach
        // mapboxTileCountLimitExceeded, which the observer treats as a fatal error.
        offlineManager.setOfflineMapboxTileCountLimit(1000000000L);

        GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Listing offline regions"); // TODO remove this!
        // On recherche si la région existe déjà
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] List obtained"); // TODO remove this!
                // The list arrives asynchronously; if the download was interrupted or failed
                // meanwhile, nothing is created or resumed.
                if (getState() != STATE_CONTINUE) return;
                OfflineRegion offlineRegion = null;
                // Matches regions by the ID string stored in their JSON metadata; a parse failure
                // or non-string ID is swallowed and the default value is compared instead.
                for (OfflineRegion region : offlineRegions){
                    String metaData = "";
                    try{
                        JSONObject object = new JSONObject(new String(region.getMetadata()));
                        metaData = (String) object.get("ID");
                    }catch (Exception e){
                    }
                    if (metaData.equals(mDownloadIdentifier)){
                        offlineRegion = region;
                        break;
                    }
                }

                // On prépare un observer, qu'on instancie dans les différents threads quasi identiques
                final OfflineRegion.OfflineRegionObserver observer = new OfflineRegion.OfflineRegionObserver() {
                    @Override
                    public void onStatusChanged(OfflineRegionStatus offlineRegionStatus) {
                        // Events still queued after interrupt or a fatal error are dropped so they
                        // cannot resume progress reporting or run the completion step.
                        if (getState() == STATE_INTERRUPTED || getState() == STATE_ERROR){
                            // Cas d'une interruption : on ne traite pas l'event;
                            GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Ignoring onStatusChangeEvent because state ="+getState());
                            return;
                        }

                        // Check for connection state
                        if (checkConnectionStateIfNeeded()) return;

                        Date now = new Date();
                        // Throttles work event 62 to at most one per second: after a broadcast at
                        // t=0 ms, events at 400 and 900 ms skip it, and one at 1200 ms sends it
                        // and moves the mark.
                        if ((lastProgressUpdate == null || now.getTime() - lastProgressUpdate.getTime() > 1000) && mListener != null){
                            GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Broadcasting status change event to the listeners"); // TODO remove this!
                            mListener.onMapCacheDownloaderWorkEvent(62, mDownloadIdentifier);
                            lastProgressUpdate = now;
                        }
                        // Progress is expressed as a count out of 100, so success tiles over total
                        // reads directly as a percentage.
                        mInfo.setTilesTotal(100);
                        mInfo.setFailedTiles(0);
                        if (offlineRegionStatus.isRequiredResourceCountPrecise()){
                            // Il peut être brièvement imprécis. On n'attend que si c'est précis, pour cache l'éventuel %100 superflux.
                            double fPercentage = 0;
                            // Example: 250 completed of 1000 required gives 25.0, stored as 25
                            // success tiles out of 100.
                            if (offlineRegionStatus.getRequiredResourceCount() >= 0) {
                                fPercentage = (double) offlineRegionStatus.getCompletedResourceCount() / (double) offlineRegionStatus.getRequiredResourceCount() * 100.0d;
                            }
                            mInfo.setSuccessTiles((int) fPercentage);
                            mInfo.setFailedTiles(0);
                            GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Status changed - Percentage = "+fPercentage);// TODO remove this!
                        } else {
                            // While the required count is still an estimate, progress is held at
                            // 0.
                            mInfo.setSuccessTiles(0);
                            GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Status changed - Percentage not yet defined"); // TODO remove this!
                        }
                        // Comparing mState with COMPLETED makes this step run once even if more
                        // complete statuses arrive; the region is then deactivated and event 60
                        // sent with the identifier.
                        if (offlineRegionStatus.isComplete() && mState != STATE_COMPLETED) {
                            GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Status changed - Completed"); // TODO debugging
                            setState(STATE_COMPLETED);
                            mInfo.setSuccessTiles(100);
                            currentOfflineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                            if (mListener != null) mListener.onMapCacheDownloaderWorkEvent(60, mDownloadIdentifier);
                        }
                    }

                    @Override
                    public void onError(OfflineRegionError offlineRegionError) {
                        GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Error downloading : "+offlineRegionError.toString());// TODO remove this!
                        // A connection error alone does not stop the download; it is interrupted
                        // only when checkConnectionState confirms bad connectivity, and the second
                        // interrupt call is then a no-op because the state is already INTERRUPTED.
                        // Reasons other than these two are only logged.
                        if (offlineRegionError.getReason().equals("REASON_CONNECTION")) {
                            // Deconnexion.
                            // Check if really available or not
                            if (checkConnectionState()){
                                GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Connection not available anymore - interrupting"); // TODO remove this!
                                interrupt(new InternetRequiredException("Internet is not available anymore. Abort."));
                            } else {
                                GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Mapbox reported an error, but connection seems to be available - continue..."); // TODO remove this!
                            }

                        } else if (offlineRegionError.getReason().equals("REASON_NOT_FOUND")){
                            // Erreur vraiment grave !
                            setState(STATE_ERROR);
                            // Once ERROR is set, the observer ignores further status events; event
                            // 61 carries no identifier.
                            currentOfflineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);

                            if (mListener != null) mListener.onMapCacheDownloaderWorkEvent(61, null);
                        }
                    }

                    @Override
                    public void mapboxTileCountLimitExceeded(long limit) {
                        GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Tiles count limit exceeded");// TODO remove this!
                        // Dans les faits, une erreur grave !
                        setState(STATE_ERROR);
                        // Handled like a not-found error: ERROR state, inactive region, and event
                        // 61 without identifier.
                        currentOfflineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                        if (mListener != null) mListener.onMapCacheDownloaderWorkEvent(61, null);

                    }
                };

                // No region with this ID exists, so one is defined from the builder parameters and
                // created asynchronously.
                if (offlineRegion == null){
                    GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Region doesn't exist anymore - creating it");// TODO remove this!

                    // On crée la zone à partir des paramètres. D'abord la definition
                    String styleUrl = null;
                    // The style URL comes from whichever of the two supported target kinds mTarget
                    // is; for any other provider it stays null.
                    if (mTarget instanceof VectorMapType){
                        styleUrl = ((VectorMapType)mTarget).getStyleUrl();
                    } else if (mTarget instanceof StyledDownloadableVectorLayer){
                        styleUrl = mTarget.getStyleUrl();
                    }
                    // Covers zoom 0 up to mMaxDownloadZoom over the bounding box, with the screen
                    // density as pixel ratio so tiles match the device.
                    OfflineTilePyramidRegionDefinition definition =
                            new OfflineTilePyramidRegionDefinition(
                                    styleUrl,
                                    MapboxConverter.LatLngBoundsFromBBOX(mArea),
                                    0,
                                    mMaxDownloadZoom,
                                    App.getGlobalResources().getDisplayMetrics().density);
                    // On construit la métadonnée : le downloadID
                    byte metaData[] = null;
                    try{
                        // Stores {"ID": identifier} as UTF-8 bytes, the format onList parses to
                        // find this region on a later run; if encoding fails the metadata stays
                        // null.
                        JSONObject object = new JSONObject();
                        object.put("ID", mDownloadIdentifier);
                        metaData  = object.toString().getBytes("UTF-8");
                    }catch (Exception e){
                        GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Error encoding metadata");// TODO remove this!
                    }
                    offlineManager.createOfflineRegion(definition, metaData, new OfflineManager.CreateOfflineRegionCallback() {
                        @Override
                        public void onCreate(OfflineRegion created) {
                            // Locking the downloader makes publishing the region and checking the
                            // state atomic against the synchronized interrupt: either interrupt
                            // sees the region and deactivates it, or this callback sees the new
                            // state and never activates it.
                            synchronized (MapboxVectorMapCacheDownloader.this) {
                                currentOfflineRegion = created;
                                GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Region created - "+System.identityHashCode(currentOfflineRegion));// TODO remove this!
                                if (getState() != STATE_CONTINUE) return;
                                currentOfflineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                                currentOfflineRegion.setObserver(observer);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Error creating offline region : "+error);// TODO remove this!
                            setState(STATE_ERROR);
                            if (mListener != null) mListener.onMapCacheDownloaderWorkEvent(61, null);
                        }
                    });
                } else {
                    // An existing region is reused; with overwrite it is invalidated first so its
                    // resources are refreshed, otherwise the download simply resumes.
                    currentOfflineRegion = offlineRegion;
                    if (mOverwrite){
                        GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Region exists - "+System.identityHashCode(currentOfflineRegion)+" - invalidating");// TODO remove this!

                        currentOfflineRegion.invalidate(new OfflineRegion.OfflineRegionInvalidateCallback() {
                            @Override
                            public void onInvalidate() {
                                GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Region invalidated");// TODO remove this!
                                // Interrupt may have happened while invalidation ran; in that case
                                // the region is left inactive and without observer.
                                if (getState() != STATE_CONTINUE) return;
                                currentOfflineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                                currentOfflineRegion.setObserver(observer);
                            }

                            @Override
                            public void onError(String error) {
                                GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Error invalidating offline region : "+error);// TODO remove this!
                                setState(STATE_ERROR);
                                if (mListener != null) mListener.onMapCacheDownloaderWorkEvent(61, null);
                            }
                        });
                    } else {
                        GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Region exists - "+System.identityHashCode(currentOfflineRegion)+" - resuming");// TODO remove this!
                        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                        offlineRegion.setObserver(observer);
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Failing to list regions ends the run with ERROR and event 61 before any region
                // is touched.
                GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Error obtaining offline regions : "+error);// TODO remove this!
                setState(STATE_ERROR);
                if (mListener != null) mListener.onMapCacheDownloaderWorkEvent(61, null);
            }
        });
    }

    /**
     * With the default 50, events 1 to 49 only increment the counter, and event 50 resets it to 0
     * and runs the full check. The lock keeps increment and reset together.
     */
    private synchronized boolean checkConnectionStateIfNeeded(){
        boolean result = false;
        iConnectionStateCheck++;
        if (iConnectionStateCheck >= mConnectionStateCheckCount) {
            iConnectionStateCheck = 0;
            result = checkConnectionState();
        }
        return result;
    }

    @Override
    @Deprecated
    public synchronized void stop() {
        // Same as interrupt with a plain exception whose message is "stopped".
        interrupt(new Exception("stopped"));
    }

    @Override
    public synchronized void interrupt(Exception criticalException) {
        // Acts only while CONTINUE, so repeated calls, or calls after completion or error, send
        // nothing and leave the region alone.
        if (getState() != STATE_CONTINUE ) return;
        setState(STATE_INTERRUPTED);
        GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Interrupted : "+criticalException.getMessage());// TODO remove this!
        if (currentOfflineRegion != null){
            // Deactivating the region and detaching the observer stop both the download and
            // further progress handling for this run; the listener then gets event 64 with the
            // exception text.
            currentOfflineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
            GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Removing observer");// TODO remove this!
            currentOfflineRegion.setObserver(null);
        }
        if (mListener != null) mListener.onMapCacheDownloaderWorkEvent(64, criticalException.toString());
    }

    public PersistentVectorProvider getTarget() {
        return mTarget;
    }


    @Override
    public void setListener(GMapCacheDownloaderListener listener) {
        // The listener may stay null; every broadcast checks it first.
        mListener = listener;
    }

    @Override
    public void purge() {
        // Only logs; the offline region and its stored resources are left untouched.
        GLog.i("MapboxDownload", "["+mDownloadIdentifier+"] Purged");// TODO remove this!
    }

    @Override
    public String getDownloadName() {
        return mDownloadIdentifier;
    }

    /**
     * Progress snapshot rewritten by the observer; getInfo returns this same object each time.
     */
    private GMapCacheDownloaderInfo mInfo = new GMapCacheDownloaderInfo();
    @Override
    public GMapCacheDownloaderInfo getInfo() {
        return mInfo;
    }
}
