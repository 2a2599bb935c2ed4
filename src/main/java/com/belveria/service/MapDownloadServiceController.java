/*
 * Records offline map downloads and their state, and tells registered listeners about each change.
 * Download work is stored as database index rows with an indexer action code and a data map, and
 * the overall download state is stored as preference values. Adding a region estimates its size,
 * stores an index and queues elevation (hgt) files for the same bounding box under that index's
 * id. Update, redownload and delete first ask listeners whether one of them takes over. Pause and
 * resume write a state code under "mapDownloadState", and resume also starts the download service.
 */
package com.belveria.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.HgtReader;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.impl.fenvelin.cache.FenvelinRasterMapCacheDownloader;
import com.fenvelin.libs.maps.libs.MapCacheUtils;
import com.fenvelin.libs.maps.libs.MapIdentifiableOfPersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentRasterProvider;
import com.fenvelin.libs.maps.libs.PersistentVectorProvider;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.service.ServiceRunner;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.data.MapType;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.MapIndex;
import com.belveria.ui.screens.dialogs.WarningDownloadActivity;

import java.util.HashMap;

/**
 * A single lazily created instance, reached only through instance() because the constructor is
 * private.
 */
public class MapDownloadServiceController {
    private static MapDownloadServiceController __INSTANCE;
    /**
     * State codes written to the "mapDownloadState" preference by the pause and resume methods;
     * STATE_READY is not written anywhere in this class.
     */
    public static final int STATE_DOWNLOADING = 0;
    public static final int STATE_PAUSED_BY_USER = 1;
    public static final int STATE_PAUSED_BY_WIFI = 2;
    public static final int STATE_PAUSED_BY_INTERNET_SHUTDOWN = 3;
    public static final int STATE_READY = -1;

    /**
     * Held weakly, so callers that drop a listener stop being notified without calling
     * removeListener; add and remove are not synchronized, unlike most task methods.
     */
    private WeakList<MapDownloadManagerListener> mListeners = new WeakList<>();

    private MapDownloadServiceController() {}

    /**
     * Synchronizing on the class means concurrent first calls still create only one instance.
     */
    public static synchronized MapDownloadServiceController instance() {
        if (__INSTANCE == null) {
            __INSTANCE = new MapDownloadServiceController();
        }
        return __INSTANCE;
    }

