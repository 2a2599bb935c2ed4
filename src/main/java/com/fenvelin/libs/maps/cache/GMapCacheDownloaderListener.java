package com.fenvelin.libs.maps.cache;

public interface GMapCacheDownloaderListener {

	/**
	 * The event codes 60 to 64 match those in GMapCacheCleanerListener.
	 */
	int EVENT_STATE_SUCCESS = 60;
	int EVENT_STATE_FAILED = 61;
	int EVENT_STATE_PROGRESS = 62;
	int EVENT_STATE_READY = 63;
	int EVENT_STATE_INTERRUPTED = 64;

	/**
	 * Called when an event rises
	 *
	 * @param type the event state
	 */
	void onMapCacheDownloaderWorkEvent(int type, String message);
}
