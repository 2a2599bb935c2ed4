/*
 * A singleton that owns one LocationRecorder per active Record and moves each record through
 * start, pause, resume and stop. Every change notifies the registered listeners with one of the
 * EVENT_ constants, passing the Record as data. Start takes the record's location manager, wraps
 * it in a provider, picks a recorder from the record's algorithm name, and attaches it. Pause and
 * stop detach the recorder and release the manager, while resume reattaches it. Each transition
 * writes a flagged location update and sets the record's state: 20 after start or resume, 21 after
 * pause, 22 after stop.
 */
package com.belveria.data.managers;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.maps.AbstractHgtReader;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.recorder.LocationRecorder;
import com.fenvelin.libs.recorder.LocationRecorderBase;
import com.fenvelin.libs.recorder.LocationRecorderDefault;
import com.fenvelin.libs.recorder.LocationRecorderOld;
import com.fenvelin.libs.recorder.RecorderMedia;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProvider;
import com.fenvelin.libs.util.GLog;
import com.belveria.data.Place;
import com.belveria.data.Record;
import com.belveria.location.AndroidLocationProvider;
import com.belveria.location.DatabaseTrackWriter;
import com.belveria.location.DtmProvider;
import com.belveria.location.DtmProviderFactory;

import java.io.File;
import java.util.HashMap;

public class RecordManager {

	/**
	 * Event ids passed to onRecordEvent.
	 */
	public static final int EVENT_RECORD_UPDATED=95;
	public static final int EVENT_RECORD_STARTED=96;
	public static final int EVENT_RECORD_STOPPED=97;
	public static final int EVENT_RECORD_PAUSED=98;
	public static final int EVENT_RECORD_RESUMED=99;
	public static final int EVENT_RECORD_PHOTO_ADDED=100;
	public static final int EVENT_RECORD_PHOTO_REMOVED=101;
	public static final int EVENT_RECORD_POI_ADDED=102;
	public static final int EVENT_RECORD_POI_EDITED=103;
	public static final int EVENT_RECORD_POI_REMOVED=104;
	public static final int EVENT_RECORD_TOO_BIG=105;
	
	private static final int RECORD_PERIOD=5000;
	
	
	
	/**
	 * Keyed by Record, so lookups rely on Record's equals and hashCode. A freshly built Record can
	 * therefore find the recorder of an equal one.
	 */
	private HashMap<Record,LocationRecorder> mRecorders=new HashMap<Record, LocationRecorder>(); 
	
	private WeakList<RecordManagerListener> mListeners = new WeakList<RecordManager.RecordManagerListener>() ;
	
	/**
	 * Created lazily in the synchronized instance() method.
	 */
	private static RecordManager __INSTANCE=null;

	private RecordManager(){}
	
	public static synchronized RecordManager instance(){
		if(__INSTANCE==null) __INSTANCE=new RecordManager();
		return __INSTANCE;
	}
	
	public void addListener(RecordManagerListener listener) {
		this.mListeners.add(listener);
	}

	public void removeListener(RecordManagerListener listener) {
		this.mListeners.remove(listener);
	}

	/**
	 * This reads only the stored preference and never consults mRecorders. Any non-null identifier
	 * counts as recording.
	 */
	public static boolean isRecording() {
		String currentRecordIdentifier = App.getPreferences().getString("app.logic.currentRecord.identifier", null);
		return currentRecordIdentifier != null;
	}

	/**
	 * Rebuilds a Record from its identifier. State 19 is returned untouched. If a recorder already
	 * exists, the instance held in the map is returned so callers share the live object. State 20
	 * restarts recording, state 21 starts and then immediately pauses, and any other state is
	 * returned as built.
	 */
	public static Record buildFromName(String identifier) {
		Record record=new Record(identifier);
		if(record.getState()==19) return record;
		
		LocationRecorder recorder = instance().mRecorders.get(record);
		if(recorder!=null){//si c'est en cours, on précharge le resultat correspondant
			record=instance().findRecordInstance(record);
		} else if(record.getState()==20){
			//Si le customRecord etait en enregistrement, on le réenclence
			instance().startRecord(record);
		} else if(record.getState()==21){
			//Si le customRecord etait en pause, on le réenclence et on le repause
			instance().startRecord(record);
			instance().pauseRecord(record);
		}
		return record;
	}