    public void addListener(MapDownloadManagerListener listener) {
        mListeners.add(listener);
    }
    public void removeListener(MapDownloadManagerListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void addMapDownloadTask(String name,
                                                String label,
                                                BBOX region,
                                                MapType map) {
        // A maxZoom of -1 tells the raster path to derive the zoom from the region's area.
        addMapDownloadTask(name, label, region, map, -1);
    }

    public synchronized void addMapDownloadTask(String name,
                                                String label,
                                                BBOX region,
                                                MapIdentifiableOfPersistentProvider map,
                                                int maxZoom
    ) {
        MapIndex existingIndex = DatabaseHelper.getMapDatabase().getMapIndex(name);
        // A name that is already indexed is reported through onStartDownload(true), and nothing is
        // stored or queued.
        if (existingIndex != null) {
            for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
                listener.onStartDownload(true);
            }
            return;
        }

        PersistentProvider thisMap = map.getPersistentProvider();
        // The defaults are kept on purpose: a vector map reports an nTiles of 100 and a real area,
        // while a raster map reports an estimated tile count and an area of 0.
        double area = 0.;
        int nTiles = 100;
        if (thisMap instanceof PersistentVectorProvider) {
            area = region.getAreaKm2();
        } else {
            // For -1 the zoom comes from getMaxZoomDependingOnArea(region, -1), otherwise the
            // caller's zoom is used; either way the stored "maxzoom" stays as passed, so -1 is
            // saved as -1.
            if (maxZoom == -1)
                nTiles = MapCacheUtils.estimateNumOfTiles(
                        (PersistentRasterProvider) thisMap, region, 500_000,
                        FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(region, maxZoom));
            else
                nTiles = MapCacheUtils.estimateNumOfTiles(
                        (PersistentRasterProvider) thisMap, region, 500_000, maxZoom);
        }

        // The data map holds the map type record looked up by id and overwrite=false; update and
        // redownload later rewrite only the overwrite flag in this map.
        HashMap<String, Object> dataParams = new HashMap<>();
        dataParams.put("map", DatabaseHelper.getMapDatabase().getMaptype(map.getMaptypeId()));
        dataParams.put("overwrite", false);
        dataParams.put("maxzoom", maxZoom);

        DatabaseHelper.getMapDatabase().addIndex(name, label, -1, region, dataParams, nTiles);
        // The index is read back by name to get its generated id, so this has to come after
        // addIndex; every hgt file covering the region is then linked to that id.
        addHgtDownloadTask(Integer.valueOf(DatabaseHelper.getMapDatabase().getIndexForName(name).getId()), region);

        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            // Listeners receive the values computed above, so for a raster map with maxZoom -1
            // they get the estimated tile count, the raw -1 and an area of 0.
            listener.onMapDownloadTaskAdded(name, label, region, map, maxZoom, nTiles, area);
        }
    }

    // Indexer action codes: 1 = download, 2 = clean, 4 = delete

    public synchronized void cleanMapDownloadTask(String name) {
        MapIndex existingIndex = DatabaseHelper.getMapDatabase().getIndexForName(name);
        // An unknown name is ignored without notifying anyone.
        if (existingIndex == null) {
            return;
        }

        // The data map is emptied before the action is set to 2 (clean).
        DatabaseHelper.getMapDatabase().updateIndex(name, -1, new HashMap<String, Object>());
        DatabaseHelper.getMapDatabase().updateIndexerAction(name, 2);

        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            listener.onMapDownloadTaskCleaned(name);
        }
    }

    public synchronized void deleteMapDownloadTask(String name) {
        boolean done= false;
        // Every listener's prepare hook runs, but only the last one's answer is kept; if the first
        // returns true and the second false, done ends up false and the delete goes ahead.
        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            done= listener.onPrepareMapDownloadTaskDeleted(name);
        }
        if (done) return;

        MapIndex existingIndex = DatabaseHelper.getMapDatabase().getIndexForName(name);
        if (existingIndex == null) {
            return;
        }

        // The reset is skipped when the row is already marked for clean or delete, so repeating a
        // delete does not clear it again.
        if (existingIndex.getAction() != 2 && existingIndex.getAction() != 4) {
            DatabaseHelper.getMapDatabase().updateIndex(name, -1, new HashMap<String, Object>());
        }

        DatabaseHelper.getMapDatabase().updateIndexerAction(name, 4);

        // The row is read again after the action change; only a progress of exactly 101 removes it
        // at once, otherwise it stays with action 4.
        MapIndex ind= DatabaseHelper.getMapDatabase().getIndexForName(name);
        if (ind.getProgress() == 101)
            DatabaseHelper.getMapDatabase().removeIndex(name);

        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            listener.onMapDownloadTaskDeleted(name);
        }
    }

    public synchronized void redownloadMapDownloadTask(String name) {
        boolean ok= false;
        // Same rule as delete: only the last listener's return value decides whether the
        // controller skips its own changes.
        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            ok= listener.onPrepareMapDownloadTaskRedownload(name);
        }
        if (ok) return;

        MapIndex existingIndex = DatabaseHelper.getMapDatabase().getIndexForName(name);
        HashMap<String, Object> dataParams = existingIndex.getDataMap();
        // overwrite=false is the only difference from updateMapDownloadTask, which sets it to
        // true; both then reset with -1 and set action 1 (download).
        dataParams.put("overwrite", false);

        // The order is params, then reset, then action, so the row carries its new overwrite flag
        // before it is marked for download.
        DatabaseHelper.getMapDatabase().updateIndexerDataParams(name, dataParams);
        DatabaseHelper.getMapDatabase().updateIndex(name, -1);
        DatabaseHelper.getMapDatabase().updateIndexerAction(name, 1);

        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            listener.onMapDownloadTaskRedownload(name);
        }
    }

    public synchronized void updateMapDownloadTask(String name) {
        boolean ok= false;
        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            ok= listener.onPrepareMapDownloadTaskUpdated(name);
        }
        if (ok) return;

        MapIndex existingIndex = DatabaseHelper.getMapDatabase().getIndexForName(name);
        HashMap<String, Object> dataParams = existingIndex.getDataMap();
        // overwrite=true, otherwise the same steps as redownload.
        dataParams.put("overwrite", true);

        DatabaseHelper.getMapDatabase().updateIndexerDataParams(name, dataParams);
        DatabaseHelper.getMapDatabase().updateIndex(name, -1);
        DatabaseHelper.getMapDatabase().updateIndexerAction(name, 1);

        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            listener.onMapDownloadTaskUpdated(name);
        }
    }

    public void addHgtDownloadTask(String fileName) {
        // A null index id queues the file without tying it to any map index.
        addHgtDownloadTask(null, fileName);
    }

    public void addHgtDownloadTask(Integer indexId, String fileName) {
        DatabaseHelper.getMapDatabase().addHgtFile(indexId, fileName);
    }

    public void addHgtDownloadTask(Integer indexId, BBOX region) {
        // The bounds are passed as y then x for each corner, and each returned file name becomes
        // its own row under the same index id.
        for (String fileName : HgtReader.getHgtFileNames(region.ymin, region.xmin, region.ymax, region.xmax)) {
            addHgtDownloadTask(indexId, fileName);
        }
    }

    public void addHgtDownloadTask(Integer indexId, Location location) {
        // Queues the single hgt file that covers the given latitude and longitude.
        addHgtDownloadTask(indexId, HgtReader.getHgtFileName(location.getLatitude(), location.getLongitude()));
    }

    @Deprecated
    public void deleteHgtDownloadTask(String fileName) {
    }

    public void startDownload() {
        ServiceRunner mapDownloadServiceRunner = ServiceRunner.getRunner(MapDownloadService.class);
        // The service is started only when the runner reports none running, so repeated calls do
        // not start a second one.
        if (mapDownloadServiceRunner.getService() == null) {
            mapDownloadServiceRunner.startServiceSmartly();
        }
    }

    public synchronized void pauseDownload() {
        App.getPreferences().putInt("mapDownloadState", MapDownloadServiceController.STATE_PAUSED_BY_USER);
        // A user pause also clears the temporary Wi-Fi override, so the next resume must opt in
        // again; the Wi-Fi and connection pauses below leave it unchanged.
        App.getPreferences().putBoolean("app.logic.temporaryIgnoreWifiRequired", false);
        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            listener.onPauseDownload("userpause");
        }
    }

    public synchronized void pauseDownloadByWifi() {
        App.getPreferences().putInt("mapDownloadState", MapDownloadServiceController.STATE_PAUSED_BY_WIFI);
        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            // All three pause methods pass the same reason string, so the stored state code is
            // what tells them apart.
            listener.onPauseDownload("userpause");
        }
    }

    public synchronized void pauseDownloadByInternetShutdown() {
        App.getPreferences().putInt("mapDownloadState", MapDownloadServiceController.STATE_PAUSED_BY_INTERNET_SHUTDOWN);
        for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
            listener.onPauseDownload("userpause");
        }
    }

    public synchronized void resumeDownload(final boolean ignoreWifiRequirements) {
        App.getPreferences().putInt("mapDownloadState", MapDownloadServiceController.STATE_DOWNLOADING);
        // The preferences are written at once, while starting the service and notifying listeners
        // wait 1500 ms on the main thread.
        App.getPreferences().putBoolean("app.logic.temporaryIgnoreWifiRequired", ignoreWifiRequirements);
        App.getPreferences().putBoolean("app.logic.bypassMapDownloadNotification", false);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ServiceRunner mapDownloadServiceRunner = ServiceRunner.getRunner(MapDownloadService.class);
                if (mapDownloadServiceRunner.getService() == null) {
                    mapDownloadServiceRunner.startServiceSmartly();
                }
                warnForResumeDownload(ignoreWifiRequirements);
            }
        }, 1500);
    }

    // Retries until at least one listener is registered
    private void warnForResumeDownload(final boolean ignoreWifiRequirements) {
        if (mListeners.isEmpty()) {
            // new Handler() binds to the calling thread's looper; when reached from the delayed
            // resume task this is the main thread, and it polls every 50 ms with no limit until a
            // listener is registered.
            new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                warnForResumeDownload(ignoreWifiRequirements);
            }
        }, 50);
        }
        else {
            for (MapDownloadManagerListener listener : mListeners.toArrayList()) {
                listener.onResumeDownload(ignoreWifiRequirements);
            }
        }
    }

    public void stop() {
        ServiceRunner mapDownloadServiceRunner = ServiceRunner.getRunner(MapDownloadService.class);
        // Does nothing when no service is running; otherwise the runner's service is cast to
        // MapDownloadService.
        MapDownloadService mapDownloadService = (MapDownloadService)(mapDownloadServiceRunner.getService());
        if(mapDownloadService == null) return;
        mapDownloadService.stopLookupMapDownload();
    }

    public void askForResumeDownload(Context context) {
        // Checked in order: no connection, then an insufficient connection, then Wi-Fi required.
        // Wi-Fi is required by default, so mobile data on with Wi-Fi off shows the warning dialog
        // instead of resuming. Only when all three pass does it resume, with
        // ignoreWifiRequirements false.
        if (!FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
        else if (!AppConnectivity.instance().hasSufficientConnection()) {
            Toast.makeText(context, R.string.no_sufficient_internet_connection, Toast.LENGTH_LONG).show();
        }
        else if (App.getPreferences().getBoolean("app.map.download.wifiRequired", true) && FenvelinConnectivityManager.getInstance().isMobileEnabled() && !FenvelinConnectivityManager.getInstance().isWifiEnabled()) {
            WarningDownloadActivity.show(context, App.getGlobalResources().getString(R.string.message_warning_wifi_required_dialog));
        }
        else {
            resumeDownload(false);
        }
    }

    public void resetFailedHgtDownloads() {
        DatabaseHelper.getMapDatabase().resetFailedHgtFiles();
    }


    ///////////////////////////////////////////// DOWNLOAD LISTENER

    public interface MapDownloadManagerListener {

        void onMapDownloadTaskAdded(String name,
                          String label,
                          BBOX region,
                          MapIdentifiableOfPersistentProvider map,
                          int maxZoom,
                          long nTiles,
                          double area);
        /**
         * Returning true from an onPrepare hook makes the controller skip its database changes and
         * the matching completion callback, but only when that listener is the last one notified.
         */
        boolean onPrepareMapDownloadTaskUpdated(String name);
        void onMapDownloadTaskUpdated(String name);
        boolean onPrepareMapDownloadTaskRedownload(String name);
        void onMapDownloadTaskRedownload(String name);
        void onMapDownloadTaskCleaned(String name);
        boolean onPrepareMapDownloadTaskDeleted(String name);
        void onMapDownloadTaskDeleted(String name);

        /**
         * In this class it is called only with true, from addMapDownloadTask when the name already
         * exists.
         */
        void onStartDownload(boolean alreadyExists);
        void onStopDownload();
        void onPauseDownload(String reason);
        void onResumeDownload(boolean ignoreWifiRequirements);
    }

}
