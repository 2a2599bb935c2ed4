/*
 * Feeds GPX text through GPXParser with a GPXHandlerImpl, passes the resulting GPXObject to
 * GPXMConverter.convertTrail, and checks the Trails it builds. TRACK_GPX holds metadata with names
 * for each language in gpxinfos, a named waypoint with a text media, an empty waypoint, and a
 * three-point track with trkinfos figures. The short inline files cover a file with only a route,
 * named route points, and a track with a single point.
 */
package com.fenvelin.belveria.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.parser.GPXHandler;
import com.fenvelin.parser.GPXHandlerImpl;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXParser;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * A GPX file read by GPXParser and converted by GPXMConverter, as the GPX import does.
 */
public class GPXMConverterTest {

	/**
	 * The handler collects while parsing, so getGPXObject is read only after parse returns.
	 */
	private static GPXObject parse(String gpx) throws Exception {
		GPXHandler handler = new GPXHandlerImpl();
		GPXParser.parse(new InputSource(new StringReader(gpx)), handler);
		return handler.getGPXObject();
	}

	/**
	 * The three track points differ: the first has elevation and time, the second elevation only,
	 * the third neither.
	 */
	private static final String TRACK_GPX =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"test\">\n"
			+ "  <metadata>\n"
			+ "    <name>Plain name</name>\n"
			+ "    <author><name>Someone</name></author>\n"
			+ "    <extensions><gpxmedia><gpxinfos>\n"
			+ "      <name lang=\"fr\">Boucle du lac</name>\n"
			+ "      <name lang=\"en\">Lake loop</name>\n"
			+ "      <desc lang=\"fr\">Une boucle</desc>\n"
			+ "    </gpxinfos></gpxmedia></extensions>\n"
			+ "  </metadata>\n"
			+ "  <wpt lat=\"50.1\" lon=\"4.1\">\n"
			+ "    <ele>120</ele>\n"
			+ "    <name>Bridge</name>\n"
			+ "    <extensions><gpxmedia><medias>\n"
			+ "      <media lang=\"fr\"><type>Text</type><title>Histoire</title><content>Vieux pont</content></media>\n"
			+ "    </medias></gpxmedia></extensions>\n"
			+ "  </wpt>\n"
			+ "  <wpt lat=\"50.2\" lon=\"4.2\"></wpt>\n"
			+ "  <trk>\n"
			+ "    <name>Track name</name>\n"
			+ "    <extensions><gpxmedia><trkinfos>\n"
			+ "      <distance>1234</distance><thg>56</thg><elemin>100</elemin><elemax>180</elemax>\n"
			+ "    </trkinfos></gpxmedia></extensions>\n"
			+ "    <trkseg>\n"
			+ "      <trkpt lat=\"50.0\" lon=\"4.0\"><ele>100</ele><time>2020-05-01T10:00:00Z</time></trkpt>\n"
			+ "      <trkpt lat=\"50.001\" lon=\"4.001\"><ele>110</ele></trkpt>\n"
			+ "      <trkpt lat=\"50.002\" lon=\"4.002\"></trkpt>\n"
			+ "    </trkseg>\n"
			+ "  </trk>\n"
			+ "</gpx>\n";

	@Test
	public void aTrackBecomesATrailWithItsTraceFiguresAndNames() throws Exception {
		Trails trail = GPXMConverter.convertTrail(parse(TRACK_GPX));

		// The names of the gpxinfos extension win over the plain names.
		assertEquals("Boucle du lac", trail.getNameFr());
		assertEquals("Lake loop", trail.getNameEn());
		// All three points are kept, even the one without elevation.
		assertEquals(3, trail.getTrace().getNumPoints());
		// A point without elevation is stored in 2D.
		assertEquals(110.0, trail.getTrace().getCoordinateN(1).z, 0.0);
		assertTrue(Double.isNaN(trail.getTrace().getCoordinateN(2).z));
		// Read from trkinfos: distance 1234 becomes the length, thg 56 the ascent, and elemin 100
		// the minimum altitude.
		assertEquals(Integer.valueOf(1234), trail.getLength());
		assertEquals(Integer.valueOf(56), trail.getAscent());
		// No thl in the file: no descent is set.
		assertNull(trail.getDescent());
		assertEquals(Integer.valueOf(100), trail.getMinAlt());
		// An imported trail is stored as private.
		assertEquals("private", trail.getStatus());
	}

	@Test
	public void onlyNamedWaypointsBecomePoisAndTextMediasGoToTheirDescription() throws Exception {
		Trails trail = GPXMConverter.convertTrail(parse(TRACK_GPX));

		// The second waypoint has neither name nor media: it is dropped.
		assertEquals(1, trail.getPois().size());
		Pois bridge = trail.getPois().get(0);
		// The waypoint's plain name lands in the French name field.
		assertEquals("Bridge", bridge.getNameFr());
		// The waypoint goes through micro-degrees, truncated: 50.1 comes back as 50.099999.
		assertEquals(50.099999, bridge.getLatitude(), 1e-9);
		// The media is in French, so its title and content go into the French description as the
		// nested divs shown.
		assertEquals("<div class=\"poi-text\"><div class=\"title\">Histoire</div><div class=\"content\">Vieux pont</div></div>", bridge.getDescHtmlFr());
	}

	@Test
	public void aFileWithOnlyARouteUsesTheRoutePointsAndName() throws Exception {
		String gpx = "<gpx>"
				+ "<rte><name>Route name</name>"
				+ "<rtept lat=\"45.0\" lon=\"6.0\"/><rtept lat=\"45.1\" lon=\"6.1\"/>"
				+ "</rte></gpx>";
		Trails trail = GPXMConverter.convertTrail(parse(gpx));

		assertEquals("Route name", trail.getNameFr());
		assertNotNull(trail.getTrace());
		assertEquals(2, trail.getTrace().getNumPoints());
		// No trkinfos in this file, so no length is set.
		assertNull(trail.getLength());
	}

	@Test
	public void namedRoutePointsKeepTheRouteName() throws Exception {
		String gpx = "<gpx>"
				+ "<rte><name>Route name</name>"
				+ "<rtept lat=\"45.0\" lon=\"6.0\"><name>Start</name></rtept><rtept lat=\"45.1\" lon=\"6.1\"><name>End</name></rtept>"
				+ "</rte></gpx>";
		// The trail takes the route's name, not "Start" or "End" from its points.
		assertEquals("Route name", GPXMConverter.convertTrail(parse(gpx)).getNameFr());
	}

	@Test
	public void aSinglePointGivesNoTrace() throws Exception {
		String gpx = "<gpx><trk><trkseg><trkpt lat=\"45.0\" lon=\"6.0\"/></trkseg></trk></gpx>";
		Trails trail = GPXMConverter.convertTrail(parse(gpx));
		// A single point cannot make a line, so no trace is built.
		assertNull(trail.getTrace());
	}
}
