/*
 * Singleton front end for the download/upload service. It records trails and places in the
 * database index with a numeric state, tells registered listeners about each change, and relays
 * events coming from DataDownloadService back to those listeners. The public add, replace and
 * retry methods write the index first and only then call listener callbacks. Many of them also
 * publish a progress event through warnListenersOfDownloadProgress, which wraps the type, id and
 * state in a Bundle under event code 200. The same Bundle shape arrives from the service in
 * onEvent and is rebuilt before being forwarded, while start and stop drive the service through
 * its ServiceRunner.
 */
package com.belveria.service;

import android.net.Uri;
import android.os.Bundle;

import com.fenvelin.libs.maps.NotYetSupportedException;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.belveria.entities.Pois;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Trail;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.db.editors.DownloadStoreEditor;
import com.belveria.data.db.editors.PlaceStoreEditor;
import com.belveria.data.db.editors.TrailStoreEditor;
import com.belveria.data.entities.DownloadObject;
import com.belveria.data.entities.MapDownloadBehavior;
import com.belveria.data.entities.ObjectDownloadBehavior;
import com.belveria.data.entities.TrailDownloadBehavior;
import com.belveria.reporting.BaseAnalyticsReporter;

import java.util.ArrayList;
import java.util.HashMap;

public class DataDownloadServiceController implements ServiceEventListener {

	/**
	 * Created lazily by instance(); nothing in this class resets it, so once set it stays for the
	 * life of the process.
	 */
	private static DataDownloadServiceController __INSTANCE = null;
	
	/**
	 * A listener to check the global download/upload state
	 * @see get{@link #instance()}#{@link #addListener(DataDownloadManagerListener)}
	 */
	public interface DataDownloadManagerListener {
		void onStartDownload();
		void onStopDownload();
		// firstly, we should have added the trail to database. 
		// then we can call these methods
		void onTrailAddedToDownloads(Trail trail);
		void onTrailReplacedToDownloads(Trail trail);
		void onPlaceAddedToDownloads(Place place);
		void onTrailAddedToUploads(Trail trail);
		void onPlaceAddedToUploads(Place place);
		// firstly, we should remove the trail and the place from database.
		// then put the following methods
		void onTrailRemovedToDownloads(Trail trail);
		void onPlaceRemovedToDownloads(Place place);
		void onTrailRetryToUploads(Trail trail);
		void onPlaceRetryToUploads(Place place);
		void onTrailRetryToDownloads(Trail trail);
		void onPlaceRetryToDownloads(Place place);
		/**
		 * Receives every code sent from this class: 200 with a progress Bundle, 102, 104 or -103
		 * from trail removal, 103, -104 or -105 from place removal, and any other code forwarded
		 * unchanged from the service.
		 */
		void onDataManagerEvent(int eventCode, Object data);
	}
	
	/**
	 * Callbacks are invoked synchronously, on whichever thread called the add, retry or remove
	 * method or delivered the service event.
	 */
	private final WeakList<DataDownloadManagerListener> mListeners = new WeakList<DataDownloadManagerListener>();

	/**
	 * Private so that only instance() builds it; registering with the DataDownloadService runner
	 * here is what makes onEvent receive service events.
	 */
	private DataDownloadServiceController() {
		ServiceRunner.getRunner(DataDownloadService.class).addServiceListener(this);
	}

	/**
	 * Synchronized so that two threads calling it for the first time cannot create two controllers
	 * that would each register with the runner.
	 */
	static public synchronized DataDownloadServiceController instance() {
		if (__INSTANCE == null)
			__INSTANCE = new DataDownloadServiceController();
		return __INSTANCE;
	}

	public void addListener(DataDownloadManagerListener listener) {
		this.mListeners.add(listener);
	}

	public void removeListener(DataDownloadManagerListener listener) {
		this.mListeners.remove(listener);
	}

	/**
	 * Defaults to mode 1, which also sends a -4 progress event.
	 */
	public void addTrailToUploads(Trail trail) {
		addTrailToUploads(trail, 1);
	}

