/*
 * Runs as a long-lived Android service that syncs trails, places and their media between the local
 * database and the server, driven by an index table whose progress values mark each object's
 * state. Three worker threads share the service instance. The exec loop pulls index entries and
 * downloads details, uploads local objects or replaces trails. The download loop fetches the files
 * that stored objects refer to. The waiting-tasks loop replays deferred API calls. Each loop sets
 * a started flag and raises an awaken counter, and the service stops itself once all three flags
 * are cleared.
 */
package com.belveria.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountUtils;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.impl.fenvelin.cache.FenvelinRasterMapCacheDownloader;
import com.fenvelin.libs.maps.libs.MapCacheUtils;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentVectorProvider;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.sityapi.GLVSityAPIExecutor;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.CryptoUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.FileUtils;
import com.fenvelin.libs.util.android.HttpUtils;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.fenvelin.belveria.entities.Medias;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.PoisMedias;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.belveria.entities.TrailsMedias;
import com.fenvelin.belveria.entities.TrailsPois;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.data.MapType;
import com.belveria.data.Place;
import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.api.FutureUnresolvableException;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.db.DownloadBindings;
import com.belveria.data.db.editors.DownloadStoreEditor;
import com.belveria.data.db.editors.MediaStoreEditor;
import com.belveria.data.db.editors.PlaceStoreEditor;
import com.belveria.data.db.editors.TrailStoreEditor;
import com.belveria.data.entities.DownloadObject;
import com.belveria.data.entities.FutureAPITask;
import com.belveria.data.entities.MapDownloadBehavior;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.data.entities.TrailDownloadBehavior;
import com.belveria.maps.dynamical.SITYMapType;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.storage.StoragePaths;
import com.belveria.utils.MapComponentHelper;
import com.belveria.utils.Notifier;
import com.belveria.utils.PendingIntents;
import com.belveria.utils.SityTripLanguageHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DataDownloadService extends BaseService implements
        AppConnectivity.OnConnectivityStateChangeListener,
        DataDownloadServiceController.DataDownloadManagerListener {

    /**
     * Request code carried by the notification's content intent; onStartCommand answers it by
     * restarting the exec loop.
     */
    private static final int REQUEST_UPLOAD_RUN = 600;

    /**
     * Notification ids: the first is used for the elements-to-send notices, the second for the
     * foreground data-sync notice posted at creation.
     */
    private static final int NOTIF_ELEMENTS_TO_SEND = 5000;
    private static final int NOTIF_DATA_SYNC = 5001;

    public static final String ACTION_STORE_TRAIL = "action.store.trail";
    public static final String ACTION_STORE_PLACE = "action.store.place";
    public static final String ACTION_CLEAR_TRAIL = "action.clear.trail";
    public static final String ACTION_CLEAR_PLACE = "action.clear.place";

    /**
     * Codes passed to warnEvent: positive values report success, negative values report failure,
     * and 200 carries a progress Bundle with "address" and "progress" or "percent" keys.
     */
    public static final int EVENT_STORE_TRAIL_SUCCEEDED = 101;
    public static final int EVENT_STORE_PLACE_SUCCEEDED = 100;
    public static final int EVENT_CLEAR_TRAIL_ABOUT_PLACES = 102;
    public static final int EVENT_CLEAR_PLACE_SUCCEEDED = 103;
    public static final int EVENT_CLEAR_TRAIL_SUCCEEDED = 104;
    public static final int EVENT_STORE_PROGRESS_UPDATED = 200;
    public static final int EVENT_UPLOAD_TRAIL_SUCCEEDED = 202;
    public static final int EVENT_UPLOAD_PLACE_SUCCEEDED = 203;
    public static final int EVENT_STORE_TRAIL_FAILED = -101;
    public static final int EVENT_STORE_PLACE_FAILED = -100;
    public static final int EVENT_CLEAR_TRAIL_FAILED = -103;
    public static final int EVENT_CLEAR_PLACE_FAILED = -104;
    public static final int EVENT_CLEAR_PLACE_FAILED_ORPHAN_TRAILS = -105;
    public static final int EVENT_UPLOAD_TRAIL_FAILED = -202;
    public static final int EVENT_UPLOAD_PLACE_FAILED = -203;
    public static final int EVENT_UPLOAD_TRAIL_MEDIA_FAILED = -204;
    public static final int EVENT_UPLOAD_PLACE_MEDIA_FAILED = -205;
    public static final int EVENT_STORE_PROGRESS_ERROR = -201;

    public static final int UPLOAD_MODE_MANUAL = 0;
    public static final int UPLOAD_MODE_AUTO = 1;
    public static final int UPLOAD_MODE_FORBIDDEN = -1;

    /**
     * Set while the matching worker thread runs; letSleepingIfNeeded stops the service once all
     * three are false, and the start methods return early when their flag is already set.
     */
    private boolean mLookupDownloadStarted = false;
    private boolean mLookupExecStarted = false;
    private boolean mWaitingTasksStarted = false;

    /**
     * Count of running loops that called wakeUpIfNeeded; each stop method decrements it and it is
     * clamped at zero.
     */
    private int mAwakenCount;

    /**
     * Reports whether any work is queued: an index entry ready to process (connection assumed
     * sufficient), a non-zero count of pending items, or a deferred API task. The first hit
     * returns true.
     */
    public static boolean shouldBeStartedInForeground() {
        if (DatabaseHelper.getDataDatabase().nextIndexToProcess(true) != null) {
            GLog.d("ServiceManagement", "DataDownloadService shouldBeStartedInForeground: true");
            return true;
        }

        if (DatabaseHelper.getDataDatabase().getCountOfThingsToProcess() > 0) {
            GLog.d("ServiceManagement", "DataDownloadService shouldBeStartedInForeground: true");
            return true;
        }

        if (DatabaseHelper.getDataDatabase().nextFutureAPITask() != null) {
            GLog.d("ServiceManagement", "DataDownloadService shouldBeStartedInForeground: true");
            return true;
        }

        GLog.d("ServiceManagement", "DataDownloadService shouldBeStartedInForeground: false");

        return false;
    }

    /**
     * Lets the exec thread hold off until the controller is registered as a listener, so that
     * events raised by the loop have a receiver.
     */
    private boolean isControllerListenerReady() {
        for (ServiceEventListener listener : getListeners()) {
            if (listener instanceof DataDownloadServiceController) {
                return true;
            }
        }

        return false;
    }

    /**
     * With nothing queued, the service still enters the foreground with the sync notification and
     * then leaves it before stopping. Otherwise it subscribes to connectivity and controller
     * callbacks, repairs index values, and starts the waiting-task and exec loops in that order.
     */
    @Override
    public void onServiceCreated() {
        GLog.d(this, "onServiceCreated");

        if (!shouldBeStartedInForeground()) {
            //We have to send the foreground notification. Then only we can close the service.
            buildDataSynchronizationNotification();
            stopForeground(true);
            GLog.d("ServiceManagement", "stopping the service " + getClass().getName() + " immediately.");
            stopSelf();
            ServiceRunner.getRunner(DataDownloadService.class).stopService();
            return;
        }



        // Registration happens before the loops start, so a connectivity change during startup can
        // restart them.
        AppConnectivity.instance().addOnConnectivityStateChangeListener(this);
        DataDownloadServiceController.instance().addListener(this);

        buildDataSynchronizationNotification();
        DatabaseHelper.getDataDatabase().checkAndResolveIncorrectIndexerValues();
        startWaitingTasks();
        startLookupExec();
    }

    @Override
    public void onServiceDestroyed() {
        GLog.d(this, "onServiceDestroyed");
        AppConnectivity.instance().removeOnConnectivityStateChangeListener(this);
        DataDownloadServiceController.instance().removeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getData() == null) {
            return START_STICKY;
        }

        if (!(intent.getData().getScheme().equals("download") &&
                intent.getData().getHost().equals("action")))
        {
            return START_STICKY;
        }

        int action = intent.getExtras().getInt("action", -1);
        if (action == -1) {
            return START_STICKY;
        }

        if (action == REQUEST_UPLOAD_RUN) {
            startLookupExec();
        }

        return START_STICKY;
    }

    /**
     * Called by each loop start after its started-flag check. Because the counter was just
     * incremented, wakeUp runs on every call.
     */
    private void wakeUpIfNeeded() {
        mAwakenCount++;
        if (mAwakenCount > 0) {
            this.wakeUp();
        }
    }

    /**
     * Paired with wakeUpIfNeeded. letSleeping runs once the counter reaches zero. Separately, the
     * service tears down its notification and stops when none of the three loop flags is still
     * set, whatever the counter value.
     */
    private void letSleepingIfNeeded() {
        mAwakenCount--;
        if (mAwakenCount <= 0) {
            mAwakenCount = 0;
            this.letSleeping();
        }

        if (!mLookupDownloadStarted && !mLookupExecStarted && !mWaitingTasksStarted) {
            clearDataSynchronizationNotification();
            GLog.d("ServiceManagement", "stopping the service " + getClass().getName() + " immediately - case 2.");
            stopSelf();
            ServiceRunner.getRunner(DataDownloadService.class).stopService();
        }

    }

    /**
     * Downloads one trail's details into the local database and moves its index through -1 while
     * fetching, 0 once stored, then a computed percentage, or -2 on failure. A trail already
     * present locally only gets its index reset to 0.
     */
    protected void storeTrail(final long trailID, String data) {
        DataDatabase dal = DatabaseHelper.getDataDatabase();

        Trails trail = dal.getTrailDetails(trailID);

        if (trail != null) {
            //Already downloaded!
            dal.updateIndex(trailID, "trail", 0);
            warnListenersOfDownloadProgress("trail", trailID, 0);
            startLookupDownloadIfNeeded();
            return;
        }

        ObjectIndex index = dal.getIndexForObject(trailID, "trail");
        // Progress -1 is written before the network calls, so listeners see the fetch begin.
        dal.updateIndex(trailID, "trail", -1);
        warnListenersOfDownloadProgress("trail", trailID, -1);

        try {
            final GLVBelveriaApiClient apiclient = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());

            boolean trail_finished = false;
            int trail_retries = 0;
            Trails thetrail = null;
            // Up to five attempts, two seconds apart. An attempt counts as failed when the server
            // returns nothing or returns a trail whose minimum altitude is still null. For
            // example, if the altitude field fills in on the third call, the loop ends with
            // trail_retries at 2.
            while (!trail_finished && trail_retries < 5) {

                thetrail = (Trails) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                    @Override
                    public Object onExecute(int apiLevel) throws SityAPIException {
                        return apiclient.getTrailDetails((int) trailID, true);
                    }
                }, apiclient);

                if (thetrail != null)
                {
                    if (thetrail.getMinAlt() == null) {
                        trail_retries++;
                        Thread.sleep(2000);
                    }
                    else
                    {
                        trail_finished = true;
                    }
                }
                else
                {
                    trail_retries++;
                    Thread.sleep(2000);
                }
            }

            // A trail without a WKT trace cannot feed launchMapDownloaderService, so it is
            // rejected here; the thrown exception takes the rollback path below.
            if (thetrail.getTrace_wkt() == null) {

                throw new Exception("Trace cannot be null");

            }

            GLog.v("DataDownloadService", "Get of trail details finished!");

            // One transaction covers the POI index entries, the trail rows and the trail's index
            // reset to 0. A failure rolls all of them back together.
            dal.begin();
            PlaceStoreEditor pse = new PlaceStoreEditor(dal);
            //Add an index for all POIs that are not specific to the trail
            for (int i=0;i<thetrail.getPois().size();i++) {
                Pois curpoi = thetrail.getPois().get(i);
                // POIs whose trails-specific flag is 0 get their own "place" index at -1, so they
                // are tracked as standalone places as well.
                if (curpoi.getTrailsSpecific() == 0) {
                    dal.addOrUpdateIndex(curpoi.getId(), "place", -1, "");
                }
            }

            // The store behaviour comes from the index row read before the fetch, that is, from
            // what the caller queued.
            dal.storeTrail(thetrail, TrailDownloadBehavior.fromText(index.getObjectBehavior()));

            dal.updateIndex(trailID, "trail", 0);
            warnListenersOfDownloadProgress("trail", trailID, 0);
            dal.commit();


            TrailStoreEditor tse = new TrailStoreEditor(dal);
            // The percentage is computed from the download objects that dal.storeTrail registered,
            // and is then applied to the trail and to each of its POIs.
            int progress = DownloadStoreEditor.percentFromDownloadObjects(tse.getDownloadObjects(trailID));
            dal.updateIndex(trailID, "trail", progress);
            warnListenersOfDownloadProgress("trail", trailID, progress);

            for (int i=0;i<thetrail.getPois().size();i++) {
                Pois curpoi = thetrail.getPois().get(i);
                int progress2 = DownloadStoreEditor.percentFromDownloadObjects(pse.getDownloadObjects(curpoi.getId()));
                dal.updateIndex(curpoi.getId(), "place", progress2);
                warnListenersOfDownloadProgress("place", curpoi.getId(), progress2);
            }

            //These objects are ready to be downloaded.
            startLookupDownloadIfNeeded();

            // The index is re-read because it may have changed during the fetch. The map behaviour
            // is taken from data2 first and falls back to the stored map behaviour.
            index = DatabaseHelper.getDataDatabase().getIndexForObject(trailID, "trail");
            String behavior = index.getData2();
            if (behavior == null) {
                behavior = index.getMapBehavior() != null ? index.getMapBehavior().toString() : null;
            }

            // The map download is launched here only when every download object is already ready.
            // Otherwise performLookupDownload applies the same behaviour rules once the trail
            // reaches 101.
            if (DownloadObject.areReady(tse.getDownloadObjects(trailID))) {
                if (behavior == null) {
                    // With no explicit behaviour, the map is fetched only if the "always download
                    // map of trail" preference (default true) is on and the user is premium.
                    if (App.getPreferences().getBoolean("app.map.download.alwaysDownloadMapOfTrail", true) && SubscriptionUtils.isPremium()) {
                        launchMapDownloaderService(thetrail, false);
                    }
                }

                else if (behavior.equals(MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_FORCE_DOWNLOAD.toString())) {
                    launchMapDownloaderService(thetrail, false);
                }

                else if (behavior.equals(MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_FORCE_DOWNLOAD_IGNORE_WIFI_REQUIREMENTS.toString())) {
                    launchMapDownloaderService(thetrail, true);
                }
            }
        } catch (Exception e) {
            GLog.e("DataDownloaderService", "GLVError on storeTrail", e);
            dal.rollback();
            warnEvent(EVENT_STORE_TRAIL_FAILED, trailID);
            dal.updateIndex(trailID, "trail", -2);
            warnListenersOfDownloadProgress("trail", trailID, -2);
        }
    }

    /**
     * Handles index progress -15. It rebuilds the stored trail from its local copy through
     * TrailStoreEditor.replace, using the queued behaviour, and marks the index 101 without any
     * network call.
     */
    protected void replaceTrail(final long trailID, String data) {
        DataDatabase dal = DatabaseHelper.getDataDatabase();
        Trails thetrail = dal.getTrailDetails(trailID);
        ObjectIndex index = dal.getIndexForObject(trailID, "trail");

        TrailStoreEditor tse = new TrailStoreEditor(dal);
        tse.replace(thetrail, TrailDownloadBehavior.fromText(index.getObjectBehavior()));

        dal.updateIndex(trailID, "trail", 101);
        warnListenersOfDownloadProgress("trail", trailID, 101);
    }

    /**
     * Pushes one locally recorded trail to the server. The index's data field holds the server id
     * once the trail exists there, and data2 holds the creation time in milliseconds. Attached
     * POIs and media are queued as separate index entries, and the trail is redirected to its
     * server copy once nothing remains to upload.
     */
    private void uploadTrail(final long trailID, String data) {
        DataDatabase dal = DatabaseHelper.getDataDatabase();

        try
        {

            final GLVBelveriaApiClient apiclient = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());

            Trails tr = dal.getTrailDetails(trailID);
            // A missing local trail means there is nothing to send, so its index is dropped
            // instead of being retried.
            if (tr == null) {
                //Trail has already been deleted.
                dal.removeIndex(trailID,"trail");
            } else {

                GLog.i("uploadTrail", "uploading trail " + tr.getId());

                ObjectIndex index = dal.getIndexForObject(trailID, "trail");
                int trailServerId;
                Date trailCreationDate;

                final Trails trail = tr;
                // The POI and media links are copied before the trail's own collections are
                // cleared. This lets the trail edit go out without them while the copies drive the
                // per-item uploads below.
                final ArrayList<TrailsPois> pois = new ArrayList<TrailsPois>(tr.getTrailsPoisCollection());
                final ArrayList<TrailsMedias> medias = new ArrayList<TrailsMedias>(tr.getTrailsMediasCollection(false));

                //Remove POIs and medias from the trail, we won't update those elsewhere on the server!
                if (!trail.getTrailsPoisCollection().isEmpty()) {
                    trail.getTrailsPoisCollection().clear();
                }
                if (!trail.getTrailsMediasCollection().isEmpty()) {
                    trail.getTrailsMediasCollection().clear();
                }

                //Check if the trail has been uploaded.
                if (index.getData().equals("")) {
                    //Need to add the trail
                    tr.setId(null);
                    tr.setDeletionDate(Trails.draftDeletionDate);

                    Trails addedTrail = (Trails) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                        @Override
                        public Object onExecute(int apiLevel) throws SityAPIException {
                            return apiclient.addTrail(trail);
                        }
                    }, apiclient);

                    if (addedTrail == null) {
                        throw new RuntimeException("Something wrong appears when uploading the trail");
                    } else {
                        GLog.i("uploadTrail", "trail uploaded - ID = " + addedTrail.getId());
                    }

                    dal.updateIndex(trailID, "trail", -4, "" + addedTrail.getId(), "" + addedTrail.getCreationDate().getTime(), null, null);
                    trailServerId = addedTrail.getId();
                    trailCreationDate = addedTrail.getCreationDate();
                    tr.setId(trailServerId);
                    tr.setDeletionDate(null);
                    // The trace is nulled before the edit call, on both branches.
                    tr.setTrace_wkt(null);
                } else {
                    trailServerId = Integer.parseInt(index.getData());
                    trailCreationDate = new Date(Long.parseLong(index.getData2()));
                    tr.setId(trailServerId);
                    tr.setDeletionDate(null);
                    tr.setTrace_wkt(null);
                }

                final int trailId = trailServerId;

                //OK, now we have our trail on the server-side.
                GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                    @Override
                    public Object onExecute(int apiLevel) throws SityAPIException {
                        apiclient.editTrail(trailId, trail, false, true);
                        return null;
                    }
                }, apiclient);

                // With nothing attached, the upload finishes at once through
                // triggerTrailRedownload.
                if (medias.isEmpty() && pois.isEmpty()) {

                    GLog.i("uploadTrail", "no POI or media found");
                    //OK, then we can remove the trail from local DB and put the indexer to -10.
                    triggerTrailRedownload(trailId, trailID);

                } else {
                    //OK, so we have to do a few things for each POI. Put them in our indexer.

                    GLog.i("uploadTrail", "POIs and / or medias found");
                    GLog.i("uploadTrail", "updating indexer for trail " + trailID + " to status WAITING_FOR_MEDIA_UPLOAD");

                    // Progress 200 marks the trail as waiting for its dependencies. data3 stores
                    // how many there are, and removeMediaFromIndexer divides 100 by that count per
                    // finished media. For example, 2 POIs plus 2 media store "4", and each media
                    // adds 25.
                    dal.updateIndex(trailID, "trail", 200, "" + trailId, index.getData2(), "" + (medias.size() + pois.size()), null);
                    warnListenersOfDownloadProgress("trail", trailID, 200);

                    if (!pois.isEmpty()) {
                        GLog.i("uploadTrail", "POIs found");
                        for (TrailsPois poi : pois) {
                            GLog.i("uploadTrail", "adding index for POI " + poi.getPois().getId() + " to status WAITING_FOR_UPLOAD");
                            // Each POI index entry gets data "trail", data2 as the server trail id
                            // and data3 as the local trail id, at progress -4. uploadPlace and
                            // finishPlaceUpload read these fields back.
                            dal.addIndex(poi.getPois().getId(), "place", -4, "trail", "" + trailId, "" + trailID, null, null, null, 0);
                        }
                    }

                    if (!medias.isEmpty()) {
                        GLog.i("uploadTrail", "medias found");
                        for (TrailsMedias media : medias) {
                            GLog.i("uploadTrail", "adding index for media " + media.getMedias().getId() + " to status WAITING_FOR_UPLOAD");
                            dal.addIndex(media.getMedias().getId(), "media", -4, "trail", "" + trailId, "" + trailID, null, null, null, 0);
                        }
                    }

                }

                // Recorder log files named after the local creation time are copied under a name
                // built from the server trail id, the user id (-2 when unset) and the server
                // creation date, then uploaded, and the copy is deleted. Errors here are only
                // printed, so they never mark the trail upload as failed.
                try
                {
                    int currentUserId = App.getPreferences().getInt("app.user.id", -2);

                    File flatFileBasicLog = new File(GLVStorageOptions.getCurrentStoragePath() + "/recorder_logs/flatfile_verbose_basic_recorder_" + tr.getCreationDate().getTime() + ".txt");
                    File flatFileFusedLog = new File(GLVStorageOptions.getCurrentStoragePath() + "/recorder_logs/flatfile_verbose_fused_recorder_" + tr.getCreationDate().getTime() + ".txt");
                    String strDate = (new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")).format(trailCreationDate);

                    if (flatFileBasicLog.exists())
                    {
                        String logFilename = "flatfile_basic_" + trailId + "_" + currentUserId + "_" +
                                strDate + ".log";
                        File logFile = new File(GLVStorageOptions.getCurrentStoragePath() + "/recorder_logs/" + logFilename);
                        FileUtils.copyFile(flatFileBasicLog, logFile);

                        apiclient.uploadRecordLog(logFile);
                        logFile.delete();
                    }

                    if (flatFileFusedLog.exists())
                    {
                        String logFilename = "flatfile_fused_" + trailId + "_" + currentUserId + "_" +
                                strDate + ".log";
                        File logFile = new File(GLVStorageOptions.getCurrentStoragePath() + "/recorder_logs/" + logFilename);
                        FileUtils.copyFile(flatFileFusedLog, logFile);

                        apiclient.uploadRecordLog(logFile);
                        logFile.delete();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            GLog.e("uploadTrail", "upload of trail failed");
            GLog.e("DataDownloaderService", "GLVError on uploadTrail", e);
            // Retry accounting: -4 counts as zero retries, and any other status s counts as -(s +
            // 5). Each failure writes -5 minus the new count, so a trail goes -4, -6, -7, -8. The
            // exec loop only retries progress between -4 and -7, so -8 ends automatic retries.
            dal.rollback();
            int status = dal.getIndexForObject(trailID, "trail").getProgress();
            int retries;
            if (status == -4) {
                retries = 0;
            } else {
                retries = -(status - (-5));
            }
            GLog.i("uploadTrail", "TRAIL - already " + retries + " retries");
            retries++;
            int newStatus = -5 - retries;
            GLog.i("uploadTrail", "updating index for trail with status " + newStatus);
            dal.updateIndex(trailID, "trail", newStatus);
            // Listeners always receive -5 here, whatever the stored retry status is.
            warnListenersOfDownloadProgress("trail", trailID, -5);

            // The failed event is raised once, on the failure that reaches -8.
            if (newStatus == -8) {
                //We have tried n times and still failed, now we can send a event to ask the user what he is doing.
                warnEvent(EVENT_UPLOAD_TRAIL_FAILED, trailID);
            }

        }
    }

    /**
     * Completes an upload. It asks the server to finalize the trail (errors there are only
     * printed), then in one transaction deletes the local copy, marks the old index -10 with the
     * server id as redirect, and queues the server trail for download at -1 with the
     * force-no-map-download behaviour. The opened-trail preference is repointed when it named the
     * old id.
     */
    private void triggerTrailRedownload(final long trailId, final long oldId) {

        GLog.i("uploadTrail", "triggerTrailRedownload");

        DataDatabase dal = DatabaseHelper.getDataDatabase();
        dal.getTrail(oldId);
        try {

            GLVBelveriaApiClient apiclient = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());

            GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor()
            {
                @Override
                public Object onExecute(int apiLevel) throws SityAPIException {

                    apiclient.finalizeTrail((int) trailId);
                    return null;
                }
            }, apiclient);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        dal.begin();

        GLog.i("uploadTrail", "removing uploaded trail from DB");
        dal.removeTrail(oldId);

        GLog.i("uploadTrail", "updating indexer and preferences with redirect to trail");
        dal.updateIndex(oldId, "trail", -10, "" + trailId);
        if (App.getPreferences().getString("app.openedTrail.id", "").equals("" + oldId)) {
            App.getPreferences().putString("app.openedTrail.id", "" + trailId);
        }

        GLog.i("uploadTrail", "asking for redownload of the trail");
        // The redirect index must be committed before the event, so listeners that react to it
        // find the new entry.
        dal.addIndex(trailId, "trail", -1, "", null, null, null, null, MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_FORCE_NO_DOWNLOAD, null);

        dal.commit();

        GLog.i("uploadTrail", "warning UI");
        Bundle args = new Bundle();
        args.putLong("old", oldId);
        args.putLong("new", trailId);

        warnEvent(EVENT_UPLOAD_TRAIL_SUCCEEDED, args);

        AnalyticsReporter.instance().trackEvent("event_upload_trail");
    }

    /**
     * Joins min altitude, max altitude, ascent and descent with ";"; null values appear as the
     * text "null".
     */
    private String buildElevationDataString(Trails trail) {
        return trail.getMinAlt() + ";" + trail.getMaxAlt() + ";" + trail.getAscent() + ";" + trail.getDescent();
    }

    /**
     * Reverses buildElevationDataString. Fields that are "null" or empty become null. For example,
     * "120;450;330;null" gives [120, 450, 330, null]. Trailing empty fields are dropped by split,
     * and their slots stay null.
     */
    private Integer[] parseElevationDataString(String elev) {
        String[] elevT = elev.split(";");
        Integer[] res = new Integer[4];
        int i = 0;
        for (String cur : elevT) {
            if (cur.equals("null") || cur.equals("")) {
                res[i] = null;
            } else {
                res[i] = Integer.parseInt(cur);
            }
            i++;
        }

        return res;
    }

    /**
     * Uploads one local place. Standalone places keep the server id in data and the creation time
     * in data2. Places attached to a trail upload have data "trail", with the server trail id in
     * data2, the local trail id in data3 and, once created, the server place id in data4.
     */
    private void uploadPlace(final long placeID, String data) {
        GLog.i("uploadPlace", "uploadPlace");
        DataDatabase dal = DatabaseHelper.getDataDatabase();

        try {
            GLVBelveriaApiClient apiclient = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());

            final Pois place = dal.getPoiDetails(placeID);

            if (place == null) {
                GLog.i("uploadPlace", "The place does not exist in the database, removing it");
                dal.removeIndex(placeID, "place");
            } else {
                GLog.i("uploadPlace", "uploading place " + place.getId());

                int placeId;

                ObjectIndex index = dal.getIndexForObject(placeID, "place");

                // A place counts as already on the server when a standalone index has a non-empty
                // data field, or when a trail-linked index has data4 set.
                boolean place_uploaded = (true);
                if (index.getData().equals("")) {
                    place_uploaded = (false);
                } else if (index.getData().equals("trail")) {
                    place_uploaded = (index.getData4() != null);
                }

                if (!place_uploaded)
                {
                    // The place is not existing on server.
                    // Upload it now.

                    place.setId(null);
                    place.setDeletionDate(Pois.draftDeletionDate);

                    Pois addedPlace = (Pois) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                        @Override
                        public Object onExecute(int apiLevel) throws SityAPIException {
                            return apiclient.addPoi(place);
                        }
                    }, apiclient);

                    if (addedPlace == null) {
                        throw new RuntimeException("Something wrong appears when uploading the place");
                    } else {
                        GLog.i("uploadPlace", "place uploaded - ID = " + addedPlace.getId());
                    }

                    // The new server id is saved at -4 before the edit call, so a retry reuses it
                    // instead of creating a second copy.
                    if (index.getData().equals("trail")) {
                        dal.updateIndex(placeID, "place", -4, "trail", index.getData2(), index.getData3(), "" + addedPlace.getId());
                    }
                    else
                    {
                        dal.updateIndex(placeID, "place", -4, "" + addedPlace.getId(), "" + addedPlace.getCreationDate().getTime(), null, null);
                    }
                    placeId = addedPlace.getId();
                } else {
                    // The place already exists on server.
                    // Get the ID.
                    if (index.getData().equals("trail")) {
                        placeId = Integer.parseInt(index.getData4());
                    }
                    else
                    {
                        placeId = Integer.parseInt(index.getData());
                    }
                }

                place.setId(placeId);

                Integer liveRecordingTrailId = null;
                // For a trail-linked place, the place inherits the local trail's status, and the
                // server trail id is passed to editPoi.
                if (index.getData().equals("trail"))
                {
                    liveRecordingTrailId = Integer.parseInt(index.getData2());
                    int curtrailID = Integer.parseInt(index.getData3());
                    Trails trail = dal.getTrail(curtrailID);
                    place.setStatus(trail.getStatus());
                }

                // Media links are copied before the place's collection is cleared, for the same
                // reason as in uploadTrail.
                final ArrayList<PoisMedias> medias = new ArrayList<PoisMedias>(place.getPoisMediasCollection());

                //Remove medias from POI: we won't update that elsewhere
                if (!place.getPoisMediasCollection().isEmpty()) {
                    place.getPoisMediasCollection().clear();
                }

                // Clear the deletion date and the location before sending.
                place.setDeletionDate(null);
                place.setLocation(null);

                final int placeServerId = placeId;
                final Integer trailServerId = liveRecordingTrailId;

                GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor()
                {
                    @Override
                    public Object onExecute(int apiLevel) throws SityAPIException {

                        apiclient.editPoi(placeServerId, place, false, true, trailServerId);

                        return null;
                    }
                }, apiclient);

                if (medias.isEmpty()) {
                    GLog.i("uploadPlace", "no media found");
                    finishPlaceUpload(placeId, placeID);
                } else {
                    //OK, so we have to put a index for POI medias.
                    GLog.i("uploadPlace", "medias found");
                    GLog.i("uploadPlace", "updating indexer for place " + placeID + " to status WAITING_FOR_MEDIA_UPLOAD");

                    // The trail-linked branch keeps data4 as the server place id. The standalone
                    // branch stores the media count in data3, which removeMediaFromIndexer uses to
                    // compute progress steps.
                    if (index.getData().equals("trail")) {
                        dal.updateIndex(placeID, "place", 200, "trail", index.getData2(), index.getData3(), "" + placeId);
                    }
                    else
                    {
                        dal.updateIndex(placeID, "place", 200, "" + placeId, index.getData2(), "" + medias.size(), null);
                    }

                    warnListenersOfDownloadProgress("place", placeID, 200);

                    for (PoisMedias media : medias) {
                        GLog.i("uploadPlace", "adding index for media " + media.getMedias().getId() + " to status WAITING_FOR_UPLOAD");
                        // Each media index records data "place", the server place id and the local
                        // place id, matching the fields uploadMedia reads.
                        dal.addIndex(media.getMedias().getId(), "media", -4, "place", "" + placeId, "" + placeID, null, null, null, 0);
                    }
                }
            }
        } catch (Exception e) {
            GLog.e("uploadPlace", "upload of place failed");
            GLog.e("DataDownloaderService", "GLVError on uploadPlace", e);
            // The retry and status arithmetic matches uploadTrail: -4, -6, -7, -8, with the failed
            // event raised at -8.
            dal.rollback();
            int status = dal.getIndexForObject(placeID, "place").getProgress();
            int retries;
            if (status == -4) {
                retries = 0;
            } else {
                retries = -(status - (-5));
            }
            GLog.i("uploadPlace", "PLACE - already " + retries + " retries");
            retries++;
            int newStatus = -5 - retries;
            GLog.i("uploadPlace", "updating index for place with status " + newStatus);
            dal.updateIndex(placeID, "place", newStatus);
            warnListenersOfDownloadProgress("place", placeID, -5);

            if (newStatus == -8) {
                //We have tried 3 times and still failed, now we can send a event to ask the user what he is doing.
                warnEvent(EVENT_UPLOAD_PLACE_FAILED, placeID);
            }
        }
    }

    /**
     * Takes the server place id first and the local id second. It removes the local place and
     * redirects its index to -10. A place that belongs to a trail upload may complete that trail;
     * a standalone place is queued for re-download and announced.
     */
    private void finishPlaceUpload(long placeId, long placeID) {

        GLog.i("uploadPlace", "finishPlaceUpload");
        DataDatabase dal = DatabaseHelper.getDataDatabase();
        dal.begin();
        GLog.i("uploadPlace", "removing uploaded place from DB");
        dal.removePoi(placeID);

        // The index must be read before the -10 update below, because that update overwrites data
        // with the server id.
        ObjectIndex index = dal.getIndexForObject(placeID, "place");
        boolean recordingIsRunning = false;
        if (index.getData() != null && index.getData().equals("trail")) {
            if (index.getData2() != null) {
                recordingIsRunning = true;
            }
        }

        Long oldTrailId = null;
        Long trailID = null;
        if (recordingIsRunning) {
            oldTrailId = Long.parseLong(index.getData2());
            trailID = Long.parseLong(index.getData3());
        }

        GLog.i("uploadPlace", "updating indexer and preferences with redirect to place");
        dal.updateIndex(placeID, "place", -10, "" + placeId);

        // The commit comes before the dependency check, so the check sees this place's index
        // already at -10. When the trail has nothing left, triggerTrailRedownload gets the server
        // trail id from data2 and the local one from data3.
        if (recordingIsRunning) {
            dal.commit();
            //Now, check if it's finished.
            if (!dal.hasObjectStillDependenciesToUpload("trail", oldTrailId)) {
                GLog.i("uploadTrail", "dependencies upload completed for trail " + oldTrailId);
                triggerTrailRedownload(oldTrailId, trailID);
            }
        } else {
            GLog.i("uploadPlace", "asking for redownload of the place");
            dal.addIndex(placeId, "place", -1, "", null, null, null);
            dal.commit();
            GLog.i("uploadPlace", "warning UI");
            Bundle args = new Bundle();
            args.putLong("old", placeID);
            args.putLong("new", placeId);
            warnEvent(EVENT_UPLOAD_PLACE_SUCCEEDED, args);
        }

        AnalyticsReporter.instance().trackEvent("event_upload_place");
    }

    /**
     * Queues a map-area download around the trail. The trace bounding box is widened by 500 and
     * the task is keyed "trail.<id>". It does nothing when the current map type is not
     * downloadable, is neither a SITYMapType nor a PersistentVectorProvider, or when the area
     * check fails.
     */
    public void launchMapDownloaderService(Trails trail, boolean ignoreWifiRequirements) {

        Trace trace = Trace.fromWKT(trail.getTrace_wkt());
        BBOX bbox = BBOX.envelope(trace.getBBOX(), 500);

        String name = GLSTLocaleHelper.translate(trail.getNameFr(), trail.getNameEn(), trail.getNameNl(), trail.getNameDe(), trail.getNameEs(), trail.getNameIt());

        MapComponentHelper mapComponentHelper = new MapComponentHelper();
        MapType maptype = mapComponentHelper.getCurrentMaptype();
        
        if (!maptype.isDownloadable()) return;

        PersistentProvider mapProvider = null;
        BaseMapType mapType = maptype.getCartoMapType();

        if (mapType instanceof SITYMapType) {
            mapProvider = (SITYMapType) mapType;
        }
        else if (mapType instanceof PersistentVectorProvider) {
            mapProvider = ((PersistentVectorProvider) mapType);
        }
        else {
            return;
        }
        if (mapProvider == null) return;

        // The maximum zoom is picked from the box size, and MapCacheUtils rejects the area with
        // the limits given here.
        if (MapCacheUtils.isAreaTooLarge(mapProvider, bbox, FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(bbox, -1), 500000, 120000)) {
            return;
        }

        // Ignoring Wi-Fi requirements works in two ways. A paused map service has the task added
        // and is resumed with true. Otherwise a temporary preference flag is set before the task
        // is added and the download starts.
        if (ignoreWifiRequirements) {

            if (MapDownloadService.isPaused()) {
                MapDownloadServiceController.instance().addMapDownloadTask("trail." + trail.getId(), getString(R.string.word_near_of, name), bbox, maptype, -1);

                MapDownloadServiceController.instance().resumeDownload(true);
            }
            else {
                App.getPreferences().putBoolean("app.logic.temporaryIgnoreWifiRequired", true);
                MapDownloadServiceController.instance().addMapDownloadTask("trail." + trail.getId(), getString(R.string.word_near_of, name), bbox, maptype, -1);
                MapDownloadServiceController.instance().startDownload();
            }


        }
        else {
            MapDownloadServiceController.instance().addMapDownloadTask("trail." + trail.getId(), getString(R.string.word_near_of, name), bbox, maptype, -1);
            MapDownloadServiceController.instance().startDownload();
        }

    }

    /**
     * Fetches one place's details in the best available language and stores them, using the same
     * index steps as storeTrail: -1, 0, a computed percentage, or -2 on failure. There is no retry
     * loop.
     */
    protected void storePlace(long placeID, String data) {
        DataDatabase dal = DatabaseHelper.getDataDatabase();

        Pois place = dal.getPoiDetails(placeID);
        if (place != null) {
            //Already downloaded!
            dal.updateIndex(placeID, "place", 0);
            warnListenersOfDownloadProgress("place", placeID, 0);
            startLookupDownloadIfNeeded();
            return;
        }

        dal.updateIndex(placeID, "place", -1);
        warnListenersOfDownloadProgress("place", placeID, -1);

        final String lang = SityTripLanguageHelper.getBestLang();

        try {


            final GLVBelveriaApiClient apiclient = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());

            place = (Pois) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                @Override
                public Object onExecute(int apiLevel) throws SityAPIException {
                    return apiclient.getPoiDetails((int) placeID, lang);
                }
            }, apiclient);

            // Storing the place and setting its index to 0 share one transaction, so a failed
            // store leaves no partial rows.
            dal.begin();
            dal.storePoi(place);
            dal.updateIndex(placeID, "place", 0);
            warnListenersOfDownloadProgress("place", placeID, 0);
            dal.commit();

            PlaceStoreEditor pse = new PlaceStoreEditor(dal);
            int progress = DownloadStoreEditor.percentFromDownloadObjects(pse.getDownloadObjects(placeID));
            dal.updateIndex(placeID, "place", progress);
            warnListenersOfDownloadProgress("place", placeID, progress);

        } catch (Exception e) {
            GLog.e("DataDownloaderService", "GLVError on storePoi", e);
            dal.rollback();
            warnEvent(EVENT_STORE_PLACE_FAILED, placeID);
            dal.updateIndex(placeID, "place", -2);
            warnListenersOfDownloadProgress("place", placeID, -2);
        }
    }

    /**
     * Starts the file-download thread unless it already runs; the flag is set before the thread
     * starts.
     */
    private void startLookupDownload() {
        if (mLookupDownloadStarted) return;

        wakeUpIfNeeded();
        GLog.v("DataDownloadService", "Lookup Download Start");

        mLookupDownloadStarted = true;

        Runnable loop = new Runnable() {
            @Override
            public void run() {
                loopPerformLookupDownload();
            }
        };

        Thread t = new Thread(loop);
        t.start();
    }

    /**
     * Starts the download loop only when nextIndexToProcess returns nothing, that is, when no
     * index work is pending. Downloads therefore wait while the exec loop still has entries.
     */
    private void startLookupDownloadIfNeeded() {
        DataDatabase dal = DatabaseHelper.getDataDatabase();
        ObjectIndex nextIndex = dal.nextIndexToProcess(true);

        if (nextIndex == null) {
            startLookupDownload();

        }

    }

    /**
     * Clears the flag, repairs index values and releases the awaken count.
     * loopPerformLookupDownload checks the flag so that this runs once per loop.
     */
    public void stopLookupDownload() {
        mLookupDownloadStarted = false;
        GLog.v("DataDownloadService", "Lookup Download Stop");

        DatabaseHelper.getDataDatabase().checkAndResolveIncorrectIndexerValues();

        letSleepingIfNeeded();
    }

    /**
     * Synchronized so that concurrent callbacks cannot start two exec threads. Before looping, the
     * thread spins until the controller listener is registered, then drops media entries whose
     * retry limit was reached.
     */
    public synchronized void startLookupExec() {
        if (mLookupExecStarted) return;

        wakeUpIfNeeded();
        GLog.v("DataDownloadService", "Lookup PreDownload Start");

        mLookupExecStarted = true;

        Runnable loop = new Runnable() {
            @Override
            public void run() {

                while (!isControllerListenerReady()) {

                }

                for (ObjectIndex index : DatabaseHelper.getDataDatabase().getMediasToRemoveRetryLimitReached()) {
                    if (index.getType().equals("media")) {
                        GLog.i("uploadTrail", "removing index for media " + index.getId() + " because of too many retries");
                        // For a media entry, data holds the relation type, data2 the server
                        // relation id and data3 the local relation id.
                        removeMediaFromIndexer(index.getId(), index.getData(), Long.parseLong(index.getData2()), Long.parseLong(index.getData3()));
                    }
                }

                loopPerformLookupExec();
            }
        };

        Thread t = new Thread(loop);
        t.start();
    }

    public synchronized void stopLookupExec() {
        mLookupExecStarted = false;
        GLog.v("DataDownloadService", "Lookup PreDownload Stop");
        letSleepingIfNeeded();
    }

    /**
     * Processes index entries until none remain. Connectivity is re-read before each pick, so a
     * change takes effect on the next entry. Afterwards it flags media upload errors, may start
     * the download loop, and clears its own flag.
     */
    private void loopPerformLookupExec() {
        GLog.i("uploadTrail", "loopPerformLookupExec");
        DataDatabase dal = DatabaseHelper.getDataDatabase();

        boolean hasConnection = AppConnectivity.instance().hasSufficientConnection();

        GLog.i("uploadTrail", "has_sufficient_connection = " + hasConnection);

        ObjectIndex index = dal.nextIndexToProcess(hasConnection);

        while (index != null) {

            performLookupExec(index);

            boolean ignoreConnectivity = AppConnectivity.instance().hasSufficientConnection();
            index = dal.nextIndexToProcess(ignoreConnectivity);
        }

        updateMediaUploadErrors();

        startLookupDownloadIfNeeded();
        stopLookupExec();
    }

    /**
     * Dispatches one index entry by type and progress: -15 replace, -1 download, and -4 through -7
     * upload. Entries not matching these values only request the download loop. A type other than
     * "trail" or "media" is handled as a place.
     */
    private void performLookupExec(ObjectIndex index) {
        GLog.i("uploadTrail", "performLookupExec for " + index.getType() + " id=" + index.getId());

        boolean downloadStarted = false;
        boolean hasConnection = AppConnectivity.instance().hasSufficientConnection();

        // Without a sufficient connection, and unless the entry may bypass that check, pending
        // work is failed rather than attempted. Downloads go to -2 and uploads jump to -8, each
        // with its failure event. -15 still runs because replaceTrail needs no network.
        if (!hasConnection && !index.canBypassSufficientConnection()) {
            //No sufficient connection: mark pending operations as failed
            GLog.i("uploadTrail", "performLookupExec - connection is not OK");
            if (index.getProgress() == -15) {
                replaceTrail(index.getId(), index.getData());
            } else if (index.getProgress() == -1) {
                DatabaseHelper.getDataDatabase().updateIndex(index.getId(), index.getType(), -2);
                if (index.getType().equals("trail")) {
                    warnEvent(EVENT_STORE_TRAIL_FAILED, index.getId());
                } else if (index.getType().equals("place")) {
                    warnEvent(EVENT_STORE_PLACE_FAILED, index.getId());
                }
            } else if (index.getProgress() <= -4 && index.getProgress() > -8) {
                DatabaseHelper.getDataDatabase().updateIndex(index.getId(), index.getType(), -8);
                if (index.getType().equals("trail")) {
                    warnEvent(EVENT_UPLOAD_TRAIL_FAILED, index.getId());
                } else if (index.getType().equals("place")) {
                    warnEvent(EVENT_UPLOAD_PLACE_FAILED, index.getId());
                } else if (index.getType().equals("media")) {
                    // The media failure event carries the local relation id from data3, not the
                    // media id.
                    warnEvent(EVENT_UPLOAD_TRAIL_MEDIA_FAILED, Long.parseLong(index.getData3()));
                }
            }
        } else {

            GLog.i("uploadTrail", "performLookupExec - connection is OK");

            if (index.getType().equals("trail")) {

                if (index.getProgress() == -15) {
                    replaceTrail(index.getId(), index.getData());
                    downloadStarted = true;
                } else if (index.getProgress() == -1) {
                    storeTrail(index.getId(), index.getData());
                    downloadStarted = true;
                } else if (index.getProgress() <= -4 && index.getProgress() > -8) {
                    uploadTrail(index.getId(), index.getData());
                } else {
                    downloadStarted = true;
                }
            } else if (index.getType().equals("media")) {

                if (index.getProgress() <= -4 && index.getProgress() > -8) {
                    GLog.i("uploadTrail", "index for media " + index.getId() + " has retries_count = " + index.getRetriesCount());
                    uploadMedia(index);
                } else {
                    downloadStarted = true;
                }

            } else {
                if (index.getProgress() == -1) {
                    storePlace(index.getId(), index.getData());
                    downloadStarted = true;
                } else if (index.getProgress() <= -4 && index.getProgress() > -8) {
                    uploadPlace(index.getId(), index.getData());
                } else {
                    downloadStarted = true;
                }
            }
        }

        GLog.v("DataDownloadService", "Lookup PreDownload");
        if (downloadStarted) {
            startLookupDownloadIfNeeded();
        }
    }

    /**
     * For trails that have media in error and whose progress lies between 200 and 301, progress is
     * set to -12 and the previous value is kept in data4. removeMediaFromIndexer restores it from
     * there. An error event is raised for every returned index, inside one transaction.
     */
    private void updateMediaUploadErrors() {
        DataDatabase dal = DatabaseHelper.getDataDatabase();
        ArrayList<ObjectIndex> indices = dal.getTrailsIndicesWithMediaInError();

        try {
            dal.begin();

            for (ObjectIndex index : indices) {
                if (index.getProgress() >= 200 && index.getProgress() <= 301) {
                    dal.updateIndex(index.getId(), index.getType(), -12, index.getData(), index.getData2(), index.getData3(), "" + index.getProgress());
                }
                warnEvent(EVENT_UPLOAD_TRAIL_MEDIA_FAILED, index.getId());
            }

            dal.commit();
        } catch (Exception e) {
            e.printStackTrace();
            dal.rollback();
        }
    }

    /**
     * Drops a media index and advances its parent by 100 divided by the dependency count in data3,
     * starting from data4 when the parent is at -12. For example, a parent at 200 with "4" becomes
     * 225. When the parent has nothing left to upload, the trail or place upload is completed.
     */
    public void removeMediaFromIndexer(long mediaID, String type, long entryID, final long curID) {
        DataDatabase dal = DatabaseHelper.getDataDatabase();
        GLog.i("uploadTrail", "removing index for media " + mediaID);
        dal.removeIndex(mediaID, "media");

        ObjectIndex indexRep = dal.getIndexForObject(curID, type);
        // A parent without an index ends here, before any progress or completion step.
        if (indexRep == null) return;
        int inc = (int) (100.f / Integer.parseInt(indexRep.getData3()));
        int newindex = indexRep.getProgress() == -12 ? Integer.parseInt(indexRep.getData4()) : indexRep.getProgress();
        newindex += inc;
        dal.updateIndex(curID, type, newindex);

        //Warn listeners of the progress
        Bundle args = new Bundle();
        args.putInt("percent", newindex);
        args.putString("address", type + "://" + curID);
        warnEvent(EVENT_STORE_PROGRESS_UPDATED, args);

        if (!dal.hasObjectStillDependenciesToUpload(type, entryID)) {
            GLog.i("uploadTrail", "medias upload completed for " + type + " " + entryID);
            if (type.equals("trail")) {
                triggerTrailRedownload(entryID, curID);
            } else if (type.equals("place")) {
                finishPlaceUpload(entryID, curID);
            } else {
                throw new RuntimeException("Unsupported relation type");
            }
        }
    }

    /**
     * Runs deferred API tasks on a thread. performWaitingTask drains the queue, and
     * stopWaitingTasks clears the flag that ends this loop.
     */
    public void startWaitingTasks() {
        GLog.v(this, "startWaitingTasks");
        if (mWaitingTasksStarted) return;

        mWaitingTasksStarted = true;

        Runnable loop = new Runnable()
        {
            @Override
            public void run() {

                while (mWaitingTasksStarted) {
                    performWaitingTask();
                }

            }
        };

        Thread t = new Thread(loop);
        t.start();
    }

    /**
     * Restores task states, clears the flag, and then starts the exec loop so queued index work
     * runs after the deferred calls.
     */
    private void stopWaitingTasks() {
        GLog.v(this, "stopWaitingTasks");

        DatabaseHelper.getDataDatabase().restoreFutureAPITaskStates();

        mWaitingTasksStarted = false;
        startLookupExec();

        letSleepingIfNeeded();
    }

    /**
     * Runs tasks one after another by recursion until nextFutureAPITask returns none. A task that
     * succeeds or throws FutureUnresolvableException is removed. Any other failure only flags the
     * task, so it remains queued.
     */
    private void performWaitingTask() {
        GLog.v(this, "performWaitingTask");
        DataDatabase dal = DatabaseHelper.getDataDatabase();

        FutureAPITask task = dal.nextFutureAPITask();
        if (task == null) {
            //No task left.
            stopWaitingTasks();
            return;
        }

        try {
            task.tryRun();
            dal.removeFutureAPITask(task.getId());
        } catch (FutureUnresolvableException e) {
            //The task should not be retried.
            dal.removeFutureAPITask(task.getId());
        } catch (Exception e) {
            dal.flagFutureAPITaskOnFail(task);
        }

        performWaitingTask();
    }

    /**
     * Uploads one media file in two steps. First the server media record is created and its id
     * saved in data4, so a retry skips creation. Then the file is sent, attached to the server
     * trail or place according to the relation type.
     */
    private void uploadMedia(final ObjectIndex index) {
        final long mediaID = index.getId();
        final String relationType = index.getData();
        final long serverRelationId = Long.parseLong(index.getData2());
        final long localRelationId = Long.parseLong(index.getData3());
        DataDatabase dal = DatabaseHelper.getDataDatabase();

        try {
            GLog.i("uploadTrail", "really uploading media");
            final GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());

            MediaStoreEditor mse = new MediaStoreEditor(dal);
            final Medias medias = mse.build(mediaID);
            medias.setId(null);

            // The file to send is the local path of the media's full URL.
            Uri uri = Uri.parse(medias.getFullUrl());
            File picturePath = new File(uri.getPath());

            long mediaServerId;
            if (index.getData4() == null || index.getData4().equals("")) {
                final Medias mediaToUpload = medias;
                //Upload this medias

                Medias editedMedia = (Medias) GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                    @Override
                    public Object onExecute(int apiLevel) throws SityAPIException {
                        return client.addMedia(mediaToUpload);
                    }
                }, client);

                mediaServerId = editedMedia.getId();
                dal.updateIndex(mediaID, index.getType(), index.getProgress(), index.getData(), index.getData2(), index.getData3(), "" + mediaServerId);
            } else {
                //We still have a media ID.
                mediaServerId = Long.parseLong(index.getData4());
            }

            final File fileToUpload = picturePath;
            medias.setId(mediaServerId);
            final Medias mediaToUpload = medias;
            GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                @Override
                public Object onExecute(int apiLevel) throws SityAPIException {
                    if (relationType.equals("trail")) {
                        client.uploadMedia(fileToUpload, (int) serverRelationId, null, mediaToUpload);
                    } else if (relationType.equals("place")) {
                        client.uploadMedia(fileToUpload, null, (int) serverRelationId, mediaToUpload);
                    } else {
                        throw new RuntimeException("invalid relation type");
                    }

                    return null;
                }
            }, client);

            GLog.i("uploadTrail", "media upload successful");

        } catch (SityAPIException e) {
            GLog.i("uploadTrail", "media upload failed");

            e.printStackTrace();

            GLog.i("uploadTrail", "media upload failed");
            int status = dal.getIndexForObject(mediaID, "media").getProgress();
            int retries;
            if (status == -4) {
                retries = 0;
            } else {
                retries = -(status + 5);
            }
            GLog.i("uploadTrail", "already " + retries + " retries");
            retries++;
            int newStatus = -5 - retries;
            GLog.i("uploadTrail", "updating index for media with status " + newStatus);
            dal.updateIndex(mediaID, "media", newStatus);
            return;
        } catch (Exception e) {
            PlatformSpecificUtils.logExceptionToCrashService(e);
            e.printStackTrace();

            GLog.i("uploadTrail", "media upload failed");
            int status = dal.getIndexForObject(mediaID, "media").getProgress();
            int retries;
            if (status == -4) {
                retries = 0;
            } else {
                retries = -(status + 5);
            }
            GLog.i("uploadTrail", "already " + retries + " retries");
            retries++;
            int newStatus = -5 - retries;
            GLog.i("uploadTrail", "updating index for media with status " + newStatus);
            dal.updateIndex(mediaID, "media", newStatus);
            return;
        }

        //If everything is OK, then the media has been uploaded
        GLog.i("uploadTrail", "media uploaded");

        // Reached only after both calls succeed; it advances the parent's progress and may
        // complete the parent.
        removeMediaFromIndexer(mediaID, relationType, serverRelationId, localRelationId);
    }

    /**
     * Downloads entries until none remain or the flag is cleared. performLookupDownload clears the
     * flag itself on connectivity loss, so stopLookupDownload is called here only if the flag is
     * still set.
     */
    private void loopPerformLookupDownload() {
        DataDatabase dal = DatabaseHelper.getDataDatabase();
        DownloadStoreEditor dse = new DownloadStoreEditor(dal);

        DownloadObject entry = dse.nextEntryToProcess();
        while (entry != null && mLookupDownloadStarted) {
            performLookupDownload(entry);

            entry = dse.nextEntryToProcess();
        }

        if (mLookupDownloadStarted) {
            stopLookupDownload();
        }
    }

    /**
     * Handles one file entry. Entries with bindings and status 0 are fetched into the resources
     * folder under the SHA-1 of their URL. Entries with no bindings are deleted along with their
     * file.
     */
    private void performLookupDownload(DownloadObject entry) {
        DataDatabase dal = DatabaseHelper.getDataDatabase();
        DownloadStoreEditor dse = new DownloadStoreEditor(dal);

        DownloadBindings.EntryBinding bindings = dse.getEntryBindings(entry);
        if (bindings.getCount() > 0 && entry.getStatus() == 0) {
            //The bindings exists, and we are waiting

            String urlFilename = CryptoUtils.SHA1(entry.getUrl());
            String filepath = StoragePaths.getResourcesStoragePath();

            new File(filepath).mkdirs();
            filepath = filepath + File.separator + urlFilename;

            boolean ok;
            // Spaces are encoded as %20 and a fresh user token is added when needed before
            // download.
            String dlurl = GLVSityAccountUtils.injectFreshUserTokenToUrlIfNeeded(entry.getTrueUrl().replace(" ", "%20"));
            GLog.i("DEBUGDOWNLOADHTC", dlurl);

            if (entry.getUrl().startsWith("file://")) {
                ok = true;
            } else if (entry.getUrl().startsWith("http")) {
                ok = HttpUtils.downloadFile(dlurl, filepath, true, false);
            } else {
                ok = false;
            }

            if (ok) {
                //Download succeeded
                dse.markEntry(entry, 1);

                DownloadBindings.UpdateBindings updates = dse.getUpdateBindings(entry);
                for (int i = 0; i < updates.size(); i++) {
                    Uri updateUri = updates.getUriAtIndex(i);
                    int updateProgress = updates.getProgressAtIndex(i);

                    String type = updateUri.getScheme();
                    long relationID = Long.parseLong(updateUri.getHost());

                    dal.updateIndex(relationID, type, updateProgress);
                    if (updates.getProgressAtIndex(i) == 101) {
                        if (updateUri.getScheme().equals("trail")) {
                            int storedTrailID = Integer.parseInt(updateUri.getHost());

                            DataDatabase dal2 = DatabaseHelper.getDataDatabase();
                            Trails trail = dal2.getTrail(storedTrailID);

                            ObjectIndex index = DatabaseHelper.getDataDatabase().getIndexForObject(storedTrailID, "trail");
                            String behavior = index.getData2();
                            if (behavior == null) {
                                behavior = index.getMapBehavior();
                            }

                            if (behavior == null) {
                                if (App.getPreferences().getBoolean("app.map.download.alwaysDownloadMapOfTrail", true) && SubscriptionUtils.isPremium()) {
                                    //We need to download the map too. Launch the service
                                    launchMapDownloaderService(trail, false);
                                }
                            }

                            else if (behavior.equals(MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_FORCE_DOWNLOAD.toString())) {
                                //We need to download the map too. Launch the service
                                launchMapDownloaderService(trail, false);
                            }

                            else if (behavior.equals(MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_FORCE_DOWNLOAD_IGNORE_WIFI_REQUIREMENTS.toString())) {
                                //We need to download the map too. Launch the service with the special setting.
                                launchMapDownloaderService(trail, true);
                            }

                            warnEvent(EVENT_STORE_TRAIL_SUCCEEDED, storedTrailID);
                        } else if (updateUri.getScheme().equals("place")) {
                            warnEvent(EVENT_STORE_PLACE_SUCCEEDED, Integer.parseInt(updateUri.getHost()));
                        }
                    } else {
                        Bundle args = new Bundle();
                        args.putString("address", updates.getUriAtIndex(i).toString());
                        args.putInt("progress", updates.getProgressAtIndex(i));
                        warnEvent(EVENT_STORE_PROGRESS_UPDATED, args);
                    }
                }
            } else {
                //Download failed, either permanently or through the Internet.
                if (AppConnectivity.instance().hasSufficientConnection()) {
                    //Stops permanently
                    (new File(filepath)).delete();
                    dse.markEntry(entry, -1);

                    DownloadBindings.UpdateBindings updates = dse.getUpdateBindings(entry);
                    for (int i = 0; i < updates.size(); i++) {
                        Uri updateUri = updates.getUriAtIndex(i);
                        int updateProgress = updates.getProgressAtIndex(i);

                        String type = updateUri.getScheme();
                        long relationID = Long.parseLong(updateUri.getHost());

                        dal.updateIndex(relationID, type, -2);

                        Bundle args = new Bundle();
                        args.putString("address", updates.getUriAtIndex(i).toString());
                        args.putInt("progress", updates.getProgressAtIndex(i));
                        warnEvent(EVENT_STORE_PROGRESS_ERROR, args);
                    }
                } else {
                    //Stops for later
                    stopLookupDownload();
                    return;
                }
            }
        } else if (bindings.getCount() <= 0) {
            String fname = CryptoUtils.SHA1(entry.getUrl());
            String filepath = StoragePaths.getResourcesStoragePath();

            new File(filepath).mkdirs();
            filepath = filepath + File.separator + fname;

            try {
                dal.begin();
                dse.clearAndRemove(entry);
                (new File(filepath)).delete();
                dal.commit();
            } catch (Exception e) {
                dal.rollback();
            }
        }

        GLog.v("DataDownloadService", "Lookup Download");
    }

    private void warnListenersOfDownloadProgress(Uri address, int progress) {
        Bundle args = new Bundle();
        args.putString("address", address.toString());
        args.putInt("progress", progress);
        warnEvent(EVENT_STORE_PROGRESS_UPDATED, args);
    }

    private void warnListenersOfDownloadProgress(String type, long id, int progress) {
        warnListenersOfDownloadProgress(Uri.parse(type + "://" + id), progress);
    }

    @Override
    public void onConnectivityStateChange(String type, int status) {

    }

    /**
     * On reconnect, both the deferred-task loop and the exec loop are restarted; their flags keep
     * them from running twice.
     */
    @Override
    public void onConnectivityAcquired() {
        GLog.i("uploadTrail", "---- CONNECTION ACQUIRED ----");
        startWaitingTasks();
        startLookupExec();
    }

    @Override
    public void onConnectivityLost() {

    }


    /**
     * Posts the pending-items count through NotificationManager, with a content intent that
     * triggers an upload run. Foreground mode is dropped first.
     */
    private void buildElementsToSendNotification() {
        clearElementsSendingNotification();

        DataDatabase dal = DatabaseHelper.getDataDatabase();
        int count = dal.getCountOfThingsToProcess();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(App.getGlobalResources().getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_notif_upload_white_24dp);
        builder.setContentText(getString(R.string.notification_caption_things_to_upload, count));
        builder.setContentIntent(buildStartUploadPendingIntent());


        Notification n = builder.build();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ELEMENTS_TO_SEND, n);
    }

    /**
     * Enters the foreground with the uploading-count notice, or leaves the foreground when the
     * count is zero.
     */
    private void buildElementsSendingNotificationIfNeeded() {
        DataDatabase dal = DatabaseHelper.getDataDatabase();
        int count = dal.getCountOfThingsToProcess();

        if (count == 0) {
            stopForeground(true);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(App.getGlobalResources().getString(R.string.app_name));
            builder.setSmallIcon(R.drawable.ic_notif_upload_white_24dp);
            builder.setContentText(getString(R.string.notification_caption_things_uploading, count));
            builder.setContentIntent(buildStartUploadPendingIntent());


            Notification n = builder.build();
            GLog.d("ServiceManagement", "startForeground on " + getClass().getName() + " called!");
            startForeground(NOTIF_ELEMENTS_TO_SEND, n);
        }
    }

    /**
     * Enters the foreground with the sync notice built through Notifier under the "001_FOLLOW"
     * key. onServiceCreated calls this on both of its paths.
     */
    private void buildDataSynchronizationNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(com.fenvelin.universal.R.string.msg_please_wait));
        builder.setSmallIcon(com.fenvelin.universal.R.drawable.ic_notif_sync_black_24dp);
        builder.setContentText(getString(com.fenvelin.universal.R.string.notification_caption_data_synchronization));


        Notification n = Notifier.instance().buildNotification(builder, "001_FOLLOW");
        GLog.d("ServiceManagement", "startForeground on " + getClass().getName() + " called!");
        startForeground(NOTIF_DATA_SYNC, n);
    }

    private void clearDataSynchronizationNotification() {
        stopForeground(true);
    }

    private void clearElementsSendingNotification() {
        stopForeground(true);
    }

    private PendingIntent buildStartUploadPendingIntent()
    {
        return PendingIntents.getPendingIntentForDataDownloadAction(this, REQUEST_UPLOAD_RUN);
    }

    /**
     * Additions to uploads or downloads restart the exec loop, because new index entries need
     * processing.
     */
    @Override
    public void onTrailAddedToUploads(Trail trail) {
        startLookupExec();
    }

    @Override
    public void onTrailAddedToDownloads(Trail trail) {
        startLookupExec();
    }

    @Override
    public void onTrailReplacedToDownloads(Trail trail) {
        startLookupExec();
    }

    @Override
    public void onPlaceAddedToUploads(Place place) {
        startLookupExec();
    }

    @Override
    public void onPlaceAddedToDownloads(Place place) {
        startLookupExec();
    }

    /**
     * Removals and retries only ask for the download loop, which starts when no index entry is
     * pending.
     */
    @Override
    public void onTrailRemovedToDownloads(Trail trail) {
        startLookupDownloadIfNeeded();
    }

    @Override
    public void onPlaceRemovedToDownloads(Place place) {
        startLookupDownloadIfNeeded();
    }

    @Override
    public void onTrailRetryToUploads(Trail trail) {
        startLookupDownloadIfNeeded();
    }

    @Override
    public void onTrailRetryToDownloads(Trail trail) {
        startLookupDownloadIfNeeded();
    }

    @Override
    public void onPlaceRetryToUploads(Place place) {
        startLookupDownloadIfNeeded();
    }

    @Override
    public void onPlaceRetryToDownloads(Place place) {
        startLookupDownloadIfNeeded();
    }

    @Override
    public void onDataManagerEvent(int eventCode, Object data) {

    }

    @Override
    public void onStartDownload() {

    }

    @Override
    public void onStopDownload() {

    }

}
