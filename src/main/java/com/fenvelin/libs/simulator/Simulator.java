/*
 * Connects a GPS emulator to a location recorder picked by a SimulatorStrategy, with an optional
 * elevation reader, and runs the emulator to completion on the calling thread. The recorder
 * listens only between start and the end of blockUntilDone, then it is detached.
 */
package com.fenvelin.libs.simulator;

import com.fenvelin.libs.maps.HgtReader;
import com.fenvelin.libs.recorder.LocationRecorder;
import com.fenvelin.libs.recorder.TrackWriter;

import java.io.File;
import java.io.IOException;

public class Simulator{

	private File mDtmDirectoryPath;
	private GPSEmulator mProvider;
	private TrackWriter mWriter;
	private LocationRecorder mLocationRecorder;
	private SimulatorStrategy mStrategy;
	
	public Simulator(SimulatorStrategy strategy, GPSEmulator provider, TrackWriter writer, File dtmSquaresDirectory){
		mDtmDirectoryPath = dtmSquaresDirectory;
		mStrategy = strategy;
		mProvider = provider;
		mWriter = writer;
	}

	/**
	 * Blocks until the emulator is done; if the strategy returns no recorder, the emulator is
	 * never started and the method returns at once.
	 */
	public void simulate() throws IOException{
		HgtReader dtmReader = null;
		if (mDtmDirectoryPath != null){
			// The reader is built only when a directory was given; otherwise the recorders get
			// null.
			dtmReader = HgtReader.getInstance(mDtmDirectoryPath.getAbsolutePath(), 1, HgtReader.HGT_ROW_LENGTH_SRTM3);
		}	
		mLocationRecorder = mStrategy.buildRecorder(mProvider, mWriter, dtmReader);

		if (mLocationRecorder != null){
			mProvider.addListener(mLocationRecorder);

			mProvider.start();
			mProvider.blockUntilDone();

			mProvider.removeListener(mLocationRecorder);

		}	   	
	}

	/**
	 * Uses the recorder that simulate built, so it is meant for use during or after simulate.
	 */
	public void shutdown(){
		mProvider.stop();
		mProvider.removeListener(mLocationRecorder);
	}

}