	/**
	 * @param mode 1 = upload right away and warn listeners, 0 and other values use other upload states
	 */
	public void addTrailToUploads(Trail trail, int mode) {
		// Does nothing unless the trail is already stored locally and its index state, read with
		// both flags false, is -3; the code treats any other state as already indexed. Mode 1
		// writes state -4, mode 0 writes -13 and every other mode writes -14, all with an empty
		// author and a final 0 argument.
		DataDatabase db = DatabaseHelper.getDataDatabase();

		if (db.getTrail(trail.getID()) == null) {
			// we need it in local database !
			return;
		}

		if (db.getObjectState(DataDownloadServiceController.TYPE_TRAIL, (int)trail.getID(), false, false) != -3) {
			// already in indexer ...
			return;
		}
		
		if (mode == 1) {
			db.addIndex(trail.getID(), DataDownloadServiceController.TYPE_TRAIL, -4, "", null, null, null, null, null, 0);
		} else {
			if (mode == 0)
				db.addIndex(trail.getID(), DataDownloadServiceController.TYPE_TRAIL, -13, "", null, null, null, null, null, 0);
			else
				db.addIndex(trail.getID(), DataDownloadServiceController.TYPE_TRAIL, -14, "", null, null, null, null, null, 0);
		}

		GLog.v("DataDownloadService", "New trail to upload inserted in indexer.");

		// Listeners hear of the addition in every mode, but only mode 1 also sends a -4 progress
		// event.
		for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
			listener.onTrailAddedToUploads(trail);

		if (mode == 1) {
			// warn listeners
			warnListenersOfDownloadProgress(DataDownloadServiceController.TYPE_TRAIL, trail.getID(), -4);
		}
	}

	/**
	 * Uses no trail behavior and the default map behavior.
	 */
	public void addTrailToDownloads(Trail trail) {
		addTrailToDownloads(trail, null, MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_DEFAULT);
	}

	/**
	 * Unlike the upload path, this uses the two-argument getObjectState and does not check that
	 * the trail is stored locally. If the trail is already indexed, listeners only get
	 * onStartDownload, and no row and no analytics event are written. Otherwise the row gets state
	 * -1, the author id as text (null without an author) and both behaviors; listeners are then
	 * told, a -1 progress event goes out and a download event is tracked.
	 */
	public void addTrailToDownloads(Trail trail, TrailDownloadBehavior trailDownloadBehavior, MapDownloadBehavior mapDownloadBehavior) {
		DataDatabase db = DatabaseHelper.getDataDatabase();

		if (db.getObjectState(DataDownloadServiceController.TYPE_TRAIL, (int)trail.getID()) != -3) {
			// already in indexer for download or ready OR upload !
			for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
				listener.onStartDownload();
			return;
		}
		
		if (trail.getAuthor() != null)
			db.addIndex(trail.getID(), DataDownloadServiceController.TYPE_TRAIL, -1, "" + trail.getAuthor().getID(), null, null, null, trailDownloadBehavior, mapDownloadBehavior, null);
		else
			db.addIndex(trail.getID(), DataDownloadServiceController.TYPE_TRAIL, -1, null, null, null, null, trailDownloadBehavior, mapDownloadBehavior, null);

		GLog.v("DataDownloadService", "New trail to download inserted in indexer.");

		for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
			listener.onTrailAddedToDownloads(trail);

		// launch download (warn listeners)
		warnListenersOfDownloadProgress(DataDownloadServiceController.TYPE_TRAIL, trail.getID(), -1);
		
		HashMap<String, Object> params = BaseAnalyticsReporter.getObjectAnalyticsData(trail);
		AnalyticsReporter.instance().trackEvent("event_download_trail", params);
	}
	
	/**
	 * Only a trail whose index state is exactly 101 is touched. Its row is switched to -15 with
	 * the new behaviors, listeners get onTrailAddedToDownloads and a -15 progress event, and the
	 * same analytics event as a fresh download is tracked.
	 */
	public void replaceTrailToDownloads(Trail trail, TrailDownloadBehavior trailDownloadBehavior, MapDownloadBehavior mapDownloadBehavior) {
		DataDatabase db = DatabaseHelper.getDataDatabase();

		if (db.getObjectState(DataDownloadServiceController.TYPE_TRAIL, (int)trail.getID()) != 101) {
			// only an object in state 101 can be replaced
			return;
		}
		
		db.updateIndex(trail.getID(), DataDownloadServiceController.TYPE_TRAIL, -15, trailDownloadBehavior, mapDownloadBehavior);

		GLog.v("DataDownloadService", "New trail to replace changed in indexer.");

		for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
			listener.onTrailAddedToDownloads(trail);

		// launch download (warn listeners)
		warnListenersOfDownloadProgress(DataDownloadServiceController.TYPE_TRAIL, trail.getID(), -15);
		
		HashMap<String, Object> params = BaseAnalyticsReporter.getObjectAnalyticsData(trail);
		AnalyticsReporter.instance().trackEvent("event_download_trail", params);
	}

