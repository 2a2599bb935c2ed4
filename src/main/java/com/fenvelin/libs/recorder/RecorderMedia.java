/*
 * Holds one media item recorded along a track: file name, type string, capture time in ms and an
 * optional location. All values but the time can be replaced after construction.
 */
package com.fenvelin.libs.recorder;

import com.fenvelin.libs.tracking.GPSLocation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecorderMedia {

	/**
	 * Type values: photo, video or sound; setType accepts any string.
	 */
	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_SOUND = "sound";

	private String mFilename;
	private String mType;
	private final long mTime;
	private GPSLocation mLocation;


	public RecorderMedia(String filename, String type, long time, GPSLocation location) {
		mFilename = filename;
		mType =type;
		mTime = time;
		mLocation = location;
	}

	public String getFilename() {
		return mFilename;
	}

	public void setFilename(String filename) {
		this.mFilename = filename;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public long getTime() {
		return mTime;
	}

	public GPSLocation getLocation() {
		return mLocation;
	}

	public void setLocation(GPSLocation location) {
		this.mLocation = location;
	}

	@Override
	public String toString() {
		// Time is shown with the default locale's short date and medium time style; a null
		// location prints as "null".
		DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		String localizationText = "null";
		if(mLocation != null) {
			localizationText = mLocation.toString();
		}
		return "RecorderMedia { filename: " + mFilename + ", type: " + mType + ", time: " + dateFormat.format(new Date(mTime)) + ", location: " + localizationText + "}";
	}
}
