/*
 * Keeps the CPU awake on demand through one partial wake lock held in static state, and reports
 * the system power-save mode. All three methods are synchronized on the class, so the flag and the
 * lock change together.
 */
package com.fenvelin.libs.util.android;

import android.content.Context;
import android.os.PowerManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.GLog;

public class PowerUtils {
	
	private static boolean cpusleepenabled = true;
	private static PowerManager.WakeLock cpulock;
	
	public static synchronized void setCPUSleepEnabled(boolean available) {
		// Acting only on a change keeps acquire and release paired; the wake lock is reference
		// counted by default, so repeated disables would stack holds, and a release of an unheld
		// lock throws.
		if(available != cpusleepenabled) {
			if(cpulock == null) {
				// init cpulock
				PowerManager pm = (PowerManager) App.getApplication().getSystemService(Context.POWER_SERVICE);
				cpulock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sitytrail:cpulock");
			}
			if(available) {
				// if sleep is enabled, release the lock
				GLog.i("powerutils", "enabling CPU sleep");
				cpulock.release();
			}
			else {
				// if sleep is disabled, acquire a new lock
				GLog.i("powerutils", "disabling CPU sleep");
				cpulock.acquire();
			}
			cpusleepenabled = available;
		}
	}

	public static synchronized boolean isCPUSleepEnabled() {
		return cpusleepenabled;
	}
	
	
	public static synchronized boolean isInPowerSaveMode() {
		PowerManager pm = (PowerManager) App.getApplication().getSystemService(Context.POWER_SERVICE);
		return pm.isPowerSaveMode();
	}
	
}
