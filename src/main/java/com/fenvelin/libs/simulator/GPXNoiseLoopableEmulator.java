/*
 * Extends the noisy GPX emulator so that, while looping is on, reaching the end of the trace
 * resets playback and re-reads the trace instead of ending, counting each restart.
 */
package com.fenvelin.libs.simulator;

import java.io.File;

public class GPXNoiseLoopableEmulator extends GPXNoiseEmulator implements GPSLoopableEmulator{

	private boolean loop;
	private int loopCount;
	
	public GPXNoiseLoopableEmulator(File file, float speed, float performance, float noise, boolean shouldLoop) {
		super(file, speed, performance, noise);
		loop = shouldLoop;
		loopCount = 0;
	}
	
	@Override
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	
	@Override
	public int getLoopCount() {
		return loopCount;
	}
	
	@Override
	protected synchronized void end() {
		if (loop) {
			// We reinit
			mCurrentIndex = 0;
			mRuntime = -1L;
			loop();
		} else {
			super.end();
		}
	}
	
	/**
	 * The count rises before the read, so failed re-reads count too; their exceptions are printed
	 * and swallowed, and super.end() is not called.
	 */
	private void loop() {
		try {
			loopCount ++;
			readAndBuildTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