	/**
	 * doCallback defaults to true.
	 */
	public void addPlaceToUploads(Place place) {
		addPlaceToUploads(place, true);
	}
	
	/**
	 * Same preconditions as the trail upload: the place must be stored locally and its state must
	 * be -3. With doCallback true the row gets state -4 and a -4 progress event follows. With
	 * false it gets -13 and no progress event, though onPlaceAddedToUploads fires in both cases.
	 */
	public void addPlaceToUploads(Place place, boolean doCallback) {
		DataDatabase db = DatabaseHelper.getDataDatabase();

		if (db.getPoi(place.getID()) == null) {
			// we need it in local database !
			return;
		}
		
		if (db.getObjectState(DataDownloadServiceController.TYPE_PLACE, (int)place.getID(), false, false) != -3) {
			// already in indexer ...
			return;
		}

		if (doCallback) {
			db.addIndex(place.getID(), DataDownloadServiceController.TYPE_PLACE, -4, "", null, null, null, null, null, 0);

			GLog.v("DataDownloadService", "New place to upload inserted in indexer.");
			
			for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
				listener.onPlaceAddedToUploads(place);
			
			// warn listeners
			warnListenersOfDownloadProgress(DataDownloadServiceController.TYPE_PLACE, place.getID(), -4);
		} else {
			db.addIndex(place.getID(), DataDownloadServiceController.TYPE_PLACE, -13, "", null, null, null, null, null, 0);

			GLog.v("DataDownloadService", "New place to upload inserted in indexer.");
			
			for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
				listener.onPlaceAddedToUploads(place);
		}
	}

	/**
	 * Place downloads take no behaviors and use the short addIndex form. An already indexed place
	 * only triggers onStartDownload. Otherwise the row gets state -1 with the author id as text or
	 * null, then listeners get the addition and a -1 progress event. No analytics event is tracked
	 * for places.
	 */
	public void addPlaceToDownloads(Place place) {
		DataDatabase db = DatabaseHelper.getDataDatabase();

		if (db.getObjectState(DataDownloadServiceController.TYPE_PLACE, (int)place.getID()) != -3) {
			// already in indexer for download or ready OR upload !
			for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
				listener.onStartDownload();
			return;
		}
		
		if (place.getAuthor() != null)
			db.addIndex(place.getID(), DataDownloadServiceController.TYPE_PLACE, -1, "" + place.getAuthor().getID());
		else
			db.addIndex(place.getID(), DataDownloadServiceController.TYPE_PLACE, -1, null);
		
		GLog.v("DataDownloadService", "New place to download inserted in indexer.");
		
		for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
			listener.onPlaceAddedToDownloads(place);

		// launch download (warn listeners)
		warnListenersOfDownloadProgress(DataDownloadServiceController.TYPE_PLACE, place.getID(), -1);
	}
	
	/**
	 * Dispatches by runtime type. For a Trail the behavior must be a TrailDownloadBehavior or
	 * null, or the cast throws ClassCastException. For a Place both behaviors are ignored, and any
	 * other catalog object is skipped without effect.
	 */
	public void addObjectToDownloads(STCatalogObject object, ObjectDownloadBehavior downloadBehavior, MapDownloadBehavior mapDownloadBehavior) {
		if (object instanceof Trail) {
			this.addTrailToDownloads((Trail)object, (TrailDownloadBehavior) downloadBehavior, mapDownloadBehavior);
		} else if (object instanceof Place) {
			this.addPlaceToDownloads((Place) object);
		}
	}

	/**
	 * deleteOrphans is passed through unchanged (null, TRUE or FALSE). onTrailRemovedToDownloads
	 * fires after clearTrail whatever it did, even when it returned early; the actual outcome
	 * reaches listeners through onDataManagerEvent.
	 */
	public void removeTrailToDownloads(Trail trail, Boolean deleteOrphans) {
		clearTrail(trail, deleteOrphans);
		for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
			listener.onTrailRemovedToDownloads(trail);
	}

