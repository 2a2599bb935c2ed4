package com.fenvelin.libs.recorder;

import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProvider;
import com.fenvelin.libs.util.GLog;

/**
 * This class is made to record locations: every non-null location received is saved through the TrackWriter.<br>
 * As all LocationRecorder, it is registered as listener by the attached location provider.
 * @see LocationRecorder
 */
public class LocationRecorderBase extends LocationRecorder{

	/**
	 * Never read in this class; points are saved without movement filtering.
	 */
	private SmallMovementDetector mSMD = new SmallMovementDetector(5);
	
	public LocationRecorderBase(GPSLocationProvider provider, TrackWriter trackWriter) {
		super(provider, trackWriter);
	}

	@Override
	public void registerUpdate(GPSLocation location, int flags) {
		if(location == null){
			GLog.v(this, "registerUpdate : null location with flags=" + flags);
		}
		else{
			GLog.v(this, "registerUpdate : " + location.toString() + " with flags=" + flags);
			// A null location is only logged and never reaches the writer.
			saveLocation(location, flags);
		}
		
	}
	
	

}
