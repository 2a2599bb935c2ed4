package com.fenvelin.libs.recorder;

import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProvider;
import com.fenvelin.libs.tracking.GPSLocationProviderListener;

import java.util.List;

/**
 * This class is made to record locations, it forwards locations and measures to its TrackWriter.<br>
 * It listens to a GPSLocationProvider and passes every location update to registerUpdate().<br>
 * A default implementation named LocationRecorderDefault is provided in the API.
 * @see LocationRecorderDefault
 */
public abstract class LocationRecorder implements GPSLocationProviderListener{
	
	/** If you save a location with this flag, it indicates that this point is the first one in the file. */
	public static final int FLAG_FIRST_POINT = 1;
	
	/** If you save a location with this flag, it indicates to force to register this update. */
	public static final int FLAG_FORCE_UPDATE = 256;

	/** If you save a location with this flag, it indicates that this point is the last one. */
	public static final int FLAG_LAST_POINT = 16;
	
	/** If you save a location with this flag, it indicates to write a location without updating any measure. */
	public static final int FLAG_NO_MEASURE_UPDATE = 4096;

	/** The track writer to which the points are saved. */
	private final TrackWriter mTrackWriter;

	/**
	 * Implementations read the runtime, accuracy and position of this provider.
	 */
	private final GPSLocationProvider mProvider;

	/**
	 * Registering as a listener is left to the caller; this constructor does not register.
	 */
	public LocationRecorder(GPSLocationProvider provider, TrackWriter trackWriter) {
		this.mProvider = provider;
		this.mTrackWriter = trackWriter;
	}

	public GPSLocationProvider getProvider(){
		return this.mProvider;
	}
	
	/**
	 * @return The track writer used in this LocationRecorder.
	 */
	public TrackWriter getTrackWriter(){
		return this.mTrackWriter;
	}
		
	/**
	 * Saves a location through the TrackWriter's saveLocation method.
	 * 
	 * @param location The location to add in the track
	 * @param flag The flags of this location, see FLAG_*
	 */
	protected void saveLocation(GPSLocation location, int flag){
		this.mTrackWriter.saveLocation(location, flag);
	}
	
	/**
	 * Saves locations through the TrackWriter's saveLocations method.
	 * 
	 * @param locations The locations to save in the track
	 * @param flag The flags of these locations, see FLAG_*
	 */
	protected void saveLocations(List<GPSLocation> locations, int flag){
		this.mTrackWriter.saveLocations(locations, flag);
	}
	
	/**
	 * Add a measure in the track through the TrackWriter.
	 * @param timestamp The time of the measure
	 * @param name Example : "distance.registered" or "duration".
	 * @param value The value of the measure.
	 * @param flag The flags of the measure, see FLAG_*
	 */
	protected void saveMeasure(long timestamp, String name, Object value, int flag){
		this.mTrackWriter.saveMeasure(timestamp, name, value, flag);
	}
	
	/**
	 * This method is called by the location provider when an update is raised.
	 * @param location The location newly received from the GPS
	 */
	@Override
	public void onLocationUpdate(GPSLocation location) {
		// Provider updates carry no flags; forced, first or last points must call registerUpdate
		// directly.
		registerUpdate(location, 0); 
	}
	
	/**
	 * This is called when a location update has been raised from the attached location provider.<br/>
	 * Implementations decide whether the location is saved through 'saveLocation(...)'.
	 * @param location The location newly received from the GPS
	 * @param flags specific flags for the update, see FLAG_* 
	 */
	public abstract void registerUpdate(GPSLocation location, int flags);
	
	/**
	 * This method return true if the flags set is present in to the flags object
	 * 
	 * @param flags the current flags active
	 * @param flag the flag to test
	 * @return true if the flags object contains the flag
	 */
	protected boolean hasFlag(int flags, int flag){
		// True only when every bit of flag is set; a flag of 0 always matches.
		return ((flags & flag) == flag);
	}
}