	/**
	 * As with trails, onPlaceRemovedToDownloads fires whether clearPlace removed the place, hit a
	 * conflict or found nothing to remove.
	 */
	public void removePlaceToDownloads(Place place) {
		clearPlace(place);
		for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
			listener.onPlaceRemovedToDownloads(place);
	}

	/**
	 * addOrUpdateIndex lets this work whether or not the trail still has an index row; the row is
	 * set to -4 with an empty author. The progress event goes out before onTrailRetryToUploads.
	 */
	public void retryTrailToUploads(Trail trail) {
		DataDatabase db = DatabaseHelper.getDataDatabase();
		db.addOrUpdateIndex(trail.getID(), DataDownloadServiceController.TYPE_TRAIL, -4, "");
		warnListenersOfDownloadProgress(DataDownloadServiceController.TYPE_TRAIL, trail.getID(), -4);
		
		for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
			listener.onTrailRetryToUploads(trail);
	}

	/**
	 * Puts the trail row back to -1, then resets to 0 only those download objects of the trail
	 * whose status is -1, skipping null entries and every other status. Listeners get the progress
	 * event first and onTrailRetryToDownloads last.
	 */
	public void retryTrailToDownloads(Trail trail) {
		DataDatabase db = DatabaseHelper.getDataDatabase();
		db.updateIndex(trail.getID(), DataDownloadServiceController.TYPE_TRAIL, -1);
		warnListenersOfDownloadProgress(DataDownloadServiceController.TYPE_TRAIL, trail.getID(), -1);
		// also restart all (fails) objects of the trail
		TrailStoreEditor editor = new TrailStoreEditor(DatabaseHelper.getDataDatabase());
		DownloadStoreEditor downloadStoreEditor = new DownloadStoreEditor(DatabaseHelper.getDataDatabase());
		for (DownloadObject object : editor.getDownloadObjects(trail.getID())) {
			if (object != null && object.getStatus() == -1) {
				downloadStoreEditor.markEntry(object, 0);
			}
		}
		
		for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
			listener.onTrailRetryToDownloads(trail);
	}
	
	@Deprecated
	public void retryPlaceToUploads(Place place) {
		throw new NotYetSupportedException();
	}

	/**
	 * Unlike the trail retry, this marks every download object of the place as 0, whatever its
	 * current status.
	 */
	public void retryPlaceToDownloads(Place place) {
		DataDatabase db = DatabaseHelper.getDataDatabase();
		db.updateIndex(place.getID(), DataDownloadServiceController.TYPE_PLACE, -1);
		warnListenersOfDownloadProgress(DataDownloadServiceController.TYPE_PLACE, place.getID(), -1);
		// also restart all objects of the place
		PlaceStoreEditor editor = new PlaceStoreEditor(DatabaseHelper.getDataDatabase());
		DownloadStoreEditor downloadStoreEditor = new DownloadStoreEditor(DatabaseHelper.getDataDatabase());
		for (DownloadObject object : editor.getDownloadObjects(place.getID())) {
			downloadStoreEditor.markEntry(object, 0);
		}
		
		for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
			listener.onPlaceRetryToDownloads(place);
	}

	/**
	 * deleteOrphans acts in three ways. Null with at least one orphan place sends event 102 and
	 * deletes nothing, leaving the choice to a later call with TRUE or FALSE. FALSE, or null with
	 * no orphans, removes the index row, the trail and its place links but keeps the places, while
	 * TRUE also removes each orphan's index row and place. Success sends 104; any exception rolls
	 * back and sends -103.
	 */
	private void clearTrail(Trail trail, Boolean deleteOrphans) {
		DataDatabase db = DatabaseHelper.getDataDatabase();
		if (db.getTrailDetails(trail.getID()) == null)
			// not in database
			return;
		try {
			ArrayList<Pois> listOfOrphans = db.checkOrphansPlacesForTrailDeletion(trail.getID());
			if (deleteOrphans == null && listOfOrphans.size() > 0) {
				for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
					listener.onDataManagerEvent(102, trail);
				return;
			}
			db.begin();
			// remove index
			db.removeIndex(trail.getID(), DataDownloadServiceController.TYPE_TRAIL);
			// remove trail
			db.removeTrail(trail.getID());
			// remove linked places
			TrailStoreEditor editor = new TrailStoreEditor(db);
			// Links are removed for each place of the trail through TrailStoreEditor, inside the
			// same transaction as the trail row.
			for (Pois place : db.getPoisOfTrail(trail.getID()))
				editor.removeForPlace((int)trail.getID(), place.getId());
			// also check removing orphan places
			if (Boolean.TRUE.equals(deleteOrphans)) {
				for (Pois orphan : listOfOrphans) {
					db.removeIndex(orphan.getId(), DataDownloadServiceController.TYPE_PLACE);
					db.removePoi(orphan.getId());
				}
			}
			// Listeners are told only after commit, so a 104 event always follows a committed
			// removal.
			db.commit();
			for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
				listener.onDataManagerEvent(104, trail);
		} catch (Exception e) {
			e.printStackTrace();
			db.rollback();
			for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
				listener.onDataManagerEvent(-103, trail);
		}
	}
	
