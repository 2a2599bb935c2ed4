package com.fenvelin.libs.maps.cache;

public interface GMapCacheCleaner {

	String getDeletionName();

	/**
	 * Assigns the listener
	 * @param listener the listener to notify
	 */
	void setListener(GMapCacheCleanerListener listener);

	/**
	 * Starts the cleaning
	 */
	void run();

	/**
	 * Stops the cleaning
	 */
	void stop();

	/**
	 * Completely purges the downloaded assets
	 */
	void purge();

	/**
	 * Builds a cleaner for one named download.
	 */
	abstract class Builder {

		public abstract Builder setDownloadName(String name);

		public abstract GMapCacheCleaner build();
	}
}
