package com.fenvelin.libs.recorder.writers;

import com.fenvelin.libs.recorder.Measure;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.util.GLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * This is an implementation of {@link GPXTrackWriter} and that will write our GPX files in a way that is compatible with Xcode. <br />
 * The GPX files remain valid, though a little less standardized with a different date-time format and we don't write the GPX namespace.<br />
 * In addition, the track points are saved as WAY POINTS and not as TRACK POINTS.
 */
public class XcodeFriendlyGPXTrackWriter extends GPXTrackWriter {

	/**
	 * SimpleDateFormat is not thread-safe, so this writer must not be used from several threads at
	 * once.
	 */
	private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	public XcodeFriendlyGPXTrackWriter(File fileToWrite) {
		// The parent constructor calls prepareDocument before this constructor body runs.
		super(fileToWrite);
		// the 'Z' suffix marks the time as UTC
		mFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	protected void prepareDocument() {
		// No xmlns or schema attributes are written, so the output is not in the GPX namespace.
		Element gpx = mDoc.createElement("gpx");
		gpx.setAttribute("creator", "Fenvelin");
		gpx.setAttribute("version", "1.1");
		mDoc.appendChild(gpx);
		
  		// Points are appended straight under gpx as wpt elements; there is no trk or trkseg.
  		mSegment = gpx;
	}
	
	@Override
	public void saveLocation(GPSLocation location, int trackSectionId) {
		Element trkpt = mDoc.createElement("wpt");
		trkpt.setAttribute("lat", location.getLatitude()+"");
		trkpt.setAttribute("lon", location.getLongitude()+"");

		Element ele = mDoc.createElement("ele");
		ele.appendChild(mDoc.createTextNode(location.getElevation()+""));
		trkpt.appendChild(ele);
		
		Element timeE = mDoc.createElement("time");
		
		Date date = new Date(location.getTime());
		// For example epoch 0 is written as 1970-01-01T00:00:00Z.
		timeE.appendChild(mDoc.createTextNode(mFormatter.format(date)+""));
		trkpt.appendChild(timeE);
		
		Element speed = mDoc.createElement("speed");
		speed.appendChild(mDoc.createTextNode(location.getSpeed() + ""));
		trkpt.appendChild(speed);

		// bearing is not a GPX 1.1 waypoint element; it is written in addition to the standard
		// ones.
		Element bearing = mDoc.createElement("bearing");
		bearing.appendChild(mDoc.createTextNode(location.getBearing() + ""));
		trkpt.appendChild(bearing);

		mSegment.appendChild(trkpt);
	}

	/**
	 * Measures are not written to the GPX output; they are only kept in memory.
	 */
	@Override
	public void saveMeasure(long time, String key, Object value, int trackSectionId) {
		GLog.v("saveMeasure is ignored for GPXTrackWriter");
		super.saveMeasure(time, key, value, trackSectionId);
	}
	
	@Override
	public void saveMeasure(String key, Measure measure, int trackSectionId) {
		GLog.v("saveMeasure is ignored for GPXTrackWriter");
		super.saveMeasure(key, measure, trackSectionId);
	}
}