	/**
	 * Throws if a recorder is already registered for an equal record. The network provider stays
	 * disabled while recording.
	 */
	public synchronized void startRecord(Record record) {
		if(this.mRecorders.get(record)!=null) throw new RuntimeException("This record is already started!");
		
		GLVLocationManager locationManager=getLocationProviderFromRecordSettings(record);
		locationManager.setNetworkProviderEnabled(false);
		AndroidLocationProvider locationProvider=new AndroidLocationProvider(locationManager, null);
		LocationRecorder recorder=createRecorderFromRecordSettings(record, locationProvider, DtmProviderFactory.getDtmProvider());
		GPSLocation location=locationProvider.getLocation();
		// The current location, if any, is written with flag 1 before the listener is attached, so
		// the first point does not wait for a new fix.
		if(location!=null) recorder.registerUpdate(location, 1);
		locationProvider.addListener(recorder);
		this.mRecorders.put(record, recorder);

		record.setState(20);

		locationManager.startIfNeeded();
		warnEventListeners(EVENT_RECORD_STARTED, record);
		
		GLog.i("RecordManager","Starting the record:"+record.getName()+"...");
	}
	
	public synchronized boolean isRecordCounterInPause(Record record){
		LocationRecorder recorder = this.mRecorders.get(record);
		if(recorder instanceof LocationRecorderDefault) return ((LocationRecorderDefault) recorder).isInCounterPause();
		return false;
	}

	public synchronized void setAllowCounterPause(Record record, boolean allow){
		LocationRecorder recorder = this.mRecorders.get(record);
		if(recorder instanceof LocationRecorderDefault) ((LocationRecorderDefault) recorder).setMustPauseRecordWhenActive(allow);
	}

	/**
	 * The state is set to 22, the entry is removed, and the stop event fires even when no recorder
	 * exists.
	 */
	public synchronized void stopRecord(Record record) {
		record.setState(22);

		LocationRecorder recorder = this.mRecorders.get(record);

		if(recorder!=null){
			AndroidLocationProvider provider=(AndroidLocationProvider)recorder.getProvider();
			// The last point (flag 16) is registered before the listener is detached.
			recorder.registerUpdate(provider.getLocation(), 16);
			provider.removeListener(recorder);
			// Re-enables the network provider that startRecord had disabled.
			provider.getManager().setNetworkProviderEnabled(true);
			provider.getManager().stopIfNeeded();
		}
		this.mRecorders.remove(record);
		
		warnEventListeners(EVENT_RECORD_STOPPED, record);
	}
	
	/**
	 * The recorder stays in mRecorders so that resumeRecord can reuse it. A last point is written
	 * with flag 256 before the recorder is detached, and the "wasPaused" property marks the
	 * record.
	 */
	public synchronized void pauseRecord(Record record) {
		if(this.mRecorders.get(record)==null) throw new RuntimeException("This record is not started!");
		
		record.setState(21);
		record.putProperty("wasPaused", Boolean.toString(true));
		
		LocationRecorder recorder = this.mRecorders.get(record);
		AndroidLocationProvider provider=(AndroidLocationProvider)recorder.getProvider();
		recorder.registerUpdate(provider.getLocation(), 256);
		provider.removeListener(recorder);
		provider.getManager().setNetworkProviderEnabled(true);
		provider.getManager().stopIfNeeded();
		
		warnEventListeners(EVENT_RECORD_PAUSED, record);
	}
	
	/**
	 * Requires both a registered recorder and a paused record, and throws otherwise. Resuming
	 * writes the last known location with flag 4096, then reattaches the recorder and disables the
	 * network provider again.
	 */
	public synchronized void resumeRecord(Record record){
		if(this.mRecorders.get(record)==null) throw new RuntimeException("This record is not started!");
		if(!record.isPaused()) throw new RuntimeException("This record is not paused!");
		
		record.setState(20);
		
		LocationRecorder recorder = this.mRecorders.get(record);
		AndroidLocationProvider provider=(AndroidLocationProvider)recorder.getProvider();
		GPSLocation lastKnownLocation = provider.getLocation();
		recorder.registerUpdate(lastKnownLocation, 4096);
		
		provider.addListener(recorder);
		provider.getManager().setNetworkProviderEnabled(false);
		provider.getManager().startIfNeeded();
		
		warnEventListeners(EVENT_RECORD_RESUMED, record);
		
		GLog.i("RecordManager","Resuming the record:"+record.getName()+"...");
	}
	
