/*
 * SAX handler that fills one GPXObject while the parser walks a GPX document; the result is read
 * back through getGPXObject. Start and end callbacks set context flags, count skipped containers
 * in skipDepth, and open the waypoint, point or media being read. The handle_ callbacks get an
 * element's text and send it where those flags say. Points are added to the GPXObject only at
 * their end callback, and track or route figures are kept only inside trkinfos or rteinfos. No
 * method resets the state, so each document needs a new handler.
 */
package com.fenvelin.parser;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Builds a GPXObject from the GPXParser callbacks. The containers opened so far decide where a
 * text goes: a name inside wpt goes to the waypoint, inside trk to the track, inside metadata to the
 * document, and a name with a lang attribute inside wptinfos or gpxinfos to that language. Texts
 * inside author, publisher, contact, adress, copyright, source and link describe the file's author
 * and are not kept.
 */
public class GPXHandlerImpl implements GPXHandler {

	/** Key of a name, description or media given without a lang attribute. */
	public static final String LANG_ALL = "all";

	/**
	 * Created with the handler and filled in place; getGPXObject always returns this same
	 * instance.
	 */
	private GPXObject gpx = new GPXObject();
	/**
	 * Stored for the caller only; no parsing callback reads it.
	 */
	private int trailId;

	/**
	 * Plain booleans rather than counters: each is set by its start_ callback and cleared by the
	 * matching end_ callback.
	 */
	private boolean inMetadata = false;
	private boolean inTrk = false;
	private boolean inRte = false;
	private boolean inGpxInfos = false;
	private boolean inWptInfos = false;
	private boolean inTrkInfos = false;
	private boolean inRteInfos = false;
	/** Depth of the author-like containers whose texts are skipped. */
	private int skipDepth = 0;

	/**
	 * Non-null only between start_wpt and end_wpt; while it is set, names and descriptions go to
	 * the waypoint.
	 */
	private PointOfInterest currentPoi = null;
	/**
	 * The rtept or trkpt being read, non-null until its end callback; time and elevation texts go
	 * to it.
	 */
	private GeoPointer currentPoint = null;
	/**
	 * The media being read, between start_media and end_media; while it is set, name and desc
	 * texts are not given to the waypoint.
	 */
	private MediaPoint currentMedia = null;

	@Override
	public void setTrailId(int trailId) {
		this.trailId = trailId;
	}

	@Override
	public int getTrailId() {
		return trailId;
	}

	@Override
	public GPXObject getGPXObject() {
		return gpx;
	}

