/*
 * Converts between parsed GPX data and the persistence entities, in both directions. convertTrail
 * turns a GPXObject into a Trails: per-language names and descriptions or single-value fallbacks,
 * a JTS LineString trace, a parallel trace whose z holds epoch milliseconds, track statistics with
 * route fallbacks, waypoints through convertPoi, and a category looked up through an EntityManager
 * passed as Object. convertPoi sends each media item either to a Medias entity or, for text and
 * web items, into escaped HTML appended to the POI description. getGPXExport goes the other way,
 * building a GPX 1.1 DOM from a Trails.
 */
package com.fenvelin.belveria.converters;

import com.fenvelin.libs.maps.AbstractHgtReader;
import com.fenvelin.libs.util.DateUtils;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXTrack;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.parser.MediaPoint;
import com.fenvelin.parser.PointOfInterest;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.Medias;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.belveria.entities.TrailsCategories;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GPXMConverter {
	
	
	
	/**
	 * Without an EntityManager, convertCategory returns null, so a nonzero activity still adds a
	 * TrailsCategories, but its category is null.
	 */
	public static Trails convertTrail(GPXObject t_gpx) {
		return convertTrail(null,t_gpx);
	}
	/**
	 * em is only used when the activity is nonzero; it is then cast to EntityManager inside
	 * convertCategory, so any other object type would fail there.
	 */
	public static Trails convertTrail(Object em, GPXObject t_gpx) {
		Trails trail = new  Trails();
		
		//TODO: mettre ça en paramètre public de la méthode ou se baser sur le user concerné par l'import pour déterminer
		// le status de départ
		trail.setStatus("private");
		
		// Nom
		if(t_gpx.getGpxInfoName().size()>0) {
			//Multilangue, on reprend les traductions :
			String lang;
			String name;
			// Per-language names win. Otherwise the first non-blank of the GPX name, the track
			// name and the route name is set for all languages, and if all are blank the trail has
			// no name.
			for(Map.Entry<String, String> trsln : t_gpx.getGpxInfoName().entrySet()) {
				lang = trsln.getKey();
				name = trsln.getValue();
				trail.setName(lang, name);
			}
		} else {
			//pas Multilangue :
			if(!StringUtils.nullToBlank(t_gpx.getName()).equals("")) {
				//Nom de trace explicite
				trail.setNameAll(t_gpx.getName());
			} else if(t_gpx.getTrack()!=null && !StringUtils.nullToBlank(t_gpx.getTrack().getName()).equals("")) {
				trail.setNameAll(t_gpx.getTrack().getName());
			} else if(t_gpx.getRoute()!=null && !StringUtils.nullToBlank(t_gpx.getRoute().getName()).equals("")) {
				trail.setNameAll(t_gpx.getRoute().getName());
			}
		}
		
		//Description
		if(t_gpx.getGpxInfoDescr().size()>0) {
			String lang;
			String desc;
			for(Map.Entry<String, String> trsld : t_gpx.getGpxInfoDescr().entrySet()) {
				lang= trsld.getKey();
				desc=trsld.getValue();
				trail.setDesc(lang,desc);
			}
		} else if(!StringUtils.nullToBlank(t_gpx.getDescr()).equals("")){
			trail.setDescAll(t_gpx.getDescr());
		}
		
		// Trace (LineString)
		Vector<GeoPointer> gPoints = t_gpx.getTrailPoints();
		// A one-point trace is skipped, because a JTS LineString needs zero points or at least
		// two.
		if(gPoints!=null && gPoints.size()>1) {
			List<Coordinate> coords = new ArrayList<Coordinate>(gPoints.size());
			List<Coordinate> coordsTime = new ArrayList<Coordinate>(gPoints.size());
			Iterator<GeoPointer> it = gPoints.iterator();
			while(it.hasNext()) {
				GeoPointer gto = it.next();
				// An elevation of NaN or -9999 counts as missing, so a 2D coordinate is built,
				// whose z is NaN in JTS.
				coords.add(!Float.isNaN(gto.getElevation()) && gto.getElevation()!=-9999 ? new Coordinate(gto.getLongitude(),gto.getLatitude(),gto.getElevation()) : new Coordinate(gto.getLongitude(),gto.getLatitude()));
				// The timestamp is stored in the z of a second coordinate list, which keeps it
				// aligned index by index with the geometry trace; a missing or unparsable time
				// gives 0.
				double timeUnix=0;
				String time = gto.getTime();
				if(time!=null && !time.equals("")) {
					try {
						// The epoch milliseconds pass through a string into a double; values such
						// as 1500000000000 are far below 2^53, so they stay exact.
						timeUnix= Double.parseDouble(String.valueOf(DateUtils.parseDateTime(time).getTimeInMillis()));
					}catch(Exception e) {
						timeUnix=0;
					}
				}
				coordsTime.add(new Coordinate(gto.getLongitude(),gto.getLatitude(),timeUnix));
			}
			// Both lists received exactly one coordinate per point, so arrays sized gPoints.size()
			// are filled completely.
			Coordinate[] coordinates = new Coordinate[gPoints.size()];
			coords.toArray(coordinates);
			trail.setTrace(new GeometryFactory().createLineString(coordinates));
			
			Coordinate[] coordinatesTime = new Coordinate[gPoints.size()];
			coordsTime.toArray(coordinatesTime);
			trail.setTrace_xym(new GeometryFactory().createLineString(coordinatesTime));
		}
		
		// Longueur total
		int il = t_gpx.getTrack().getDistance();
		// A track distance of 0 or less falls back to the route. If the result is still not
		// positive, length stays unset.
		if(il<=0 && t_gpx.getRoute()!=null) {
			il = t_gpx.getRoute().getDistance();
		}
		if(il>0) {
			trail.setLength(il);
		}
		
		// Total elevation gain (TEG)
		int iteg = t_gpx.getTrack().getThg();
		// Ascent follows the same rule as distance: a non-positive track value falls back to the
		// route, and only a positive result is stored.
		if(iteg<=0 && t_gpx.getRoute()!=null) {
			iteg = t_gpx.getRoute().getThg();
		}
		if(iteg>0) {
			trail.setAscent(iteg);
		}
		
		// Total elevation lost (TEL)
		int itel = t_gpx.getTrack().getThl();
		// For descent, only 0 and GPXTrack.THL_UNKNOWN count as missing, so a negative value is
		// kept and stored, unlike ascent.
		if((itel==0 || itel==GPXTrack.THL_UNKNOWN) && t_gpx.getRoute()!=null) {
			itel = t_gpx.getRoute().getThl();
		}
		if(itel!=0 && itel!=GPXTrack.THL_UNKNOWN) {
			trail.setDescent(itel);
		}
		
		// Minimal elevation (Min Alt)
		int iminea = t_gpx.getTrack().getEleMin();
		// Minimum and maximum elevation have no route fallback, and 0 is treated as unknown, so a
		// true sea-level value is dropped.
		if(iminea!=0) {
			trail.setMinAlt(iminea);
		}
		
		// Maximal elevation (Max Alt)
		int imaxea = t_gpx.getTrack().getEleMax();
		if(imaxea!=0) {
			trail.setMaxAlt(imaxea);
		}
		
		//Pois
		Pois p;
		Vector<PointOfInterest> gps =t_gpx.getPoints();
		Medias singleMedia;
		if(gps!=null) {
			Iterator<PointOfInterest> iut = gps.iterator();
			while(iut.hasNext()) {
				PointOfInterest gp = iut.next();
				p = convertPoi(gp);
				// A POI that reports a single photo goes to the trail as a media item instead of a
				// POI, and its other fields are dropped. A plain POI is kept only when it is not
				// blank.
				singleMedia = p.getSinglePhoto();
				if(singleMedia==null) {
					//On n'ajoute que les POI de type "Poi" qui ne sont pas vide
					if(!p.isPoiBlank()) {
						trail.addPoi(p);
					}
				} else {
					trail.addMedia(singleMedia);
				}
			}
		}


		// Category
		int icat = t_gpx.getTrack().getActivity();
		// An activity of 0 means no category; the route's activity is tried before giving up.
		if(icat==0 && t_gpx.getRoute()!=null) {
			icat = t_gpx.getRoute().getActivity();
		}
		if(icat!=0) {
			Categories MainCat = convertCategory(em,icat);
			TrailsCategories tCategory = new TrailsCategories();
			tCategory.setCategories(MainCat);
			
			// duration
			int dur = t_gpx.getTrack().getDuration();
			if(dur<=0 && t_gpx.getRoute()!=null) {
				dur = t_gpx.getRoute().getDuration();
			}
			if(dur>0) {
				tCategory.setDuration(dur);
			}

			// difficulty
			int dif = t_gpx.getTrack().getDifficulty();
			// Here the fallback runs only for a negative difficulty, because 0 is a valid level.
			// convertDifficulty then turns anything outside 0..4 into null.
			if(dif<0 && t_gpx.getRoute()!=null) {
				dif = t_gpx.getRoute().getDifficulty();
			}
			tCategory.setDifficulty(convertDifficulty(dif));
			
			trail.getTrailsCategoriesCollection().add(tCategory);
		}
		
		
		return trail;
	}
	
	/**
	 * Appends one block to the POI's HTML description in the media's language. The title div is
	 * left out when the title is blank or whitespace. A null content is escaped to the text
	 * "null".
	 */
	public static void addTextMedia(Pois p, MediaPoint mp) {
		if(StringUtils.nullToBlank(mp.getTitle()).trim().equals("")) {
			// pas de titre
			p.appendToDescHtml(
					mp.getLang(),
					"<div class=\"poi-text\"><div class=\"content\">"+escapeHtml(mp.getContent())+"</div></div>"
			);
		}else {
			p.appendToDescHtml(
					mp.getLang(),
					"<div class=\"poi-text\"><div class=\"title\">"+escapeHtml(mp.getTitle())+"</div><div class=\"content\">"+escapeHtml(mp.getContent())+"</div></div>"
			);
		}
	}
	public static void addLinkMedia(Pois p, MediaPoint mp) {
		if(StringUtils.nullToBlank(mp.getTitle()).trim().equals("")) {
			// pas de titre
			p.appendToDescHtml(
					mp.getLang(),
					"<div class=\"poi-link\"><div class=\"content\">"+linkHtml(mp.getUrl())+"</div></div>"
			);
		}else {
			p.appendToDescHtml(
					mp.getLang(),
					"<div class=\"poi-link\"><div class=\"title\">"+escapeHtml(mp.getTitle())+"</div><div class=\"content\">"+linkHtml(mp.getUrl())+"</div></div>"
			);
		}
	}
	/**
	 * Replaces the five HTML-special characters. For example, a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. A null input returns the literal text "null", not an empty string.
	 */
	private static String escapeHtml(String s) {
		if(s==null) return "null";
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	private static String linkHtml(String url) {
		// The escaped text is used for both the href and the visible text, so quotes in the URL
		// cannot end the attribute.
		String text = escapeHtml(url);
		if(url==null) return text;
		String u = url.trim();
		int colon = u.indexOf(':');
		boolean linkable = true;
		if(colon>=0) {
			String beforeColon = u.substring(0, colon);
			if(beforeColon.indexOf('/')<0 && beforeColon.indexOf('?')<0 && beforeColon.indexOf('#')<0) {
				String scheme = beforeColon.toLowerCase(Locale.ROOT);
				linkable = scheme.equals("http") || scheme.equals("https");
			}
		}
		return linkable ? "<a href=\""+text+"\">"+text+"</a>" : text;
	}
	/**
	 * Builds a private Pois from a parsed point. Names and descriptions are copied per language.
	 * Media items with a null or unknown type are ignored.
	 */
	public static Pois convertPoi(PointOfInterest gp) {
		Pois p = new Pois();
		
		//TODO: mettre ça en paramètre public de la méthode ou se baser sur le user concerné par l'import pour déterminer
		// le status de départ
		p.setStatus("private");
		
		Vector<MediaPoint> mps = gp.getMedias();
		MediaPoint mp=null;
		//Title
		for(Map.Entry<String, String> trsl : gp.getName().entrySet()) {
			p.setName(trsl.getKey(),trsl.getValue());
		}
		//Description texte
		for(Map.Entry<String, String> trsl : gp.getDesc().entrySet()) {
			p.setDesc(trsl.getKey(),trsl.getValue());
			// The HTML description is seeded with the escaped plain description only when media
			// items exist, so text and link blocks added below come after it.
			if(mps!=null && !mps.isEmpty()) {
				p.setDescHtml(trsl.getKey(), "<div class=\"poi-desc\">"+escapeHtml(trsl.getValue())+"</div>");
			}
		}
		//Medias
		if(mps!=null) {
			Iterator<MediaPoint> itmp = mps.iterator();
			while(itmp.hasNext()) {
				mp = itmp.next();
				if(mp.getType()==null) {
					// null , riend trouvé
				} else if(mp.getType().equals("Image")
						|| mp.getType().equals("Video")
						|| mp.getType().equals("Audio")) {
					//Media Image/Video/Audio
					p.addMedia(convertMedia(mp));
				} else if(mp.getType().equals("Text")) {
					addTextMedia(p,mp);
				} else if(mp.getType().equals("Web")) {
					addLinkMedia(p,mp);
				}
			}
		}
		//GPS coordinates
		Coordinate coord = !Float.isNaN(gp.getElevation()) && gp.getElevation()!=-9999 ? new Coordinate(gp.getLon()/1E06,gp.getLat()/1E06,gp.getElevation()) : new Coordinate(gp.getLon()/1E06,gp.getLat()/1E06);
		// Longitude and latitude are scaled down by 1E06 before the point is built; for example,
		// 48856000 becomes 48.856. Elevation uses the same NaN/-9999 rule as the trail points.
		p.setLocation(new GeometryFactory().createPoint(coord));
		
		//Specifique à une trace
		p.setTrailsSpecific(0);
		return p;
	}
	
	/**
	 * Maps the GPX media type to the entity's type; any other type leaves the type unset. The type
	 * must not be null; convertPoi only calls this for the three handled types.
	 */
	public static Medias convertMedia(MediaPoint mp) {
		Medias m = new Medias();
		if(mp.getType().equals("Image")) {
			m.setType("photo");
		} else if(mp.getType().equals("Video")) {
			m.setType("video");
		} else if(mp.getType().equals("Audio")) {
			m.setType("sound");
		}
		m.setUrl(mp.getUrl());
		return m;
	}
	
	/**
	 * Returns null without an EntityManager. A null category is looked up as 0, and 11 is remapped
	 * to 6 before the lookup.
	 */
	public static Categories convertCategory(Object em, Integer cat) {
		if(em==null) return null;
		if(cat ==null) {
			cat=0;
		}
		
		//Les numérots correspondent à l'ancienne base Sitytrails mySQL, à dans l'attribut matching_oldsitytrail
		if(cat ==11) {
			cat=6;
		}
		
		return Categories.getCategoryByMatchingOldSitytrail((EntityManager)em,cat);

	}
	
	/**
	 * Keeps difficulties 0 to 4 as they are and maps every other value, such as -1 or 5, to null.
	 */
	public static Integer convertDifficulty(Integer dif) {
		if(dif == null ) {
			return null;
		}
		switch(dif) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			return dif;
		default:
			return null;
		}
	}
	
	// lang : la langue de la sortie
	public static Document getGPXExport(Trails gpx, String lang, boolean extensions, String prefixeName, AbstractHgtReader hgtReader) throws ParserConfigurationException {
		//ouverture & creation du doc
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // The trail name and description are resolved once, inside the metadata block, and then
	    // reused for the trk element. Waypoints follow the metadata, and the track comes last.
	    DocumentBuilder db = dbf.newDocumentBuilder();
	  
	    Document doc = db.newDocument();
	    String content;
	    String name=null;
	    String desc=null;
	    String poi_name;
	    String poi_desc;
	    TrailsCategories mainCategory;
	    
	    //Racine : gpx
	    Element root = doc.createElement("gpx");
	    root.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
	    root.setAttribute("creator", "Fenvelin");
	    root.setAttribute("version", "1.1");
	    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	    root.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
	    
	    ArrayList<Pois> p;
	    // Metadata, and with it the name and description reused by trk, is produced only when the
	    // trail has a trace; with no trace, both stay null.
	    if(gpx.getTrace()!=null) {
		    //metadata
	    	Element xMetadata = doc.createElement("metadata");
		    if((name = gpx.getName(lang,true))!=null) {
		    	Element xName = doc.createElement("name");
				xName.appendChild(doc.createCDATASection(prefixeName+name));
				xMetadata.appendChild(xName);
		    }
		    if((desc = gpx.getDesc(lang,true))!=null) {
		    	Element xDesc = doc.createElement("desc");
				xDesc.appendChild(doc.createCDATASection(desc));
				xMetadata.appendChild(xDesc);
		    }
			
			if(extensions) {
				//extensions
				Element xExtensions = doc.createElement("extensions");
				
				//gpxmedias
				Element xGpxmedia = doc.createElement("gpxmedia");
				//gpxinfo
				Element xGpxInfos = doc.createElement("gpxinfos");
				
				//Name 
				for(Map.Entry<String,String> tn :gpx.getNames().entrySet()) {
					// Only names in languages accepted by
					// isLanguageSupportedInOldSityTrailPlatform are written; other translations
					// are silently dropped from the extensions.
					if(isLanguageSupportedInOldSityTrailPlatform(tn.getKey())) {
						// On ignore les langues non supportées
						Element xName = doc.createElement("name");
						xName.setAttribute("lang", tn.getKey());
						xName.appendChild(doc.createCDATASection(tn.getValue()));
						xGpxInfos.appendChild(xName);
					}
				}
				//Desc
				for(Map.Entry<String,String> td :gpx.getDescs().entrySet()) {
					if(isLanguageSupportedInOldSityTrailPlatform(td.getKey())) {
						// On ignore les langues non supportées
						Element xDesc = doc.createElement("desc");
						xDesc.setAttribute("lang", td.getKey());;
						xDesc.appendChild(doc.createCDATASection(td.getValue()));
						xGpxInfos.appendChild(xDesc);
					}
				}
				//--gpxinfo
				xGpxmedia.appendChild(xGpxInfos);
				//--gpxmedia
				xExtensions.appendChild(xGpxmedia);
				xMetadata.appendChild(xExtensions);
			}
			//--metadata
			root.appendChild(xMetadata);
	    }
		
		/* Waypoints */
		p = gpx.getPois();
		// With extensions, each trail media item that has a location is wrapped in a new Pois
		// named after its media type, so it is exported as a waypoint carrying that media.
		if(extensions) {
			//On ajoute les medias en poi que si extension
			Iterator<Medias> iima = gpx.getMedias(false).iterator();
			Medias im;
			Pois poi;
			while(iima.hasNext()) {
				im = iima.next();
				if(im.getLocation()!=null) {
					poi = new Pois();
					poi.setLocation(im.getLocation());
					poi.setNameAll(im.getType());
					poi.addMedia(im);
					p.add(poi);
				}
				
			}
		}
		Element xSym = doc.createElement("sym");
		Iterator<Pois> it = p.iterator();
		while(it.hasNext()) {
			Pois gp = it.next();
			// Waypoints without a location are skipped entirely, because lat and lon attributes
			// cannot be written for them.
			if(gp.getLocation()!=null) {
				Element xP = doc.createElement("wpt");
			    xP.setAttribute("lat", ""+gp.getLatitude());
			   	xP.setAttribute("lon", ""+gp.getLongitude());
			   	
			   	// Name 
			   	if((poi_name = gp.getName(lang,true))!=null) {
			    	Element xPName = doc.createElement("name");
			    	xPName.appendChild(doc.createCDATASection(poi_name));
					xP.appendChild(xPName);
			    }
			   	// Description 
			   	if((poi_desc = gp.getDesc(lang,true))!=null) {
			    	Element xPDesc = doc.createElement("desc");
			    	xPDesc.appendChild(doc.createCDATASection(poi_desc));
			    	xP.appendChild(xPDesc);
			  	}
			   	
			   	// type/category
				if(gp.getMainCategory()!=null) {
					Element xPType = doc.createElement("type");
			    	xPType.appendChild(doc.createCDATASection(gp.getMainCategory().getName(lang,true)));
			    	xP.appendChild(xPType);
				}
				
			   	/* Extensions (on n'exporte pas si l'extension n'est pas activée)*/
				if(extensions) {
					/* Extensions */
					Element xEx = doc.createElement("extensions");
					//gpxmedias
					Element  xGpxmedia = doc.createElement("gpxmedia");
					//gpxinfo
					Element xGpxInfos = doc.createElement("wptinfos");
					
					// On ajoute le SYM en 1er
					if(gp.getMainCategoryUrlSymbol()!=null) {
						xSym = doc.createElement("sym");
						xSym.appendChild(doc.createCDATASection(gp.getMainCategoryUrlSymbol()));
						xGpxInfos.appendChild(xSym);
					}

					//Name 
					for(Map.Entry<String,String> tn :gp.getNames().entrySet()) {
						if(isLanguageSupportedInOldSityTrailPlatform(tn.getKey())) {
							Element xName = doc.createElement("name");
							xName.setAttribute("lang", tn.getKey());
							xName.appendChild(doc.createCDATASection(tn.getValue()));
							xGpxInfos.appendChild(xName);
						}
						
					}
					//Desc
					for(Map.Entry<String,String> td :gp.getDescs().entrySet()) {
						if(isLanguageSupportedInOldSityTrailPlatform(td.getKey())) {
							Element xDesc = doc.createElement("desc");
							xDesc.setAttribute("lang", td.getKey());
							xDesc.appendChild(doc.createCDATASection(td.getValue()));
							xGpxInfos.appendChild(xDesc);
						}
					}
					//--gpxinfo
					xGpxmedia.appendChild(xGpxInfos);
					/* Medias du poi */
					if(gp.getMedias().size()>0) {
						Element  xGpxmedias = doc.createElement("medias");
						Iterator<Medias> itmed = gp.getMedias().iterator();
						Medias m;
						while(itmed.hasNext()) {
							m = itmed.next();
							Element xGpxmedia2 = doc.createElement("media");
							// Every media is tagged with the language "all", and its title is a
							// single-space CDATA.
							xGpxmedia2.setAttribute("lang", "all");
							
							//[type]
					  		Element xType = doc.createElement("type");
					  		content = m.getType();
					  		// Only "photo" is mapped back to the GPX name "Image"; "video" and
					  		// "sound" are written unchanged.
					  		if(content!=null && content.equals("photo")) {
					  			content="Image";
					  		}
					  		xType.appendChild(doc.createTextNode(content));
					  		xGpxmedia2.appendChild(xType);
					  		
					  		//[title]
					  		Element xTitle = doc.createElement("title");
					  		xTitle.appendChild(doc.createCDATASection(" "));
					  		xGpxmedia2.appendChild(xTitle);
					  		
					  		//[url]
					  		Element xGpxUrl = doc.createElement("url");
					  		xGpxUrl.appendChild(doc.createCDATASection(m.getUrl()));
					  		xGpxmedia2.appendChild(xGpxUrl);
					  		//--media
					  		xGpxmedias.appendChild(xGpxmedia2);
						}
						//--medias
						xGpxmedia.appendChild(xGpxmedias);
					}
					//--gpxmedia
					xEx.appendChild(xGpxmedia);
					//--extensions
					xP.appendChild(xEx);
				}
			   	
				//--wpt
				root.appendChild(xP);
			}
		}
		
		//trk (trace)
		if(gpx.getTrace()!=null) {
		    Element xT = doc.createElement("trk");
		    /* name */
		    if(name!=null) {
		    	Element xTName = doc.createElement("name");
			    xTName.appendChild(doc.createCDATASection(prefixeName+name));
			    xT.appendChild(xTName);
		    }
		    
		    /* desc */
		    if(desc!=null) {
			    Element xTDesc = doc.createElement("desc");
			    xTDesc.appendChild(doc.createCDATASection(desc));
			    xT.appendChild(xTDesc);
		    }
		    
		    if(extensions) {
			    /* extensions */
			    Element xEx = doc.createElement("extensions");
			    
			    //gpxmedias
				Element  xGpxmedia = doc.createElement("gpxmedia");
				//trkinfo
				Element xTrkInfos = doc.createElement("trkinfos");
					/* Tags spécifiques */
					mainCategory = gpx.getMainTrailsCategories();
					// Duration and difficulty come from the main trails category and are written
					// through string concatenation, so a null value appears as the text "null".
					if(mainCategory!=null) {
						//duration
				  		Element xDuration = doc.createElement("duration");
				  		xDuration.appendChild(doc.createTextNode(mainCategory.getDuration()+""));
				  		xTrkInfos.appendChild(xDuration);
				  		
				  		//difficulty
				  		Element xDificulty = doc.createElement("difficulty");
				  		xDificulty.appendChild(doc.createTextNode(mainCategory.getDifficulty()+""));
				  		xTrkInfos.appendChild(xDificulty);
				  		
				  		//principal activity type
						if(mainCategory.getCategories().getMatchingOldSitytrail()!=null) {
							//Categorie importé et non null
							Element xActivitytype = doc.createElement("activitytype");
					  		xActivitytype.appendChild(doc.createTextNode(mainCategory.getCategories().getMatchingOldSitytrail()+""));
					  		xTrkInfos.appendChild(xActivitytype);
						}
					}
					//-distance
			  		Element xDistance = doc.createElement("distance");
			  		// The statistics are always written when extensions are on, even when they
			  		// were never set during import.
			  		xDistance.appendChild(doc.createTextNode(gpx.getLength()+""));
			  		xTrkInfos.appendChild(xDistance);
			  		
			  		//-elemax
			  		Element xElemax = doc.createElement("elemax");
			  		xElemax.appendChild(doc.createTextNode(gpx.getMaxAlt()+""));
			  		xTrkInfos.appendChild(xElemax);
			  		//-elemin
			  		Element xElemin = doc.createElement("elemin");
			  		xElemin.appendChild(doc.createTextNode(gpx.getMinAlt()+""));
			  		xTrkInfos.appendChild(xElemin);
			  		//-thg
			  		Element xThg = doc.createElement("thg");
			  		xThg.appendChild(doc.createTextNode(gpx.getAscent()+""));
			  		xTrkInfos.appendChild(xThg);
			  		//-thl
			  		Element xThl= doc.createElement("thl");
			  		xThl.appendChild(doc.createTextNode(gpx.getDescent()+""));
			  		xTrkInfos.appendChild(xThl);
					//--trkinfo
					xGpxmedia.appendChild(xTrkInfos);
				//--gpxmedia
				xEx.appendChild(xGpxmedia);
			    //-extensions
			    xT.appendChild(xEx);
		    }
		    
		    /* segments */
		    Element xTs = doc.createElement("trkseg");
		    if(gpx.getTrace()!=null) {
			    Coordinate[] tps = gpx.getTrace().getCoordinates();
			    
			    Coordinate[] tpsTime;
			    // The time trace may be absent; then every point gets time 0, and no time element
			    // is written.
			    if(gpx.getTrace_xym()!=null) {
				    tpsTime = gpx.getTrace_xym().getCoordinates();
			    } else {
			    	tpsTime = null;
			    }
			    
			    double valLatProj;
			    double valLonProj;
			    double ele;
			    double timeUnix;
			    for(int i=0;i<tps.length;i++) {
			    	// In the stored coordinates, x is longitude and y is latitude, as built in
			    	// convertTrail.
			    	valLatProj = tps[i].y;
			    	valLonProj = tps[i].x;
			    	ele = tps[i].z;
			    	timeUnix =0;
			    	
			    	
			    	if(tpsTime!=null) {
				    	try {
				    		// The catch covers a time trace shorter than the geometry trace: any
				    		// missing index gives time 0.
				    		timeUnix = tpsTime[i].z;
				    	}catch(Exception e) {
				    		timeUnix = 0;
				    	}
			    	}
			    	
				    Element xTp = doc.createElement("trkpt");
				    xTp.setAttribute("lat", ""+valLatProj);
				   	xTp.setAttribute("lon", ""+valLonProj);
				   	
				   	// When an elevation reader is given, its value replaces the stored z for every
				   	// point. A NaN result, like the NaN z of a 2D coordinate, suppresses the ele
				   	// element.
				   	if(hgtReader!=null) {
				   		//Essai réucpération altitude à partir de hgtDB
				   		ele = hgtReader.getElevationFromHgt(valLatProj, valLonProj);
				   	}
				   	
				   	if(!Double.isNaN(ele)) {
					   	Element xEle = doc.createElement("ele");
					   	xEle.appendChild(doc.createTextNode(ele+""));
					   	xTp.appendChild(xEle);
				   	}
				   	// A time of 0 (unknown) or NaN is skipped. Other values are epoch milliseconds
				   	// formatted as an xsd:dateTime in GMT; for example, 1500 is 1.5 seconds after
				   	// the Unix epoch.
				   	if(timeUnix!=0 && !Double.isNaN(timeUnix)) {	   		
				   		Calendar cd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				   		cd.setTimeInMillis((long)timeUnix);
				    	Element xTime = doc.createElement("time");
					   	String dt = DatatypeConverter.printDateTime(cd);
					   	
					   	xTime.appendChild(doc.createTextNode(dt));
					   	xTp.appendChild(xTime);
				   	}
				    xTs.appendChild(xTp);
					
			    }
		    }
		    xT.appendChild(xTs);
		    
		    //--trk
			root.appendChild(xT);
		}
		 
	    //--gpx
		doc.appendChild(root);
		
		return doc;
	}
	
	/**
	 * Exact, case-sensitive match against five codes, so "FR" and null are both rejected.
	 */
	public static boolean isLanguageSupportedInOldSityTrailPlatform(String lang) {
		if(lang==null) return false;
		return (lang.equals("fr")
				|| lang.equals("en")
				|| lang.equals("nl")
				|| lang.equals("de")
				|| lang.equals("it"));
	}
}
