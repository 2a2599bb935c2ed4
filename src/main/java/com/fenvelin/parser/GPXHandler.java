/*
 * Declares the callbacks GPXParser makes while reading a GPX document, grouped by tag. start_
 * methods run when a container tag opens and get its attributes. end_ methods run when it closes,
 * after its children have been delivered. handle_ methods get the whole text of a leaf tag, or
 * null when it is empty, together with that tag's attributes, at its closing tag. Calls arrive in
 * document order and carry no parent information, so an implementation keeps its own state to know
 * which open container a handle_ call belongs to. GPXParser never calls setTrailId, getTrailId or
 * getGPXObject.
 */
package com.fenvelin.parser;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public interface GPXHandler {

	void setTrailId(int trailId);
	int getTrailId();
	GPXObject getGPXObject();
	
	//START Gpx tags
	void start_gpx(AttributeList a)
		throws SAXException;
	/**
	 * Called when metadata opens; its text children such as name, desc or time reach the same
	 * handle_ methods used under wpt and trk, so the handler has to remember that metadata is
	 * open.
	 */
	void start_metadata(AttributeList a)
			throws SAXException;
	void start_extensions(AttributeList a)
			throws SAXException;
	
	void start_wpt(AttributeList a)
	throws SAXException;

	void start_rte(AttributeList a)
	throws SAXException;

	void start_rtept(AttributeList a)
	throws SAXException;

	void start_trk(AttributeList a)
		throws SAXException;

	void start_trkseg(AttributeList a)
		throws SAXException;

	/**
	 * Receives the attribute list straight from the SAX parser, which may reuse it, so lat and lon
	 * must be read during this call; the parser keeps its own copy only for later handle_ calls.
	 */
	void start_trkpt(AttributeList a)
		throws SAXException;

	//END Gpx tags
	void end_gpx()
		throws SAXException;

	/**
	 * Every end_ call comes after the handle_ calls of the tag's children, because the parser
	 * flushes pending text before it pops the closing tag.
	 */
	void end_metadata()
				throws SAXException;
	void end_extensions()
				throws SAXException;
	void end_wpt()
		throws SAXException;

	void end_rte()
		throws SAXException;

	void end_rtept()
		throws SAXException;

	void end_trk()
		throws SAXException;

	void end_trkseg()
		throws SAXException;

	void end_trkpt()
		throws SAXException;
	
	
	// START ATTRIBUTES
	void handle_desc(String s, AttributeList a)
	throws SAXException;

	/**
	 * s is the element text untrimmed, gathered from however many SAX character events it arrived
	 * in and delivered once; null means the element had no text.
	 */
	void handle_sym(String s, AttributeList a)
	throws SAXException;

	void handle_type(String s, AttributeList a)
	throws SAXException;

	void handle_distance(String s, AttributeList a)
	throws SAXException;
	
	void handle_time(String s, AttributeList a)
	throws SAXException;
		
	void handle_elemin(String s, AttributeList a)
	throws SAXException;
	
	void handle_title(String s, AttributeList a)
	throws SAXException;
	
	void handle_name(String s, AttributeList a)
	throws SAXException;
		
	void handle_year(String s, AttributeList a)
	throws SAXException;
			
	void handle_ele(String s, AttributeList a)
	throws SAXException;
		
	void handle_thl(String s, AttributeList a)
	throws SAXException;
		
	void handle_thg(String s, AttributeList a)
	throws SAXException;
			
	void handle_difficulty(String s, AttributeList a)
	throws SAXException;

	void handle_radius (String s, AttributeList a)
	throws SAXException;
			
	void handle_maxspeed(String s, AttributeList a)
	throws SAXException;
	
	void handle_characteristic(String s, AttributeList a)
	throws SAXException;
	
	void handle_elemax(String s, AttributeList a)
	throws SAXException;

	void start_author(AttributeList a)
	throws SAXException;

	/**
	 * Unlike the other handle_ methods this gets no text: it is called at the open tag of bounds,
	 * with only its attributes, and no end call follows.
	 */
	void handle_bounds(AttributeList a)
	throws SAXException;

	void handle_civilite(String s, AttributeList a)
	throws SAXException;

	void handle_firstname(String s, AttributeList a)
	throws SAXException;

	void start_link(AttributeList a)
	throws SAXException;

	void end_link()
		throws SAXException;

	void handle_url(String s, AttributeList a)
	throws SAXException;

	void start_publisher(AttributeList a)
	throws SAXException;

	void end_publisher()
	throws SAXException;

	void start_medias(AttributeList a)
		throws SAXException;

	void start_media(AttributeList a)
		throws SAXException;

	void start_content(AttributeList a)
		throws SAXException;

	/**
	 * content is the one tag that gets all three kinds of call: start_content at its open tag,
	 * handle_content with its text, then end_content.
	 */
	void handle_content(String s, AttributeList a)
	throws SAXException;

	void end_medias()
		throws SAXException;

	void end_media()
		throws SAXException;

	void end_content()
		throws SAXException;

	void end_author()
	throws SAXException;

	void start_gpxmedia(AttributeList a)
		throws SAXException;

	void end_gpxmedia()
		throws SAXException;

	void start_gpxinfos(AttributeList a)
		throws SAXException;

	void end_gpxinfos()
		throws SAXException;

	void start_trkinfos(AttributeList a)
		throws SAXException;

	void end_trkinfos()
		throws SAXException;

	void start_rteinfos(AttributeList a)
		throws SAXException;

	void end_rteinfos()
		throws SAXException;

	void start_source(AttributeList a)
		throws SAXException;

	void end_source()
	throws SAXException;

	void start_contact(AttributeList a)
	throws SAXException;

	void handle_phone(String s, AttributeList a)
	throws SAXException;

	void handle_fax(String s, AttributeList a)
	throws SAXException;

	void handle_fonction(String s, AttributeList a)
	throws SAXException;

	void handle_website(String s, AttributeList a)
	throws SAXException;

	void handle_email(String s, AttributeList a)
	throws SAXException;

	void end_contact()
	throws SAXException;

	void start_adress(AttributeList a)
		throws SAXException;

	void handle_street(String s, AttributeList a)
	throws SAXException;

	void handle_number(String s, AttributeList a)
	throws SAXException;

	void handle_box(String s, AttributeList a)
	throws SAXException;

	void handle_cp(String s, AttributeList a)
	throws SAXException;

	void handle_locality(String s, AttributeList a)
	throws SAXException;

	void handle_country(String s, AttributeList a)
	throws SAXException;

	void end_adress()
		throws SAXException;

	void start_copyright(AttributeList a)
	 throws SAXException;

	void handle_text(String s, AttributeList a)
	 throws SAXException;
	 
	void end_copyright()
	 throws SAXException;

	void start_wptinfos(AttributeList a)
		throws SAXException;

	void end_wptinfos()
		throws SAXException;

	void handle_activitytype(String s, AttributeList a)
	 throws SAXException;

	void handle_realdistance(String s, AttributeList a)
	 throws SAXException;

	void handle_duration(String s, AttributeList a)
	 throws SAXException;

	void handle_bearing(String s, AttributeList a)
	 throws SAXException;


	// END ATTRIBUTES
}