	// The number parsing is lenient: blank, "null" or malformed text gives the default, and a
	// decimal value is rounded (e.g. "1234.6" gives 1235).
	private static int parseInt(String s, int def) {
		if (s == null) return def;
		try {
			return (int) Math.round(Double.parseDouble(s.trim()));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * A missing, empty or blank lang attribute gives LANG_ALL; otherwise the trimmed value is
	 * used, e.g. " fr " gives "fr".
	 */
	private static String lang(AttributeList a) {
		String lang = a != null ? a.getValue("lang") : null;
		if (lang == null || lang.trim().equals("")) return LANG_ALL;
		return lang.trim();
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	// The track or route whose infos are being read, null outside trkinfos and rteinfos.
	private GPXTrack currentInfos() {
		// trkinfos is checked first; outside both containers the figure handlers below get null
		// and drop their value.
		if (inTrkInfos) return gpx.getTrack();
		if (inRteInfos) return gpx.getRoute();
		return null;
	}

	/**
	 * A missing lat or lon makes trim throw on null; that and a malformed number are both reported
	 * to the parser as one SAXException with the cause attached.
	 */
	private GeoPointer newPoint(AttributeList a) throws SAXException {
		try {
			return new GeoPointer(Double.parseDouble(a.getValue("lat").trim()), Double.parseDouble(a.getValue("lon").trim()));
		} catch (Exception e) {
			throw new SAXException("Invalid point coordinates", e);
		}
	}

	//START Gpx tags
	@Override
	public void start_gpx(AttributeList a) throws SAXException {
	}

	@Override
	public void start_metadata(AttributeList a) throws SAXException {
		inMetadata = true;
	}

	@Override
	public void start_extensions(AttributeList a) throws SAXException {
	}

	@Override
	public void start_wpt(AttributeList a) throws SAXException {
		// Parsing through GeoPointer reuses its coordinate handling; only the latitude and
		// longitude are copied into the new waypoint.
		GeoPointer p = newPoint(a);
		currentPoi = new PointOfInterest(p.getLatitude(), p.getLongitude());
	}

	@Override
	public void start_rte(AttributeList a) throws SAXException {
		inRte = true;
		// The route is created once, so several rte elements all feed the same GPXTrack;
		// start_rteinfos makes the same check.
		if (gpx.getRoute() == null) gpx.setRoute(new GPXTrack());
	}

	@Override
	public void start_rtept(AttributeList a) throws SAXException {
		// rtept and trkpt share currentPoint; end_rtept or end_trkpt decides which list gets it.
		currentPoint = newPoint(a);
	}

	@Override
	public void start_trk(AttributeList a) throws SAXException {
		inTrk = true;
	}

	@Override
	public void start_trkseg(AttributeList a) throws SAXException {
	}

	@Override
	public void start_trkpt(AttributeList a) throws SAXException {
		currentPoint = newPoint(a);
	}

	//END Gpx tags
	@Override
	public void end_gpx() throws SAXException {
	}

	@Override
	public void end_metadata() throws SAXException {
		inMetadata = false;
	}

	@Override
	public void end_extensions() throws SAXException {
	}

	@Override
	public void end_wpt() throws SAXException {
		// Added on close, so the elevation, names and medias read inside the wpt are already on
		// it; clearing currentPoi sends later names back to the track or the document.
		if (currentPoi != null) gpx.getPoints().add(currentPoi);
		currentPoi = null;
	}

	@Override
	public void end_rte() throws SAXException {
		inRte = false;
	}

	@Override
	public void end_rtept() throws SAXException {
		// Added only when the point closes, after its time and elevation texts have been read.
		if (currentPoint != null) gpx.getRoutePoints().add(currentPoint);
		currentPoint = null;
	}

	@Override
	public void end_trk() throws SAXException {
		inTrk = false;
	}

	@Override
	public void end_trkseg() throws SAXException {
	}

	@Override
	public void end_trkpt() throws SAXException {
		// Added only when the point closes, as for route points.
		if (currentPoint != null) gpx.getTrackPoints().add(currentPoint);
		currentPoint = null;
	}

	// START ATTRIBUTES
	@Override
	public void handle_desc(String s, AttributeList a) throws SAXException {
		// Checked in order: waypoint, then gpxinfos, then metadata, then a track or route desc,
		// which is taken only while no description has been set. Within a waypoint, the lang
		// attribute picks the key only inside wptinfos; elsewhere the key is LANG_ALL.
		if (s == null || skipDepth > 0) return;
		if (currentPoi != null) {
			// A desc inside a waypoint's media belongs to the media and is dropped.
			if (currentMedia == null) currentPoi.getDesc().put(inWptInfos ? lang(a) : LANG_ALL, s);
		} else if (inGpxInfos) {
			gpx.getGpxInfoDescr().put(lang(a), s);
		} else if (inMetadata) {
			gpx.setDescr(s);
		} else if ((inTrk || inRte) && gpx.getDescr() == null) {
			// A file without metadata describes itself in its track or route.
			gpx.setDescr(s);
		}
	}

	@Override
	public void handle_sym(String s, AttributeList a) throws SAXException {
		// The waypoint symbol is not kept; the category gives the POI its symbol.
	}

	@Override
	public void handle_type(String s, AttributeList a) throws SAXException {
		// Only a media's type is kept; a waypoint's type names a category and is not read.
		if (currentMedia != null) currentMedia.setType(trim(s));
	}

	@Override
	public void handle_distance(String s, AttributeList a) throws SAXException {
		// The same pattern is used by every track figure below: the value goes to the track inside
		// trkinfos, to the route inside rteinfos, and is dropped elsewhere.
		GPXTrack t = currentInfos();
		if (t != null) t.setDistance(parseInt(s, 0));
	}

	@Override
	public void handle_time(String s, AttributeList a) throws SAXException {
		// Only point times are kept: in metadata or in a waypoint currentPoint is null, so their
		// times are ignored.
		if (currentPoint != null && s != null) currentPoint.setTime(s.trim());
	}

	@Override
	public void handle_elemin(String s, AttributeList a) throws SAXException {
		GPXTrack t = currentInfos();
		if (t != null) t.setEleMin(parseInt(s, 0));
	}

	@Override
	public void handle_title(String s, AttributeList a) throws SAXException {
		if (currentMedia != null) currentMedia.setTitle(s);
	}

	@Override
	public void handle_name(String s, AttributeList a) throws SAXException {
		// Track and route names are taken only while no point is open, so a trkpt or rtept name
		// never renames the track or route.
		if (s == null || skipDepth > 0) return;
		if (currentPoi != null) {
			// A media gets its title through handle_title; a name inside a media is dropped.
			if (currentMedia == null) currentPoi.getName().put(inWptInfos ? lang(a) : LANG_ALL, s);
		} else if (inGpxInfos) {
			gpx.getGpxInfoName().put(lang(a), s);
		} else if (inMetadata) {
			gpx.setName(s);
		} else if (inTrk && currentPoint == null) {
			gpx.getTrack().setName(s);
		} else if (inRte && currentPoint == null) {
			gpx.getRoute().setName(s);
		}
	}

	@Override
	public void handle_year(String s, AttributeList a) throws SAXException {
		// Copyright year: not kept.
	}

	@Override
	public void handle_ele(String s, AttributeList a) throws SAXException {
		// Missing or malformed elevation text is ignored and leaves the elevation untouched; an
		// open point takes it before the waypoint does.
		if (s == null) return;
		float ele;
		try {
			ele = Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return;
		}
		if (currentPoint != null) currentPoint.setElevation(ele);
		else if (currentPoi != null) currentPoi.setElevation(ele);
	}

	@Override
	public void handle_thl(String s, AttributeList a) throws SAXException {
		GPXTrack t = currentInfos();
		// A missing or malformed value gives GPXTrack.THL_UNKNOWN rather than 0, as difficulty
		// does with GPXTrack.DIFFICULTY_UNKNOWN.
		if (t != null) t.setThl(parseInt(s, GPXTrack.THL_UNKNOWN));
	}

	@Override
	public void handle_thg(String s, AttributeList a) throws SAXException {
		GPXTrack t = currentInfos();
		if (t != null) t.setThg(parseInt(s, 0));
	}

	@Override
	public void handle_difficulty(String s, AttributeList a) throws SAXException {
		GPXTrack t = currentInfos();
		if (t != null) t.setDifficulty(parseInt(s, GPXTrack.DIFFICULTY_UNKNOWN));
	}

	@Override
	public void handle_radius(String s, AttributeList a) throws SAXException {
		// Not kept.
	}

	@Override
	public void handle_maxspeed(String s, AttributeList a) throws SAXException {
		// Not kept.
	}

	@Override
	public void handle_characteristic(String s, AttributeList a) throws SAXException {
		// Not kept.
	}

	@Override
	public void handle_elemax(String s, AttributeList a) throws SAXException {
		GPXTrack t = currentInfos();
		if (t != null) t.setEleMax(parseInt(s, 0));
	}

	@Override
	public void start_author(AttributeList a) throws SAXException {
		// A counter rather than a flag, so nested skipped containers end skipping only when the
		// outermost one closes: author gives 1, a link inside it 2, end_link 1, end_author 0.
		skipDepth++;
	}

	@Override
	public void handle_bounds(AttributeList a) throws SAXException {
		// The bounds are computed again from the points.
	}

	@Override
	public void handle_civilite(String s, AttributeList a) throws SAXException {
		// Author details are not kept.
	}

	@Override
	public void handle_firstname(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void start_link(AttributeList a) throws SAXException {
		// A link anywhere, even inside a waypoint, also stops names and descriptions from being
		// kept until end_link.
		skipDepth++;
	}

	@Override
	public void end_link() throws SAXException {
		skipDepth--;
	}

	@Override
	public void handle_url(String s, AttributeList a) throws SAXException {
		// Kept only for a media, and not affected by skipDepth.
		if (currentMedia != null) currentMedia.setUrl(trim(s));
	}

	@Override
	public void start_publisher(AttributeList a) throws SAXException {
		skipDepth++;
	}

	@Override
	public void end_publisher() throws SAXException {
		skipDepth--;
	}

	@Override
	public void start_medias(AttributeList a) throws SAXException {
	}

	@Override
	public void start_media(AttributeList a) throws SAXException {
		// The media's language comes from its lang attribute, or LANG_ALL when that is absent.
		currentMedia = new MediaPoint(lang(a));
	}

	@Override
	public void start_content(AttributeList a) throws SAXException {
	}

	@Override
	public void handle_content(String s, AttributeList a) throws SAXException {
		// Content outside a media is dropped.
		if (currentMedia != null) currentMedia.setContent(s);
	}

	@Override
	public void end_medias() throws SAXException {
	}

	@Override
	public void end_media() throws SAXException {
		// Only a waypoint's medias are kept.
		if (currentMedia != null && currentPoi != null) currentPoi.getMedias().add(currentMedia);
		// Cleared even when the media is dropped, so the next name or desc goes to the waypoint
		// again.
		currentMedia = null;
	}

	@Override
	public void end_content() throws SAXException {
	}

	@Override
	public void end_author() throws SAXException {
		skipDepth--;
	}

	@Override
	public void start_gpxmedia(AttributeList a) throws SAXException {
	}

	@Override
	public void end_gpxmedia() throws SAXException {
	}

	@Override
	public void start_gpxinfos(AttributeList a) throws SAXException {
		inGpxInfos = true;
	}

	@Override
	public void end_gpxinfos() throws SAXException {
		inGpxInfos = false;
	}

	@Override
	public void start_trkinfos(AttributeList a) throws SAXException {
		inTrkInfos = true;
	}

	@Override
	public void end_trkinfos() throws SAXException {
		inTrkInfos = false;
	}

	@Override
	public void start_rteinfos(AttributeList a) throws SAXException {
		// Created here too, so route figures have a GPXTrack to land in even when no rte element
		// came first.
		if (gpx.getRoute() == null) gpx.setRoute(new GPXTrack());
		inRteInfos = true;
	}

	@Override
	public void end_rteinfos() throws SAXException {
		inRteInfos = false;
	}

	@Override
	public void start_source(AttributeList a) throws SAXException {
		skipDepth++;
	}

	@Override
	public void end_source() throws SAXException {
		skipDepth--;
	}

	@Override
	public void start_contact(AttributeList a) throws SAXException {
		skipDepth++;
	}

	@Override
	public void handle_phone(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void handle_fax(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void handle_fonction(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void handle_website(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void handle_email(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void end_contact() throws SAXException {
		skipDepth--;
	}

	@Override
	public void start_adress(AttributeList a) throws SAXException {
		skipDepth++;
	}

	@Override
	public void handle_street(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void handle_number(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void handle_box(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void handle_cp(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void handle_locality(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void handle_country(String s, AttributeList a) throws SAXException {
	}

	@Override
	public void end_adress() throws SAXException {
		skipDepth--;
	}

	@Override
	public void start_copyright(AttributeList a) throws SAXException {
		skipDepth++;
	}

	@Override
	public void handle_text(String s, AttributeList a) throws SAXException {
		// Link and copyright texts are not kept.
	}

	@Override
	public void end_copyright() throws SAXException {
		skipDepth--;
	}

	@Override
	public void start_wptinfos(AttributeList a) throws SAXException {
		inWptInfos = true;
	}

	@Override
	public void end_wptinfos() throws SAXException {
		inWptInfos = false;
	}

	@Override
	public void handle_activitytype(String s, AttributeList a) throws SAXException {
		GPXTrack t = currentInfos();
		// A missing or malformed activity gives 0.
		if (t != null) t.setActivity(parseInt(s, 0));
	}

	@Override
	public void handle_realdistance(String s, AttributeList a) throws SAXException {
		// The distance extension gives the length; the real (3D) distance is not kept.
	}

	@Override
	public void handle_duration(String s, AttributeList a) throws SAXException {
		GPXTrack t = currentInfos();
		// Decimal text is rounded, so "5400.5" gives 5401; missing or malformed text gives 0.
		if (t != null) t.setDuration(parseInt(s, 0));
	}

	@Override
	public void handle_bearing(String s, AttributeList a) throws SAXException {
		// Not kept.
	}

	// END ATTRIBUTES
}
