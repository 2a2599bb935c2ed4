/*
 * Runs a background service that works through three queues kept in the map database: map area
 * downloads, area cache deletions, and elevation (HGT) files. Each queue has a lookup loop that
 * takes the next entry, processes it, and calls itself again when that entry finishes. Map
 * downloads and cleanups run through downloader and cleaner objects whose listener callbacks save
 * progress and restart their loop; HGT files are fetched on a separate worker thread. A controller
 * singleton reports area changes, pause and resume, and the service adjusts its running tile
 * totals and interrupts the active downloader to match. The service stops itself once every queue
 * is empty and no loop is running.
 */
package com.belveria.service;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.DriverManager;
import com.fenvelin.libs.maps.GMapCacheDownloaderInfo;
import com.fenvelin.libs.maps.HgtReader;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.cache.GMapCacheCleaner;
import com.fenvelin.libs.maps.cache.GMapCacheCleanerListener;
import com.fenvelin.libs.maps.cache.GMapCacheDownloader;
import com.fenvelin.libs.maps.cache.GMapCacheDownloaderListener;
import com.fenvelin.libs.maps.impl.fenvelin.cache.FenvelinRasterMapCacheDownloader;
import com.fenvelin.libs.maps.libs.MapCacheUtils;
import com.fenvelin.libs.maps.libs.MapIdentifiableOfPersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentRasterProvider;
import com.fenvelin.libs.maps.libs.PersistentVectorProvider;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.libs.util.Unzipper;
import com.fenvelin.maps.entities.Maptypes;
import com.fenvelin.universal.R;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.data.AreaDownload;
import com.belveria.data.MapComponent;
import com.belveria.data.converters.AreaDownloadConverter;
import com.belveria.data.converters.MapComponentConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.db.MapDatabase;
import com.belveria.data.entities.HgtFile;
import com.belveria.data.entities.MapIndex;
import com.belveria.location.DtmUtils;
import com.belveria.ui.screens.OfflineAreasActivity;
import com.belveria.utils.AppUriBuilder;
import com.belveria.utils.Notifier;
import com.belveria.utils.PendingIntents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapDownloadService extends BaseService implements GMapCacheDownloaderListener, GMapCacheCleanerListener, MapDownloadServiceController.MapDownloadManagerListener {
	
	
	/**
	 * Payload passed with download events through warnEvent, pairing the downloader's name (the
	 * area's unique ID) with that downloader's progress info.
	 */
	public static class MapDownloaderServiceEventData {
		public String name;
		public GMapCacheDownloaderInfo info;
		public MapDownloaderServiceEventData(String name, GMapCacheDownloaderInfo info) {
			super();
			this.name = name;
			this.info = info;
		}
	}
	
	// MapDownloadService Events
	public static final int EVENT_MAP_DOWNLOAD_PROGRESS = 2200;
	/**
	 * Event codes sent to listeners through warnEvent; the downloader's own callback codes (60 to
	 * 64) are different numbers and are handled in onMapCacheDownloaderWorkEvent.
	 */
	public static final int EVENT_MAP_DOWNLOAD_FAILED = 2201;
	public static final int EVENT_MAP_DOWNLOAD_SUCCESS = 2202;
	public static final int EVENT_MAP_DOWNLOAD_INTERRUPTED = 2203;
	public static final int EVENT_MAP_CLEAN_FAILED = 2301;
	public static final int EVENT_MAP_CLEAN_SUCCESS = 2302;
	public static final int EVENT_MAP_CLEAN_INTERRUPTED = 2303;
	public static final int EVENT_HGT_DOWNLOADED = 2600;
	public static final int EVENT_HGT_CLEARED = 2601;
	public static final int EVENT_HGT_READY = 2602;
	public static final int EVENT_CLEAN_PROGRESSBAR = 2400;
	
	// INTERRUPT ISSUES SIGNALS
	public static final String INTERRUPT_EXCEPTION_AREA_ADDED = "areaadded";
	/**
	 * Messages used for exceptions that interrupt a downloader. The interrupt handler only looks
	 * for the substring "stopped", so these messages take the branch that saves a resume point.
	 */
	public static final String INTERRUPT_EXCEPTION_CLEANED = "cleaned";
	public static final String INTERRUPT_EXCEPTION_USER_PAUSE = "userpause";
	
	// RAM Maximum Management
	public static final int MAXIMUM_VECTOR_AREA_TO_COMPUTE = 120000;
	public static final int MAXIMUM_TOTAL_VECTOR_AREA = 2000000;
	
	// notification ids
	private static final int NOTIF_DOWNLOAD_PROGRESS = 20;
	/**
	 * The progress notification is the foreground notification, while pause, completion and
	 * warning notifications use their own IDs so they stay after the service leaves the
	 * foreground.
	 */
	private static final int NOTIF_DOWNLOAD_PAUSE_OR_COMPLETED = 21;
	private static final int NOTIF_WARNING_AREA_STARTING = 4000;
	
	// PendingIntent Request Codes
	private static final int REQUEST_DOWNLOAD_RESUME = 500;
	/**
	 * These codes serve as PendingIntent request codes and also as the "action" extra that
	 * onStartCommand reads back, so pause and dismiss requests are matched by these values.
	 */
	private static final int REQUEST_DOWNLOAD_PAUSE = 501;
	private static final int REQUEST_IGNORE_PAUSE_NOTIFICATION = 502;
	private static final int REQUEST_DISPLAY_OFFLINE_AREAS = 503;
	
	// Minimum thresholds Template
	private static final int MINIMUM_TILES_FOR_TRIGGER_SOUND_END_DOWNLOAD = 3000;
	/**
	 * Completion alerts sound or vibrate only above these thresholds: more than 3000 estimated
	 * tiles, or more than 1500 km² of vector area.
	 */
	private static final int MINIMUM_AREA_FOR_TRIGGER_SOUND_END_DOWNLOAD = 1500;

	/**
	 * Counts the loops that requested a wake-up. Each start increments it and each stop decrements
	 * it, and the count is clamped at zero.
	 */
	private int mAwakenCount;
	/**
	 * These three flags show which lookup loops are running. letSleepingIfNeeded stops the service
	 * only when all three are false.
	 */
	private boolean mLookupMapDownloadStarted = false;
	private boolean mLookupMapCleanupStarted = false;
	private boolean mLookupHgtDownloadStarted = false;
	private GMapCacheDownloader mMapCacheDownloader = null;
	private GMapCacheCleaner mMapCacheCleaner = null;
	private double mTotalSizeArea;
	/**
	 * Estimated tile total for every queued download; zero means no progress is being tracked. In
	 * that case, callbacks leave the totals alone and prepareProgress rebuilds them.
	 */
	private long mTotalCountOfTiles = 0;
	/**
	 * Tiles done in the area being downloaded now. When that area finishes, the count moves into
	 * mCurrentCountOfTiles.
	 */
	private long mCurrentDownloadCountOfTiles = 0;
	private long mCurrentCountOfTiles = 0;
	private int mTotalAreas = 0;
	/**
	 * Zero-based index of the area being downloaded. The progress caption shows it as mCurrentArea
	 * + 1 of mTotalAreas.
	 */
	private int mCurrentArea = 0;
	private double mCurrentDownloadSizeArea;
	private double mCurrentSizeArea;
	private Notification mProgressNotification = null;
	/**
	 * Time in milliseconds of the last progress notification, used to refresh that notification at
	 * most once per second.
	 */
	private long mProgressNotificationLastDisplay = 0;
	private boolean mSilent = true;
	@Override
	public void onServiceCreated() {
		// With pending work, the service goes to the foreground with a placeholder notification,
		// cancels any old pause or completion notification, and registers with the controller
		// before any loop starts, so controller callbacks can reach it.
		if(shouldBeStartedInForeground()) {
			NotificationManagerCompat notifManager = NotificationManagerCompat.from(this);
			notifManager.cancel(NOTIF_DOWNLOAD_PAUSE_OR_COMPLETED);
			Notification notification = buildDummyNotification();
			GLog.d("ServiceManagement", "startForeground on "+this.getClass().getName()+" called!");
			startForeground(NOTIF_DOWNLOAD_PROGRESS, notification);
			MapDownloadServiceController.instance().addListener(this);
			// When paused, the download loop is resumed rather than started, which keeps any tile
			// totals already held. Because the state is still paused, resumeLookupMapDownload just
			// shows the paused notification.
			if(isPaused()) {
				wakeUpIfNeeded();
				resumeLookupMapDownload();
			}
			else {
				startLookupMapDownload();
			}
			// Cleanup and HGT loops start whatever the pause state is, because pausing only blocks
			// map downloads.
			startLookupMapCleanup();
			startLookupHgtDownload();
		}
		else {
			//Force MapDownloadService in foreground in order to stop it after 1 second
			Notification notification = buildDummyNotification();
			GLog.d("ServiceManagement", "startForeground on "+this.getClass().getName()+" called!");
			startForeground(NOTIF_DOWNLOAD_PROGRESS, notification);
			// The Handler is bound to the looper of the thread running onServiceCreated. After
			// 1000 ms it removes the notification and stops the service both directly and through
			// its ServiceRunner.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					stopForeground(true);
					GLog.d("ServiceManagement", "stopping the service "+getClass().getName()+" immediatly.");
					MapDownloadService.this.stopSelf();
					ServiceRunner.getRunner(MapDownloadService.class).stopService();
				}
			},1000);
		}
	}

	/**
	 * Returns true when an area download or deletion is queued and downloads are not paused, or
	 * when an HGT file is queued and the connection is good enough. A paused state also holds back
	 * queued deletions in the first test.
	 */
	public static boolean shouldBeStartedInForeground() {
		int downloadState = App.getPreferences().getInt("mapDownloadState", -1);
		boolean paused = downloadState == 1 || downloadState == 2 || downloadState == 3;
		if((DatabaseHelper.getMapDatabase().nextIndexToProcess() != null || DatabaseHelper.getMapDatabase().nextIndexToDelete() != null) && !paused) {
			GLog.d("ServiceManagement", "MapDownloadService shouldBeStartedInForeground: true");
			return true;
		}
		else if(DatabaseHelper.getMapDatabase().nextHgtFileToProcess() != null && AppConnectivity.instance().hasSufficientConnection()) {
			GLog.d("ServiceManagement", "MapDownloadService shouldBeStartedInForeground: true");
			return true;
		}
		GLog.d("ServiceManagement", "MapDownloadService shouldBeStartedInForeground: false");
		return false;
	}

	/**
	 * Builds a generic "please wait" notification so startForeground has something to show before
	 * any real progress is known.
	 */
	private Notification buildDummyNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(getString(R.string.msg_please_wait));
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setContentText(getString(R.string.msg_please_wait));
		Notification notification = Notifier.instance().buildNotification(builder, "007_MAP_DOWNLOAD_PROGRESS");
		return notification;
	}

	@Override
	public void onServiceDestroyed() {
		// Unregisters from the controller so callbacks stop reaching a destroyed service.
		MapDownloadServiceController.instance().removeListener(this);
	}
	
	/**
	 * Handles connectivity events delivered as data URIs with the "event" scheme. The host names
	 * the event kind, and a path containing "enabled" means the link came up.
	 */
	private void checkBroadcastIntent(Intent intent) {
		Uri uri = intent.getData();
		if(uri == null) return;
		if(uri.getScheme().equals("event") && uri.getHost().equals("wifiState")) {
			GLog.i("wifiState", "wifi state changed");
			if(uri.getPath().contains("enabled")) {
				GLog.i("wifiState", "wifi enabled");
				// A wifi-enabled event resumes state 2 without any wifi bypass, and resumes state
				// 3 with the stored temporary bypass. Other paused states stay paused.
				if(isPaused()) {
					int downloadState = App.getPreferences().getInt("mapDownloadState", -1);
					if(downloadState == 2) {
						MapDownloadServiceController.instance().resumeDownload(false);
					}
					else if(downloadState == 3) {
						MapDownloadServiceController.instance().resumeDownload(App.getPreferences().getBoolean("app.logic.temporaryIgnoreWifiRequired", false));
					}
				}
			}
			else {
				GLog.i("wifiState", "wifi disabled");
			}
		}
		else if(uri.getScheme().equals("event") && uri.getHost().equals("connectionState")) {
			GLog.i("connectionState", "connection state changed");
			if(uri.getPath().contains("enabled")) {
				GLog.i("connectionState", "connection enabled");
				// A connection-enabled event resumes only state 3, and only when the network is at
				// least the 3G condition. When not paused, the event instead restarts the HGT
				// loop, which needs connectivity.
				if(isPaused()) {
					int downloadState = App.getPreferences().getInt("mapDownloadState", -1);
					if(downloadState == 3 && FenvelinConnectivityManager.getInstance().getNetworkTypeCondition() >= FenvelinConnectivityManager.NETWORK_CONDITION_LEAST_3G) {
						MapDownloadServiceController.instance().resumeDownload(App.getPreferences().getBoolean("app.logic.temporaryIgnoreWifiRequired", false));
					}
				}
				else {
					startLookupHgtDownload();
				}
			}
			else {
				GLog.i("connectionState", "connection disabled");
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && intent.getData() != null && intent.getData().getScheme().equals("download") && intent.getData().getHost().equals("action")) {
			
			Bundle b = intent.getExtras();
			int action = b.getInt("action", -1);
			if(action == -1) return START_STICKY;
			
			if(action == REQUEST_DOWNLOAD_PAUSE) {
				MapDownloadServiceController.instance().pauseDownload();
				return START_STICKY;
			}
			else if(action == REQUEST_IGNORE_PAUSE_NOTIFICATION) {
				// Dismissing the paused notification sets this preference, so
				// pausedProgressNotification stays silent until a new download start clears it.
				App.getPreferences().putBoolean("app.logic.bypassMapDownloadNotification", true);
				return START_STICKY;
			}
		}
		// Any other intent with data is checked for connectivity events before the base class
		// handles it.
		if(intent != null) checkBroadcastIntent(intent);
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Each running loop calls this once when it starts and letSleepingIfNeeded once when it ends.
	 */
	private void wakeUpIfNeeded() {
		mAwakenCount++;
		if(mAwakenCount > 0) wakeUp();
	}
	
	/**
	 * Lowers the wake count and clamps it at zero, then stops the service once no map, deletion or
	 * HGT work is queued (queued downloads count as none while paused) and no loop flag is still
	 * set.
	 */
	private void letSleepingIfNeeded() {
		mAwakenCount--;
		if(mAwakenCount <= 0) {
			mAwakenCount = 0;
			letSleeping();
		}
		
		// The database is checked again here because a loop may end while another queue still
		// holds work.
		if(       (DatabaseHelper.getMapDatabase().nextIndexToProcess() == null || isPaused())
				&&DatabaseHelper.getMapDatabase().nextIndexToDelete() == null
				&&DatabaseHelper.getMapDatabase().nextHgtFileToProcess() == null
				&&!mLookupMapDownloadStarted
				&&!mLookupMapCleanupStarted
				&&!mLookupHgtDownloadStarted) {
			stopForeground(true);
			GLog.d("ServiceManagement", "stopping the service "+this.getClass().getName()+" immediatly after tasks completed.");
			stopSelf();
			ServiceRunner.getRunner(this.getClass()).stopService();
		}
	}
	
	public void addHgtDownloadTask(String filename) {
		addHgtDownloadTask(null, filename);
	}
	
	/**
	 * Adds an HGT file row tied to an area ID. A null area, from the one-argument overload, leaves
	 * the file tied to no area.
	 */
	public void addHgtDownloadTask(Integer relatedArea, String filename) {
		DatabaseHelper.getMapDatabase().addHgtFile(relatedArea, filename);
	}
	
	/**
	 * Queues every HGT file that covers the box. The helper takes latitudes and longitudes in the
	 * order ymin, xmin, ymax, xmax.
	 */
	public void addHgtDownloadTask(Integer relatedArea, BBOX bbox) {
		ArrayList<String> filenames = HgtReader.getHgtFileNames(bbox.ymin, bbox.xmin, bbox.ymax, bbox.xmax);
		for(String filename : filenames) {
			addHgtDownloadTask(relatedArea, filename);
		}
	}
	
	public void addHgtDownloadTask(Integer relatedArea, Location location) {
		addHgtDownloadTask(relatedArea, HgtReader.getHgtFileName(location.getLatitude(),location.getLongitude()));
	}
	
	public void deleteHgtDownloadTask(String filename) {

	}
	
	private void startLookupMapDownload() {
		startLookupMapDownload(false);
	}
	
	/**
	 * removeIgnore clears the dismissed-pause preference so a later pause shows its notification
	 * again. When paused, this only refreshes the notification. Otherwise it recomputes the
	 * totals, zeroes the current counters and starts the loop.
	 */
	private void startLookupMapDownload(boolean removeIgnore) {
		// A loop already running keeps its counters, so a second start cannot reset progress
		// mid-download.
		if(mLookupMapDownloadStarted) return;
		if(isPaused()) {
			resolveProgressStatus(false);
			return;
		}
		wakeUpIfNeeded();
		if(removeIgnore) {
			App.getPreferences().putBoolean("app.logic.bypassMapDownloadNotification", false);
		}
		prepareProgress();
		mCurrentDownloadCountOfTiles = 0;
		mCurrentCountOfTiles = 0;
		mCurrentArea = 0;
		mLookupMapDownloadStarted = true;
		lookupMapDownload();
	}
	
	/**
	 * Unlike a start, this keeps the existing totals and counters when totals are being tracked,
	 * so progress carries on across a pause. It recomputes only when mTotalCountOfTiles is 0. It
	 * does not call wakeUpIfNeeded, so callers do that first.
	 */
	private void resumeLookupMapDownload() {
		if(mLookupMapDownloadStarted) return;
		if(isPaused()) {
			resolveProgressStatus(false);
			return;
		}
		if(mTotalCountOfTiles == 0) {
			prepareProgress();
			mCurrentDownloadCountOfTiles = 0;
			mCurrentCountOfTiles = 0;
			mCurrentArea = 0;
			mCurrentSizeArea = 0;
			mCurrentDownloadSizeArea = 0;
			mTotalSizeArea = 0;
		}
		mLookupMapDownloadStarted = true;
		lookupMapDownload();
	}

	/**
	 * The temporary wifi bypass is cleared only when the loop ends while not paused, so a resume
	 * after a pause can still use it.
	 */
	public void stopLookupMapDownload() {
		if(!isPaused()) App.getPreferences().putBoolean("app.logic.temporaryIgnoreWifiRequired", false);
		mLookupMapDownloadStarted = false;
		letSleepingIfNeeded();
	}
	
	public void abortAll() {
	}
	
	/**
	 * Without a good enough connection, a running HGT loop is stopped and a new one is not
	 * started. The first call that gets past the flag check starts the worker thread.
	 */
	public void startLookupHgtDownload() {
		if(!AppConnectivity.instance().hasSufficientConnection()) {
			if(mLookupHgtDownloadStarted) stopLookupHgtDownload();
			return;
		}
		GLog.i("hgtdownload","startLookupHgtDownload");
		if(mLookupHgtDownloadStarted) return;
		mLookupHgtDownloadStarted = true;
		wakeUpIfNeeded();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Queued files are marked for retry before the loop begins. The whole loop then
				// runs on this thread, so HGT network and file I/O stay off the caller's thread.
				DatabaseHelper.getMapDatabase().updateHgtFilesToRetry();
				lookupHgtDownload();
			}
		}).start();
	}
	
	/**
	 * Takes the next HGT file while the connection is good enough. When there is none, or the
	 * connection dropped, the loop stops. performHgtDownload calls this again after each file, so
	 * files are handled one after another.
	 */
	private void lookupHgtDownload() {
		GLog.i("hgtdownload", "lookupHgtDownload");
		if(!mLookupHgtDownloadStarted) return;
		HgtFile hgtFile = null;
		GLog.i("hgtdownload", "obtaining next HGT file to process");
		if(AppConnectivity.instance().hasSufficientConnection()) {
			hgtFile = DatabaseHelper.getMapDatabase().nextHgtFileToProcess();
		}
		if(hgtFile == null) {
			GLog.i("hgtdownload", "no file found to process");
			stopLookupHgtDownload();
			return;
		}
		GLog.i("hgtdownload", "a file has been found to process");
		performHgtDownload(hgtFile);
	}
	
	/**
	 * A file already on disk is marked 101 with no download. Otherwise any stale zip is deleted,
	 * the zip is downloaded, the old file is replaced by the unzipped one, and the zip is removed.
	 * Success counts only if the file then exists. Each failure, including an exception, stores
	 * the file's status minus one.
	 */
	private void performHgtDownload(HgtFile hgtFile) {
		String filename = hgtFile.getFileName();
		GLog.i("hgtdownload","performing download for HGT file : "+hgtFile.getFileName()+"status = "+hgtFile.getStatus()+" retries_count = "+hgtFile.getRetriesCount());
		try {
			String fullPath = DtmUtils.getDtmDirectoryPath();
			File dir = new File(fullPath);
			dir.mkdirs();
			if(DtmUtils.hasDtmFile(fullPath+File.separator+filename)) {
				GLog.i("hgtdownload", "existing "+filename);
				DatabaseHelper.getMapDatabase().updateHgtFile(filename, 101);
			}
			else {
				File file = new File(fullPath+File.separator+filename);
				File zipFile = new File(fullPath+File.separator+filename+".zip");
				GLog.i("hgtdownload", "downloading "+filename);
				// Removing any leftover zip first means downloadFile writes a new file instead of
				// meeting a partial one.
				zipFile.delete();
				boolean result = HttpUtils.downloadFile(App.getPreferences().getString("app.debug.server", "https://storage.example/")+"dtm/SRTM1/"+filename+".zip", fullPath+File.separator+filename+".zip");
				GLog.i("hgtdownload", "download result = "+result);
				if(result) {
					GLog.i("hgtdownload", "unzipping "+filename+".zip");
					// The old file is deleted before unzipping so that the existence check after
					// extraction reflects this download.
					file.delete();
					Unzipper.unzip(zipFile, new File(fullPath));
				}
				zipFile.delete();
				if(result) {
					if(DtmUtils.hasDtmFile(fullPath+File.separator+filename)) {
						GLog.i("hgtdownload", "download succeeded for "+filename);
						DatabaseHelper.getMapDatabase().updateHgtFile(filename, 101);
						GLog.i("hgtdownload", "database updated");
						// Clears the DTM cache so readers load the new tile instead of cached
						// data, and only then tells listeners the file is ready.
						DtmUtils.clearCache();
						warnEvent(EVENT_HGT_DOWNLOADED, null);
						GLog.i("hgtdownload", "HgtReader cache cleared");
					}
					else {
						GLog.i("hgtdownload", "file corrupted or not existing: "+filename);
						DatabaseHelper.getMapDatabase().updateHgtFile(filename, hgtFile.getStatus()-1);
						GLog.i("hgtdownload", "database updated");
					}
				}
				else {
					GLog.i("hgtdownload", "download failed for file "+filename);
					DatabaseHelper.getMapDatabase().updateHgtFile(filename, hgtFile.getStatus()-1);
					GLog.i("hgtdownload", "database updated");
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			GLog.i("hgtdownload", "download failed (exception) for file "+filename);
			DatabaseHelper.getMapDatabase().updateHgtFile(filename, hgtFile.getStatus()-1);
			GLog.i("hgtdownload", "database updated");
		}
		lookupHgtDownload();
	}
	
	private void stopLookupHgtDownload() {
		GLog.i("hgtdownload","stopLookupHgtDownload");
		mLookupHgtDownloadStarted = false;
		letSleepingIfNeeded();
	}
	
	/**
	 * The download loop ends when downloads are paused or no index is left. An index whose action
	 * is not 1 gets its action reset to 0 and is skipped. An action-1 index starts an asynchronous
	 * download, and the loop resumes in onMapCacheDownloaderWorkEvent when that download ends.
	 */
	private void lookupMapDownload() {
		if(!mLookupMapDownloadStarted) return;
		if(isPaused()) {
			stopLookupMapDownload();
			return;
		}
		MapIndex index = DatabaseHelper.getMapDatabase().nextIndexToProcess();

		if(index == null) {
			stopLookupMapDownload();
		}
		else {
			if(index.getAction() == 1) {
				performDownload(index);
			}
			else {
				DatabaseHelper.getMapDatabase().updateIndexerAction(index.getUniqueID(), 0);
				lookupMapDownload();
			}
			
		}
	}
	
	/**
	 * The saved resume point (lastTile, failedTiles, successTiles, stored as strings) is used only
	 * while progress is between 0 and 100. It is read before updateIndex writes 0, so that write
	 * cannot hide it. A maxzoom of -1 is replaced by a zoom chosen from the box area.
	 */
	public synchronized void performDownload(MapIndex index) {
		//get parameters
		Maptypes mapComponent = JsonUtils.getObjectMapper().convertValue(index.getDataMap().get("map"), Maptypes.class);
		PersistentProvider provider = getPersistentProvider(new MapComponentConverter().convert(mapComponent));
		boolean overwrite = (Boolean)index.getDataMap().get("overwrite");
		int maxZoom = (Integer)index.getDataMap().get("maxzoom");
		
		//get previous state
		long seekTo = 0;
		int failedTiles = 0;
		int successTiles = 0;
		if(index.getResultMap().get("lastTile") != null && index.getProgress() > -1 && index.getProgress() < 101) {
			seekTo = Long.parseLong((String)index.getResultMap().get("lastTile"));
			failedTiles = Integer.parseInt((String)index.getResultMap().get("failedTiles"));
			successTiles = Integer.parseInt((String)index.getResultMap().get("successTiles"));
		}
		
		BBOX bbox = BBOX.parseBBOX(index.getBBOX());
		String name = index.getUniqueID();

		// The thread count comes from a string preference. A value that is not numeric makes
		// parseInt throw here, before any downloader is built.
		int threads = Integer.parseInt(App.getPreferences().getString("app.map.download.numOfThreads", "10"));
		boolean wifiRequired = App.getPreferences().getBoolean("app.map.download.wifiRequired", true);
		boolean temporaryIgnoreWifi = App.getPreferences().getBoolean("app.logic.temporaryIgnoreWifiRequired", false);
		if(maxZoom == -1) {
			maxZoom = FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(BBOX.parseBBOX(index.getBBOX()), -1);
		}
		// The previous downloader is purged before a new one replaces the field, because callbacks
		// always read mMapCacheDownloader.
		if(mMapCacheDownloader != null) mMapCacheDownloader.purge();
		DatabaseHelper.getMapDatabase().updateIndex(index.getUniqueID(), 0);

		mMapCacheDownloader = DriverManager.getDownloaderFactory(this)
				.getDownloader(name, provider, bbox)
				.setMaximumDownloadZoom(maxZoom)
				.setNumOfThreads(threads)
				.setIgnoreNotFound(true)
				.setOverwrite(overwrite)
				.setWifiRequired(wifiRequired&&!temporaryIgnoreWifi)
				.setNetworkTypeConditionerLimit(AppConnectivity.instance().getSufficientNetworkTypeCondition())
				.seekTo(seekTo, failedTiles, successTiles)
				.build();
		mMapCacheDownloader.setListener(this);
		mMapCacheDownloader.run();
	}
	
	/**
	 * Returns null for a null component, which then matches neither provider type in the estimate
	 * branches.
	 */
	private PersistentProvider getPersistentProvider(MapComponent mapComponent) {
		if(mapComponent == null) return null;
		return mapComponent.getPersistentProvider();
	}

	/**
	 * Starts the deletion loop unless it is already running. The loop then continues from
	 * onMapCacheCleanerWorkEvent after each cleaner finishes.
	 */
	private void startLookupMapCleanup() {
		if(mLookupMapCleanupStarted) return;
		wakeUpIfNeeded();
		mLookupMapCleanupStarted = true;
		lookupMapCleanup();
	}

	private void stopLookupMapCleanup() {
		mLookupMapCleanupStarted = false;
		letSleepingIfNeeded();
	}
	
	/**
	 * Actions 2 and 4 start a cleanup. Any other action on a queued deletion is reset to 0 and
	 * skipped.
	 */
	private void lookupMapCleanup() {
		if(!mLookupMapCleanupStarted) return;
		
		MapIndex index = DatabaseHelper.getMapDatabase().nextIndexToDelete();

		if(index == null) {
			stopLookupMapCleanup();
		}
		else {
			if(index.getAction() == 2 || index.getAction() == 4) {
				performCleanup(index);
			}
			else {
				DatabaseHelper.getMapDatabase().updateIndexerAction(index.getUniqueID(), 0);
				lookupMapCleanup();
			}
		}
	}

	/**
	 * Sets progress to 0 and releases the area's HGT files at once. The tile cache is removed
	 * asynchronously, and its result arrives in onMapCacheCleanerWorkEvent.
	 */
	public void performCleanup(MapIndex index) {
		GLog.i("mapCleanup","performing map cleanup for entry "+index.getId());
		DatabaseHelper.getMapDatabase().updateIndex(index.getUniqueID(), 0);
		performHgtCleanup(index.getId());
		String name = index.getUniqueID();
		if(mMapCacheCleaner != null) mMapCacheCleaner.purge();
		mMapCacheCleaner = DriverManager.getCleanerFactory(this).getCleaner(name).build();
		mMapCacheCleaner.setListener(this);
		mMapCacheCleaner.run();
	}
	
	/**
	 * Removes the area's links to HGT files first, so files no area uses become orphans. Those
	 * file names are read and deleted before the orphan rows are removed, since removing the rows
	 * first would leave nothing to list.
	 */
	public void performHgtCleanup(int relatedArea) {
		GLog.i("hgtdownload", "performing HGT cleanup for area "+relatedArea);
		MapDatabase db = DatabaseHelper.getMapDatabase();
		db.removeAreaHgt(relatedArea);
		ArrayList<String> list = db.getOrphanHgtFiles();
		String path = DtmUtils.getDtmDirectoryPath();
		for(String filepath : list) {
			GLog.i("hgtdownload", "deleting file "+filepath);
			if((new File(path+File.separator+filepath)).delete()) {
				GLog.i("hgtdownload", "file deleted");
			}
		}
		db.removeOrphanHgtFiles();
		DtmUtils.clearCache();
		GLog.i("hgtdownload", "HgtReader cache cleared");
		GLog.i("hgtdownload", "HGT cleanup finished for area "+relatedArea);
	}
	
	/**
	 * Stored states 1, 2 and 3 all mean paused. State 2 resumes when wifi returns, and state 3
	 * resumes when wifi or a 3G-or-better connection returns.
	 */
	public static boolean isPaused() {
		int downloadState = App.getPreferences().getInt("mapDownloadState", -1);
		boolean paused = downloadState == 1 || downloadState == 2 || downloadState == 3;
		return paused;
	}
	
	/**
	 * Sums an estimate over every action-1 index whose progress is between -1 and 100. Raster
	 * areas use a tile estimate at their zoom, and vector areas count a flat 100 plus their km².
	 * For example, raster estimates of 800 and 200 tiles plus one vector area give 1100 tiles over
	 * 3 areas.
	 */
	private void prepareProgress() {
		List<MapIndex> list = DatabaseHelper.getMapDatabase().getMapIndices();
		long total = 0;
		double totalSizeArea = 0.0;
		int totalAreas = 0;
		
		for(int i=0; i< list.size(); i++) {
			MapIndex index = list.get(i);
			if(index.getAction() != 1 || index.getProgress() < -1 || index.getProgress() > 100) continue;
			int maxZoom = (Integer)index.getDataMap().get("maxzoom");
			Maptypes mapComponent = JsonUtils.getObjectMapper().convertValue(index.getDataMap().get("map"), Maptypes.class);
			PersistentProvider provider = getPersistentProvider(new MapComponentConverter().convert(mapComponent));
			if(provider instanceof PersistentRasterProvider) {
				total += MapCacheUtils.estimateNumOfTiles((PersistentRasterProvider)provider, BBOX.parseBBOX(index.getBBOX()), 500000, FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(BBOX.parseBBOX(index.getBBOX()),maxZoom));
			}
			else if(provider instanceof PersistentVectorProvider) {
				total += 100; //FORFAIT
				totalSizeArea+=BBOX.parseBBOX(index.getBBOX()).getAreaKm2();
			}
			totalAreas++;
		}
		mTotalCountOfTiles = total;
		mTotalAreas = totalAreas;
		mTotalSizeArea = totalSizeArea;
		
	}

	/**
	 * At 100 percent this shows the completion notification. Otherwise a valid percentage
	 * refreshes the foreground notification only if more than 1000 ms have passed since the last
	 * refresh, which limits refreshes during fast progress events.
	 */
	private void createOrUpdateProgressNotification() {
		NotificationCompat.Builder builder;
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(this);

		int percentage = getTotalPercentageDownload();
		if(percentage == 100) {
			completeProgressNotification();
		}
		else if(percentage >= 0 && percentage < 100 && mProgressNotificationLastDisplay + 1000 < System.currentTimeMillis()) {
			builder = new NotificationCompat.Builder(this)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentTitle(getString(com.fenvelin.apps.belveria.R.string.notification_title_map_download_in_progress))
					.setContentText(getString(com.fenvelin.apps.belveria.R.string.notification_caption_count_of_area_downloads, mCurrentArea + 1, mTotalAreas))
					.setProgress(100, percentage, false)
					.setContentIntent(PendingIntents.getPendingIntentForScreen(
							this,
							REQUEST_DISPLAY_OFFLINE_AREAS,
							new AppUriBuilder().screen(OfflineAreasActivity.class).build()
					))
					.setOngoing(true)
					.addAction(com.fenvelin.apps.belveria.R.drawable.ic_pause_white_24dp, getString(com.fenvelin.apps.belveria.R.string.word_pause), PendingIntents.getPendingIntentForMapDownloadAction(this, REQUEST_DOWNLOAD_PAUSE))
			;

			mProgressNotification = Notifier.instance().buildNotification(builder, "007_MAP_DOWNLOAD_PROGRESS");

			if(mProgressNotification != null) {
				GLog.d("ServiceManagement", "startForeground on " + this.getClass().getName() + " called!");
				startForeground(NOTIF_DOWNLOAD_PROGRESS, mProgressNotification);
				mProgressNotificationLastDisplay = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Does nothing once totals were reset to 0, so completion is announced at most once per
	 * tracked batch.
	 */
	private void completeProgressNotification() {
		NotificationCompat.Builder builder;
		mProgressNotification = null;
		if(mTotalCountOfTiles == 0) return;
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(this);
		int areaCount = mTotalAreas;
		Uri soundUri = Uri.parse("android.resource://"+getPackageName()+"/2131820548");
		boolean longDownload = false;
		
		builder = new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(getString(com.fenvelin.apps.belveria.R.string.notification_title_map_downloaded))
				.setContentText(getString(com.fenvelin.apps.belveria.R.string.notification_caption_count_of_area_downloaded, areaCount))
				.setLocalOnly(true)
				.setContentIntent(PendingIntents.getPendingIntentForScreen(
						this,
						REQUEST_DISPLAY_OFFLINE_AREAS,
						new AppUriBuilder().screen(OfflineAreasActivity.class).build()
				))
				.extend(new NotificationCompat.WearableExtender().setBridgeTag("localonly"));
		
		// For example, 2500 tiles and 1600 km² count as long because the area is above 1500. The
		// result then goes to the completion channel, with sound and vibration where the user
		// allows them.
		longDownload = mTotalCountOfTiles > MINIMUM_TILES_FOR_TRIGGER_SOUND_END_DOWNLOAD || mTotalSizeArea > MINIMUM_AREA_FOR_TRIGGER_SOUND_END_DOWNLOAD;
		String channel = longDownload ? "006_MAP_DOWNLOAD_COMPLETED" : "007_MAP_DOWNLOAD_PROGRESS";

		boolean alert = longDownload;
		boolean silent = false;
		if(alert) {
			if(Notifier.isSoundActive("app.notifications.alerts.endOfMapDownload.enabled", true)) {
				builder.setSound(soundUri);
				silent = true;
			}
			if(Notifier.isVibrationActive("app.notifications.alerts.endOfMapDownload.enabled", true)) {
				builder.setVibrate(new long[] { 0, 1000 });
			}
		}
		
		Notification notification = Notifier.instance().buildNotification(builder, channel);
		
		if(notification == null) return;

		// When a sound was set, the default vibration flag is also added to the built
		// notification.
		if(silent) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}


		notifManager.notify(NOTIF_DOWNLOAD_PAUSE_OR_COMPLETED, notification);
	}

	/**
	 * This paused notification is ongoing, resumes through the offline areas screen, and reports
	 * its dismissal back to onStartCommand so it is not shown again.
	 */
	private void pausedProgressNotification() {
		if(App.getPreferences().getBoolean("app.logic.bypassMapDownloadNotification", false)) {
			return;
		}
		
		NotificationCompat.Builder builder;
		mProgressNotification = null;
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(this);
		builder = new NotificationCompat.Builder(this)
				.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_pause_white_24dp)
				.setContentTitle(getString(com.fenvelin.apps.belveria.R.string.word_download_paused))
				.setContentText(getString(com.fenvelin.apps.belveria.R.string.word_click_to_resume))
				.setProgress(100, 0, true)
				.setContentIntent(PendingIntents.getPendingIntentForScreen(
						this,
						REQUEST_DOWNLOAD_RESUME,
						new AppUriBuilder().screen(OfflineAreasActivity.class).action("resume").build()
				))
				.setDeleteIntent(PendingIntents.getPendingIntentForMapDownloadAction(this,REQUEST_IGNORE_PAUSE_NOTIFICATION))
				.setOngoing(true);
		
		Notification notification = Notifier.instance().buildNotification(builder, "007_MAP_DOWNLOAD_PROGRESS");
		if(notification == null) return;

		notifManager.notify(NOTIF_DOWNLOAD_PAUSE_OR_COMPLETED, notification);
	}

	/**
	 * Shown in the foreground with an indeterminate bar while a cleaner runs. It offers the same
	 * pause action as the download notification.
	 */
	private void areaInDeletionNotification() {
		NotificationCompat.Builder builder;
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(this);

		builder = new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(com.fenvelin.apps.belveria.R.string.notification_title_map_cleaning_in_progress))
				.setContentText(getString(com.fenvelin.apps.belveria.R.string.notification_caption_map_cleaning_in_progress))
				.setProgress(100, 0, true)
				.setContentIntent(PendingIntents.getPendingIntentForScreen(
						this,
						REQUEST_DISPLAY_OFFLINE_AREAS,
						new AppUriBuilder().screen(OfflineAreasActivity.class).build()
				))
				.addAction(com.fenvelin.apps.belveria.R.drawable.ic_pause_white_24dp,getString(com.fenvelin.apps.belveria.R.string.word_pause),PendingIntents.getPendingIntentForMapDownloadAction(this,REQUEST_DOWNLOAD_PAUSE));

		mProgressNotification = Notifier.instance().buildNotification(builder, "007_MAP_DOWNLOAD_PROGRESS");

		if(mProgressNotification != null) {
			GLog.d("ServiceManagement", "startForeground on " + this.getClass().getName() + " called!");
			startForeground(NOTIF_DOWNLOAD_PROGRESS, mProgressNotification);
		}
	}
	
	/**
	 * Adding the area ID to the base ID gives each area its own warning notification, so ID 7
	 * posts as 4007 and does not replace other areas' warnings.
	 */
	private void warningAreaDownloadNotification(String areaName) {
		MapIndex mapIndex = DatabaseHelper.getMapDatabase().getMapIndex(areaName);
                AreaDownload index = null;
                if(mapIndex != null) {
                    index = new AreaDownloadConverter().convert(mapIndex);
                }
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(this);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(com.fenvelin.apps.belveria.R.drawable.ic_notif_warning_24dp)
				.setContentTitle(index != null ? index.getName() : getString(com.fenvelin.apps.belveria.R.string.error))
				.setContentText(getString(com.fenvelin.apps.belveria.R.string.message_map_partially_downloaded))
				.setContentIntent(PendingIntents.getPendingIntentForScreen(
						this,
						REQUEST_DISPLAY_OFFLINE_AREAS,
						new AppUriBuilder().screen(OfflineAreasActivity.class).build()
				));

		Notification notification = Notifier.instance().buildNotification(builder, "008_ERRORS");
		if(notification == null) return;
		notifManager.notify(NOTIF_WARNING_AREA_STARTING + mapIndex.getId(), notification);
	}

	/**
	 * Cancels only the progress notification. The pause and completion notification uses its own
	 * ID and stays.
	 */
	private void deleteProgressNotification() {
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(this);
		notifManager.cancel(NOTIF_DOWNLOAD_PROGRESS);
	}
	
	/**
	 * Returns -1 when no totals are tracked, and 100 when no index is left to download. Otherwise
	 * it returns finished plus in-flight tiles over the estimate. For example, with 400 finished,
	 * 100 in flight and 1000 estimated, (400 + 100) / 1000 × 100 gives 50. The value can pass 100
	 * when the estimate is low.
	 */
	public int getTotalPercentageDownload() {
		if(mTotalCountOfTiles == 0) return -1;
		if(DatabaseHelper.getMapDatabase().nextIndexToProcess() == null) {
			GLog.d(this, "Nothing to do in MapDownloadDatabase index, so we assume we are at 100%");
			return 100;
		}
		return (int)(1.0f*(mCurrentCountOfTiles+mCurrentDownloadCountOfTiles)/1.0f/mTotalCountOfTiles*100.0f);
	}
	
	/**
	 * MUST FIRE EVERY PROGRESSBAR TASK UPDATE
	 */
	private void resolveProgressStatus(boolean force) {
		// At the end of a batch, or when forced, listeners are told to clear their progress bars
		// and every counter is zeroed, so the next start calls prepareProgress again.
		if(getTotalPercentageDownload() >= 100 || force) {
			completeProgressNotification();
			warnEvent(EVENT_CLEAN_PROGRESSBAR,null);
				mTotalCountOfTiles = 0;
				mCurrentCountOfTiles = 0;
				mCurrentDownloadCountOfTiles = 0;
				mCurrentArea = 0;
				mTotalAreas = 0;
				mTotalSizeArea = 0.0;
				mCurrentDownloadSizeArea = 0;
				mCurrentSizeArea = 0;

		}
		else {
			if(isPaused()) {
				pausedProgressNotification();
			}
			else {
				createOrUpdateProgressNotification();
			}
		}
	}
	
	@Override
	public synchronized void onMapCacheDownloaderWorkEvent(int eventCode, String exceptionMsg) {
		
		// progress
		if(eventCode == 62) {
			// The progress code saves a resume point using the same string keys performDownload
			// parses. The stored percentage is the info's percentage times 100, so 0.37 is stored
			// as 37.
			if(mMapCacheDownloader == null) return;
			MapDownloaderServiceEventData eventData = new MapDownloaderServiceEventData(mMapCacheDownloader.getDownloadName(),mMapCacheDownloader.getInfo());
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("successTiles", eventData.info.getTilesSuccess()+"");
			map.put("failedTiles", eventData.info.getTilesFailed()+"");
			map.put("lastTile", eventData.info.getCurrentTile()+"");
			DatabaseHelper.getMapDatabase().updateIndex(mMapCacheDownloader.getDownloadName(), (int)(100.0f*mMapCacheDownloader.getInfo().getPercentage()), map);
			warnEvent(EVENT_MAP_DOWNLOAD_PROGRESS, eventData);
			// The in-flight count is left as is when no tiles are pending, so a final progress
			// event cannot change it before the finish event moves it into mCurrentCountOfTiles.
			if(eventData.info.getPendingTiles() != 0) mCurrentDownloadCountOfTiles = eventData.info.getDoneTiles();
			resolveProgressStatus(false);
			return;
		} 
		// failed
		else if(eventCode == 61) {
			if(mMapCacheDownloader != null) {
				String jsonResult = formatMapCacheDownloaderInfo(mMapCacheDownloader.getInfo());
				// A failed area is stored with progress -2, while success below stores 101. In
				// both cases the area's done tiles join the finished count, so the overall
				// percentage keeps rising.
				DatabaseHelper.getMapDatabase().updateIndex(mMapCacheDownloader.getDownloadName(), -2, jsonResult);
				MapDownloaderServiceEventData eventData = new MapDownloaderServiceEventData(mMapCacheDownloader.getDownloadName(),mMapCacheDownloader.getInfo());
				warnEvent(EVENT_MAP_DOWNLOAD_FAILED, eventData);
				mCurrentCountOfTiles += eventData.info.getDoneTiles();
				mCurrentDownloadCountOfTiles = 0;
				if(mMapCacheDownloader != null) mMapCacheDownloader.purge();
				mMapCacheDownloader = null;
				resolveProgressStatus(false);
			}
		}
		// success
		else if(eventCode == 60) {
			if(mMapCacheDownloader != null) {
				String jsonResult = formatMapCacheDownloaderInfo(mMapCacheDownloader.getInfo());
				DatabaseHelper.getMapDatabase().updateIndex(mMapCacheDownloader.getDownloadName(), 101, jsonResult);
				MapDownloaderServiceEventData eventData = new MapDownloaderServiceEventData(mMapCacheDownloader.getDownloadName(),mMapCacheDownloader.getInfo());
				warnEvent(EVENT_MAP_DOWNLOAD_SUCCESS, eventData);
				mCurrentCountOfTiles += eventData.info.getDoneTiles();
				mCurrentDownloadCountOfTiles = 0;
				// Advances the area shown in the caption, but never past the tracked number of
				// areas.
				if(mTotalAreas > mCurrentArea) { mCurrentArea++; }
				// An area that finished with failed tiles gets its own warning notification,
				// though it is still marked as done.
				if(eventData.info.getTilesFailed() > 0.02F) {
					warningAreaDownloadNotification(mMapCacheDownloader.getDownloadName());
				}
				if(mMapCacheDownloader != null) mMapCacheDownloader.purge();
				mMapCacheDownloader = null;
				resolveProgressStatus(false);
			}
		}
		// interrupted
		else if(eventCode == 64) {
			if(mMapCacheDownloader != null) {
				MapDownloaderServiceEventData eventData = new MapDownloaderServiceEventData(mMapCacheDownloader.getDownloadName(),mMapCacheDownloader.getInfo());
				warnEvent(EVENT_MAP_DOWNLOAD_INTERRUPTED, eventData);
				// An interrupt whose message contains "stopped" drops the in-flight count. Any
				// other interrupt saves a resume point and keeps that count, and missing internet
				// or missing wifi also pauses downloads through the controller.
				if(exceptionMsg.contains("stopped") ) {
					mCurrentDownloadCountOfTiles = 0;
				}
				else {
					if(exceptionMsg.contains("InternetRequiredException")) {
						MapDownloadServiceController.instance().pauseDownloadByInternetShutdown();
					}
					else if(exceptionMsg.contains("WifiRequiredException")) {
						MapDownloadServiceController.instance().pauseDownloadByWifi();
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("successTiles", eventData.info.getTilesSuccess()+"");
					map.put("failedTiles", eventData.info.getTilesFailed()+"");
					map.put("lastTile", eventData.info.getCurrentTile()+"");
					DatabaseHelper.getMapDatabase().updateIndex(mMapCacheDownloader.getDownloadName(), (int)(100.0f*mMapCacheDownloader.getInfo().getPercentage()), map);
					mCurrentDownloadCountOfTiles = eventData.info.getDoneTiles();
				}
				if(mMapCacheDownloader != null) mMapCacheDownloader.purge();
				mMapCacheDownloader = null;
				resolveProgressStatus(false);
			}
		}
		// Every path ends by re-entering the loop, which starts the next index or stops when
		// paused or empty.
		lookupMapDownload();
	}

	@Override
	public void onMapCacheCleanerWorkEvent(int eventCode, String exceptionMsg) {
		// failed
		if(eventCode == 61) {
			// A failed or interrupted cleanup marks the index -2. A successful action-4 cleanup
			// deletes the index, and any other successful cleanup marks it 101.
			DatabaseHelper.getMapDatabase().updateIndex(mMapCacheCleaner.getDeletionName(),-2);
			warnEvent(EVENT_MAP_CLEAN_FAILED, null);

			if(mTotalCountOfTiles != 0) {
				createOrUpdateProgressNotification();
			}
			else {
				deleteProgressNotification();
			}
		}
		// success
		else if(eventCode == 60) {
			MapIndex removed = DatabaseHelper.getMapDatabase().getIndexForName(mMapCacheCleaner.getDeletionName());
			if(removed != null) {
				if(removed.getAction() == 4) {
					DatabaseHelper.getMapDatabase().removeIndex(mMapCacheCleaner.getDeletionName());
				}
				else {
					DatabaseHelper.getMapDatabase().updateIndex(mMapCacheCleaner.getDeletionName(),101);
				}
			}
			warnEvent(EVENT_MAP_CLEAN_SUCCESS, null);

			// After a cleanup, the download progress notification comes back when downloads are
			// tracked. Otherwise the cleanup's foreground notification is cancelled.
			if(mTotalCountOfTiles != 0) {
				createOrUpdateProgressNotification();
			}
			else {
				deleteProgressNotification();
			}
		}
		// interrupted
		else if(eventCode == 64) {
			DatabaseHelper.getMapDatabase().updateIndex(mMapCacheCleaner.getDeletionName(),-2);
			warnEvent(EVENT_MAP_CLEAN_INTERRUPTED, null);
		}
		// starting
		else if(eventCode == 63) {
			// The start event only shows the deletion notification. It returns early, so the loop
			// does not advance until the cleaner finishes.
			areaInDeletionNotification();
			return;
		}
		lookupMapCleanup();
	}
	
	/**
	 * Saves only the success and failure counts as JSON, with no lastTile. It returns an empty
	 * string if serialisation fails.
	 */
	private String formatMapCacheDownloaderInfo(GMapCacheDownloaderInfo info) {
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("successTiles", info.getTilesSuccess()+"");
		map.put("failedTiles", info.getTilesFailed()+"");
		try {
			return JsonUtils.getObjectMapper().writeValueAsString(map);
		}
		catch(Exception e) {
			GLog.w("MapDownloaderService","Failed to convert to JSON", e);
			return "";
		}
	}
	

	@Override
	public void onMapDownloadTaskAdded(String areaName, String hashCode,
			BBOX bbox, MapIdentifiableOfPersistentProvider map, int relatedAreaId, long countOfTiles, double areaSquareKm) {
		// New areas are added to the totals only while totals are tracked. With no totals,
		// startLookupMapDownload recomputes them, provided its loop is not already running.
		if(mTotalCountOfTiles > 0) {
			mTotalCountOfTiles += countOfTiles;
			mTotalSizeArea += areaSquareKm;
			mTotalAreas++;
		}
		if(mMapCacheDownloader != null) {
			// Interrupting with a message without "stopped" saves the current area's resume point.
			// The handler then goes back to the loop, which takes the next index from the
			// database.
			mMapCacheDownloader.interrupt(new Exception(INTERRUPT_EXCEPTION_AREA_ADDED));
		}
		startLookupMapDownload(true);
		startLookupHgtDownload();
	}

	@Override
	public boolean onPrepareMapDownloadTaskRedownload(String areaUniqueName) {
		// A running cleanup for the area is stopped before it is downloaded again. This returns
		// true only when the area is already the active download, and then no totals change.
		if(mMapCacheCleaner != null && mMapCacheCleaner.getDeletionName().equals(areaUniqueName)) {
			mMapCacheCleaner.stop();
		}
		if(mMapCacheDownloader != null && mMapCacheDownloader.getDownloadName().equals(areaUniqueName)) {
			return true;
		}
		MapIndex index = DatabaseHelper.getMapDatabase().getIndexForName(areaUniqueName);
		//Update count of tiles if previous is finished
		if(index.getAction() != 1 || index.getProgress() == 101 || (index.getProgress() == -2 && mTotalCountOfTiles > 0L)) {
			int maxZoom = (Integer)index.getDataMap().get("maxzoom");
			Maptypes mapComponent = JsonUtils.getObjectMapper().convertValue(index.getDataMap().get("map"), Maptypes.class);
			PersistentProvider provider = getPersistentProvider(new MapComponentConverter().convert(mapComponent));
			if(provider instanceof PersistentRasterProvider) {
				mTotalCountOfTiles += MapCacheUtils.estimateNumOfTiles((PersistentRasterProvider)provider, BBOX.parseBBOX(index.getBBOX()), 500000, FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(BBOX.parseBBOX(index.getBBOX()),maxZoom));
			}
			else if(provider instanceof PersistentVectorProvider) {
				mTotalCountOfTiles += 100; //FORFAIT
				mTotalSizeArea+=BBOX.parseBBOX(index.getBBOX()).getAreaKm2();
			}
			mTotalAreas++;
		}
		return false;
	}

	@Override
	public void onMapDownloadTaskRedownload(String areaUniqueName) {
		MapIndex index = DatabaseHelper.getMapDatabase().getIndexForName(areaUniqueName);
		startLookupMapDownload(true);
		// Queues HGT files for the area's box under its ID, then interrupts the current download
		// so the loop can pick up the queue again.
		addHgtDownloadTask(index.getId(), BBOX.parseBBOX(index.getBBOX()));
		if(mMapCacheDownloader != null) {
			mMapCacheDownloader.interrupt(new Exception(INTERRUPT_EXCEPTION_AREA_ADDED));
		}
		startLookupHgtDownload();
	}

	@Override
	public boolean onPrepareMapDownloadTaskUpdated(String areaName) {
		if(mMapCacheCleaner != null && mMapCacheCleaner.getDeletionName().equals(areaName)) {
			mMapCacheCleaner.stop();
		}
		// Returns true only when the area is the active download. A finished or failed area is
		// added back into the totals because it will be downloaded again.
		if(mMapCacheDownloader != null && mMapCacheDownloader.getDownloadName().equals(areaName)) {
			return true;
		}
		else {
			MapIndex index = DatabaseHelper.getMapDatabase().getIndexForName(areaName);
			if(index.getProgress() == 101 || index.getProgress() == -2) {
				int maxZoom = (Integer)index.getDataMap().get("maxzoom");
				Maptypes mapComponent = JsonUtils.getObjectMapper().convertValue(index.getDataMap().get("map"), Maptypes.class);
				PersistentProvider provider = getPersistentProvider(new MapComponentConverter().convert(mapComponent));
				if(provider instanceof PersistentRasterProvider) {
					mTotalCountOfTiles += MapCacheUtils.estimateNumOfTiles((PersistentRasterProvider)provider, BBOX.parseBBOX(index.getBBOX()), 500000, FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(BBOX.parseBBOX(index.getBBOX()),maxZoom));
				}
				else if(provider instanceof PersistentVectorProvider) {
					mTotalCountOfTiles += 100; //FORFAIT
					mTotalSizeArea+=BBOX.parseBBOX(index.getBBOX()).getAreaKm2();
				}
				mTotalAreas++;
			}
		}
		return false;
	}

	@Override
	public void onMapDownloadTaskUpdated(String areaName) {
		if(mMapCacheDownloader != null) {
			mMapCacheDownloader.interrupt(new Exception(INTERRUPT_EXCEPTION_AREA_ADDED));
		}
		startLookupMapDownload(true);
	}

	@Override
	public boolean onPrepareMapDownloadTaskDeleted(String areaName) {
		// Stops the area's active download and takes the area's estimate back out of the totals.
		// This happens only when the area still counts, meaning action 1 with progress 0 to 100
		// while totals are tracked.
		if(mMapCacheDownloader != null && mMapCacheDownloader.getDownloadName().equals(areaName)) {
			mMapCacheDownloader.stop();
		}
		MapIndex index = DatabaseHelper.getMapDatabase().getIndexForName(areaName);
		if(index.getAction() == 1 && (index.getProgress() >= 0 && index.getProgress() < 101) && mTotalCountOfTiles > 0) {
			int maxZoom = (Integer)index.getDataMap().get("maxzoom");
			Maptypes mapComponent = JsonUtils.getObjectMapper().convertValue(index.getDataMap().get("map"), Maptypes.class);
			PersistentProvider provider = getPersistentProvider(new MapComponentConverter().convert(mapComponent));
			if(provider instanceof PersistentRasterProvider) {
				mTotalCountOfTiles -= MapCacheUtils.estimateNumOfTiles((PersistentRasterProvider)provider, BBOX.parseBBOX(index.getBBOX()), 500000, FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(BBOX.parseBBOX(index.getBBOX()),maxZoom));
			}
			else if(provider instanceof PersistentVectorProvider) {
				mTotalCountOfTiles -= 100; //FORFAIT
				mTotalSizeArea-=BBOX.parseBBOX(index.getBBOX()).getAreaKm2();
			}
			mTotalAreas--;
			if(mMapCacheDownloader != null && mMapCacheDownloader.getDownloadName().equals(areaName)) {
				mCurrentDownloadCountOfTiles = 0;
			}
		}
		return false;
	}
	
	@Override
	public void onMapDownloadTaskDeleted(String areaName) {
		if(mMapCacheDownloader != null && mMapCacheDownloader.getDownloadName().equals(areaName)) {
			// The handler always ends with lookupMapDownload, so the download queue continues
			// after the deletion. The deletion loop then starts.
			onMapCacheDownloaderWorkEvent(EVENT_MAP_DOWNLOAD_INTERRUPTED, "cleaned");
		}
		startLookupMapCleanup();
	}
	
	@Override
	public void onMapDownloadTaskCleaned(String areaName) {
		MapIndex index = DatabaseHelper.getMapDatabase().getIndexForName(areaName);
		if(index == null) return;
		// Takes the area back out of the totals on the same terms as a deletion. Here any provider
		// that is not raster is treated as vector.
		if(index.getAction() == 1 && (index.getProgress() >= 0 && index.getProgress() < 101) && mTotalCountOfTiles > 0) {
			int maxZoom = (Integer)index.getDataMap().get("maxzoom");
			Maptypes mapComponent = JsonUtils.getObjectMapper().convertValue(index.getDataMap().get("map"), Maptypes.class);
			PersistentProvider provider = getPersistentProvider(new MapComponentConverter().convert(mapComponent));
			if(provider instanceof PersistentRasterProvider) {
				mTotalCountOfTiles -= MapCacheUtils.estimateNumOfTiles((PersistentRasterProvider)provider, BBOX.parseBBOX(index.getBBOX()), 500000, FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(BBOX.parseBBOX(index.getBBOX()),maxZoom));
			}
			else {
				mTotalCountOfTiles -= 100; //FORFAIT
				mTotalSizeArea-=BBOX.parseBBOX(index.getBBOX()).getAreaKm2();
			}
			mTotalAreas--;
			if(mMapCacheDownloader != null && mMapCacheDownloader.getDownloadName().equals(areaName)) {
				mCurrentDownloadCountOfTiles = 0;
			}
		}
		if(mMapCacheDownloader != null && mMapCacheDownloader.getDownloadName().equals(areaName)) {
			mMapCacheDownloader.interrupt(new Exception(INTERRUPT_EXCEPTION_CLEANED));
		}
		
		// When the totals fall to zero, the progress notification is removed, the pause state is
		// reset to -1, and listeners get a success event with no data so their views clear.
		if(mTotalCountOfTiles != 0) {
			createOrUpdateProgressNotification();
		}
		else {
			deleteProgressNotification();
			App.getPreferences().putInt("mapDownloadState", -1);
			warnEvent(EVENT_MAP_DOWNLOAD_SUCCESS, null);
		}
		startLookupMapCleanup();
	}
	


	@Override
	public void onStartDownload(boolean bypassWifiRequired) {
		// The flag goes to startLookupMapDownload as its removeIgnore argument, so true also
		// clears the dismissed-pause preference.
		startLookupMapDownload(bypassWifiRequired);
	}

	@Override
	public void onStopDownload() {

	}

	@Override
	public void onPauseDownload(String reason) {
		// The reason becomes the interrupt message. Unless it contains "stopped", the handler
		// saves a resume point before the loop sees the paused state and stops.
		if(mMapCacheDownloader != null) {
			mMapCacheDownloader.interrupt(new Exception(reason));
		}
	}

	@Override
	public void onResumeDownload(boolean bypassWifiRequired) {
		// Registers a wake-up before resuming, because resumeLookupMapDownload does not do this
		// itself. It keeps the tracked totals so progress carries on across the pause.
		wakeUpIfNeeded();
		resumeLookupMapDownload();
	}
}