	/**
	 * Deletes only the record's database file; any recorder in mRecorders is left in place. A null
	 * record is ignored.
	 */
	public void clearRecord(Record record){
		if(record!=null){
			File databaseFile=record.getDatabase().getDatabaseFile();
			databaseFile.delete();
		}
	}
	
	
	public void addPoiToRecord(Record record, Place poi){
		//TODO a developper.
	}
	
	/**
	 * The media is stored first, and then the PHOTO_ADDED event fires.
	 */
	public void addMedia(Record record, RecorderMedia recorderMedia){
		record.getDatabase().storeMedia(recorderMedia);
		warnEventListeners(EVENT_RECORD_PHOTO_ADDED, record);
	}
	
	public void removePhoto(Record record, RecorderMedia recorderMedia){
		//TODO a developper
	}
	
	public void removePoi(Record record, Place poi){
		//TODO a developper.
	}
	
	
	private GLVLocationManager getLocationProviderFromRecordSettings(Record record){
		GLVLocationManager locationManager=record.getLocationProvider();
		return locationManager;
	}
	
	/**
	 * Database writer callbacks are forwarded as EVENT_RECORD_UPDATED or EVENT_RECORD_TOO_BIG
	 * along with the record. "verbose" selects LocationRecorderBase, "default" or the other name
	 * in the next branch selects LocationRecorderDefault, and "old" selects LocationRecorderOld.
	 */
	private LocationRecorder createRecorderFromRecordSettings(Record record, GPSLocationProvider locationProvider, DtmProvider dtmProvider){
		DatabaseTrackWriter databaseTrackWriter = new DatabaseTrackWriter(record.getDatabase());
		databaseTrackWriter.setUpdateEventListener(new DatabaseTrackWriter.UpdateEventListener() {
			@Override
			public void onUpdate() {
				warnEventListeners(EVENT_RECORD_UPDATED, record);
			}

			@Override
			public void onOverflow() {
				warnEventListeners(EVENT_RECORD_TOO_BIG, record);

			}
		});
		String algorithm = record.getAlgorithm();
		if(algorithm!=null && algorithm.equals("verbose")){
			return new LocationRecorderBase(locationProvider, databaseTrackWriter);
		}
		if(algorithm!=null && (algorithm.equals("default") || algorithm.equals("sitytrail"))){
			AbstractHgtReader hgtReader=null;
			// With no DTM provider, the recorder receives a null height reader.
			if(dtmProvider!=null) hgtReader=dtmProvider.getHgtReader();
			LocationRecorderDefault r=new LocationRecorderDefault(locationProvider, databaseTrackWriter, hgtReader);
			// Counter pause starts from the "app.record.allowPause" preference, which defaults to
			// false; setAllowCounterPause can change it later.
			r.setMustPauseRecordWhenActive(App.getPreferences().getBoolean("app.record.allowPause", false));
			return r;
		}
		if(algorithm!=null && algorithm.equals("old")){
			AbstractHgtReader hgtReader=null;
			if(dtmProvider!=null) hgtReader=dtmProvider.getHgtReader();
			return new LocationRecorderOld(locationProvider, databaseTrackWriter, hgtReader);
		}
		//Pour tout le reste, default.
		record.setAlgorithm("default");
		// A null or unknown algorithm is rewritten to "default", so this single recursion always
		// lands in the default branch.
		return createRecorderFromRecordSettings(record, locationProvider, dtmProvider);
	}
	
	
	/**
	 * When called from start, stop, pause or resume, listeners run while this manager's lock is
	 * held.
	 */
	private void warnEventListeners(int eventId, Object data){
		for(RecordManagerListener lst:this.mListeners.toArrayList()) lst.onRecordEvent(eventId, data);
	}
	
	
	public static interface RecordManagerListener{
		void onRecordEvent(int eventId, Object data);
	}
	
	
	/**
	 * Returns null for any record that has no registered recorder.
	 */
	public LocationRecorder getLocationRecorderForRecord(Record record){
		return this.mRecorders.get(record);
	}
	
	
	/**
	 * Scans the keys linearly and returns the stored instance equal to r, or null if none matches.
	 */
	private synchronized Record findRecordInstance(Record r){
		for(Record rec: this.mRecorders.keySet()){
			if(rec.equals(r)) return rec;
		}
		return null;
	}
	
}
