/*
 * Maps a recorder name to the recorder that Simulator attaches to the emulator.
 */
package com.fenvelin.libs.simulator;

import com.fenvelin.libs.maps.HgtReader;
import com.fenvelin.libs.recorder.LocationRecorder;
import com.fenvelin.libs.recorder.LocationRecorderBase;
import com.fenvelin.libs.recorder.LocationRecorderDefault;
import com.fenvelin.libs.recorder.LocationRecorderOld;
import com.fenvelin.libs.recorder.TrackWriter;

public class SimulatorStrategy{

	public static final String PROVIDER_OLD = "old";
	public static final String PROVIDER_DEFAULT = "default";
	public static final String PROVIDER_BASE = "base";
	private String mProvider;
	
	public SimulatorStrategy(String provider){
		mProvider = provider;
	}
	
	/**
	 * Names are matched exactly with String.equals, so case matters. "old" and "default" receive
	 * the elevation reader and "base" does not. Any other name yields null, and Simulator then
	 * runs nothing.
	 */
	public LocationRecorder buildRecorder(GPSEmulator provider, TrackWriter writer, HgtReader dtmReader){

		if(mProvider.equals(PROVIDER_OLD)){
			return new LocationRecorderOld(provider, writer, dtmReader);
		} else if(mProvider.equals(PROVIDER_DEFAULT)){
			return new LocationRecorderDefault(provider, writer, dtmReader);
		} else if(mProvider.equals(PROVIDER_BASE)){
			return new LocationRecorderBase(provider, writer);
		}else{
			return null;
		}
	}
	
}