	/**
	 * The conflict check runs inside the transaction and throws when any trail still uses the
	 * place. The catch tells this case apart by the message prefix, sending -105 for it and -104
	 * for any other failure, while success sends 103. The thrown text and the startsWith check
	 * must stay in step, or conflicts would be reported as -104.
	 */
	private void clearPlace(Place place) {
		DataDatabase db = DatabaseHelper.getDataDatabase();
		if (db.getPoiDetails(place.getID()) == null)
			// not in database
			return;
		try {
			db.begin();
			ArrayList listOfTrails = db.checkConflictedTrailsForPlaceDeletion(place.getID());
			if (listOfTrails.size() > 0)
				throw new Exception("Place is still used by " + listOfTrails.size() + " trails !");
			// remove index
			db.removeIndex(place.getID(), DataDownloadServiceController.TYPE_PLACE);
			// remove place
			db.removePoi(place.getID());
			db.commit();
			for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
				listener.onDataManagerEvent(103, place);
		} catch (Exception e) {
			e.printStackTrace();
			db.rollback();
			if (e.getMessage().startsWith("Place is still used")) {
				for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
					listener.onDataManagerEvent(-105, place);
			} else {
				for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
					listener.onDataManagerEvent(-104, place);
			}
		}
	}
	
	/**
	 * These strings are the index type keys and also become the URI scheme of progress addresses,
	 * so they must remain valid URI schemes.
	 */
	public final static String TYPE_TRAIL = "trail";
	public final static String TYPE_PLACE = "place";

	private void warnListenersOfDownloadProgress(String type, long id, int progression) {
		Uri address = Uri.parse(type + "://" + id);
		Bundle bundle = new Bundle();
		bundle.putString("address", address.toString());
		bundle.putInt("progress", progression);
		for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
			listener.onDataManagerEvent(200, bundle);
	}
	
	@Override
	public void onServiceConnected(BaseService service) {}

	@Override
	public void onServiceDisconnected() {}

	@Override
	public void onEvent(int eventCode, Object data) {
		if (eventCode == 200) {
			Bundle bundle = (Bundle) data;
			Uri address = Uri.parse(bundle.getString("address"));
			warnListenersOfDownloadProgress(address.getScheme(), Long.parseLong(address.getHost()), bundle.getInt("progress"));
		} else {
			for (DataDownloadManagerListener listener : this.mListeners.toArrayList())
				listener.onDataManagerEvent(eventCode, data);
		}
	}

	/**
	 * Acts only when the runner has no live service. It first updates upload entries for retry,
	 * passing the current connectivity flag, and then starts the service, so a running service is
	 * never restarted.
	 */
	public void start() {
		ServiceRunner runner = ServiceRunner.getRunner(DataDownloadService.class);
		if (runner.getService() == null) {
			DataDatabase db = DatabaseHelper.getDataDatabase();
			db.updateObjectsForUploadToRetry(AppConnectivity.instance().hasSufficientConnection());
			runner.startServiceSmartly();
		}
	}

	/**
	 * Stops both lookups on the running service before stopSelf; when no service instance exists
	 * it returns without effect.
	 */
	public void stop() {
		ServiceRunner runner = ServiceRunner.getRunner(DataDownloadService.class);
		DataDownloadService service = (DataDownloadService) runner.getService();
		if (service == null)
			// already stopped !
			return ;
		service.stopLookupDownload();
		service.stopLookupExec();
		service.stopSelf();
	}
}
