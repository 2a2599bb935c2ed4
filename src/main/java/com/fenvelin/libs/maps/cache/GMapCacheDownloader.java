/*
 * Describes a map cache download job. It is set up through its Builder, started with run, and
 * ended by stop or interrupt, and purge removes what it downloaded. Progress and outcome reach a
 * GMapCacheDownloaderListener as one of the EVENT_STATE_* codes with a message.
 */
package com.fenvelin.libs.maps.cache;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GMapCacheDownloaderInfo;
import com.fenvelin.libs.maps.libs.PersistentProvider;

public interface GMapCacheDownloader {

	String getDownloadName();

	/**
	 * @return Return information on the download
	 */
	GMapCacheDownloaderInfo getInfo();

	/**
	 * Assigns the listener
	 *
	 * @param listener the listener to notify
	 */
	void setListener(GMapCacheDownloaderListener listener);

	/**
	 * Starts the download
	 */
	void run();

	/**
	 * Interupt the download
	 */
	void interrupt(Exception e);

	/**
	 * Stops the download
	 */
	void stop();

	/**
	 * Completely purges the downloaded assets
	 */
	void purge();

	/**
	 * Every setter returns the Builder, so the calls chain; build returns the configured
	 * downloader. The two seekTo overloads give a start point either as one sequence number or as
	 * a level with y and x.
	 */
	abstract class Builder {

		public abstract Builder setArea(BBOX area);

		public abstract Builder setDownloadName(String downloadName);

		public abstract Builder setNumOfThreads(int numOfThreads);

		public abstract Builder seekTo(long sequence);

		public abstract Builder seekTo(long level, int y, int x);

		public abstract Builder setTarget(PersistentProvider provider);

		public abstract Builder setWifiRequired(boolean required);

		public abstract Builder setWifiStateCheckCount(int count);

		public abstract Builder setFailureConnectionStateCheckCount(int checkCount);

		public abstract Builder setIgnoreNotFound(boolean ignoreNotFound);

		public abstract Builder setMaximumDownloadZoom(int nZoom);

		public abstract Builder setOverwrite(boolean overwrite);

		public abstract Builder setNetworkTypeConditionerLimit(int networkTypeConditionerLimit);

		public abstract GMapCacheDownloader build();
	}
}
