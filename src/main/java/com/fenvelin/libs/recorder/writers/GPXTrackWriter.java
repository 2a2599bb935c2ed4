/*
 * Builds a GPX 1.1 document in memory as locations arrive, and writes it to a file on demand. The
 * constructor creates an empty DOM and calls prepareDocument, which lays out the gpx, trk and
 * trkseg elements. Each saveLocation both stores the location through MemoryTrackWriter and
 * appends a trkpt under mSegment. Nothing reaches disk until saveFile serializes the whole tree,
 * so call it after the last location.
 */
package com.fenvelin.libs.recorder.writers;

import com.fenvelin.libs.recorder.Measure;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.util.GLog;

import java.io.File;
import java.io.FileWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is an implementation of {@link com.fenvelin.libs.recorder.TrackWriter} that will write our GPX file
 * It uses the same XML structure as listed here http://www.topografix.com/GPX/1/1/gpx.xsd
 */
public class GPXTrackWriter extends MemoryTrackWriter {

	protected Document mDoc;
	protected File mFile;
	/**
	 * Parent element that saveLocation appends points to; prepareDocument sets it, here to trkseg.
	 */
	protected Element mSegment;
	
	public GPXTrackWriter(File fileToWrite) {
		mFile = fileToWrite;
		try {
			mDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// prepareDocument can be overridden and runs inside this constructor, before a
			// subclass's own field initializers, so an override may rely only on mDoc and
			// mSegment. Any exception here is only printed.
			prepareDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void prepareDocument() {
		Element gpx = mDoc.createElement("gpx");
		gpx.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
		gpx.setAttribute("creator", "Fenvelin");
		gpx.setAttribute("version", "1.1");
		gpx.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		gpx.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
		mDoc.appendChild(gpx);
		
		Element trk = mDoc.createElement("trk");
		gpx.appendChild(trk);
		
		mSegment = mDoc.createElement("trkseg");
		trk.appendChild(mSegment);
	}
	
	@Override
	public void saveLocation(GPSLocation location, int trackSectionId) {
		// Calling super first keeps the location in the in-memory list, so getAllLocations and
		// getLineString include every point written to the file.
		super.saveLocation(location, trackSectionId);
		
		Element trkpt = mDoc.createElement("trkpt");
		trkpt.setAttribute("lat", location.getLatitude()+"");
		trkpt.setAttribute("lon", location.getLongitude()+"");

		Element ele = mDoc.createElement("ele");
		ele.appendChild(mDoc.createTextNode(location.getElevation()+""));
		trkpt.appendChild(ele);
		
		Element timeE = mDoc.createElement("time");
		// The time text is the value of getTime() joined to an empty string, not a formatted date.
		timeE.appendChild(mDoc.createTextNode(location.getTime()+""));
		trkpt.appendChild(timeE);
		
		Element speed = mDoc.createElement("speed");
		speed.appendChild(mDoc.createTextNode(location.getSpeed() + ""));
		trkpt.appendChild(speed);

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
	
	public void saveFile() {
		try {
			DOMSource source = new DOMSource(mDoc);

			FileWriter writer = new FileWriter(mFile);
			StreamResult result = new StreamResult(writer);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer =transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets two spaces per nesting level, a key read by Apache-derived transformers such as
			// the JDK's default one.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(source, result);
			writer.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
