/*
 * Reverse-geocodes a location with a single WFS GetFeature request. The request asks for every
 * layer whose geometry contains the point, then reads postal and commune fields from the first
 * cite:communes feature. The country code found there decides which administrative layers fill
 * admin_area1 and admin_area2. Forward geocoding returns null, and the one-argument reverseGeocode
 * wraps the result in a map under the key "native".
 */
package com.fenvelin.libs.geocoding;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@Deprecated
public class GeocoderProviderGeoserver implements GeocoderProvider {
	@Override
	public GeocodingResult reverseGeocode(Location location, String mAdminLevel) throws IOException {
		try {
			// The point in the filter is written longitude first, then latitude; lat 48.85 and lng
			// 2.35 become "2.35,48.85". Each parenthesised group in propertyName lists the fields
			// requested from the typeName at the same position, so communes get
			// (country,cp,commune,localite) and admin_ch gets (admin_area1,admin_area2).
			double lat = location.getLatitude();
			String url = "http://geoserver.example:8080" +
					"/geoserver/cite/ows?service=WFS&version=1.0.0" +
					"&request=GetFeature&typeName=cite:communes,cite:departements_fr,cite:regions_fr,cite:regions_be,cite:provinces_be,cite:regions_es,cite:provinces_es,cite:provinces_nl,cite:admin_ch,cite:admin_it" +
					"&propertyName=(country,cp,commune,localite)(departement)(region)(region)(province)(region)(province)(province)(admin_area1,admin_area2)(admin_area1,admin_area2)" +
					"&FILTER=%3CFilter%20xmlns=%22http://www.opengis.net/ogc%22%20xmlns:gml=%22http://www.opengis.net/gml%22%3E%3CContains%3E%3CPropertyName%3Ethe_geom%3C/PropertyName%3E%3Cgml:Point%20srsName=%22EPSG:4326%22%3E%3Cgml:coordinates%3E"+
					location.getLongitude() + "," + lat + "%3C/gml:coordinates%3E%3C/gml:Point%3E%3C/Contains%3E%3C/Filter%3E";
			GLog.v("Requesting for reverse geocoding to geoserver: " + url);
			String response = HttpUtils.getStringFromURL(url);

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new InputSource(new StringReader(response)));
			// Only the first commune feature is used, even if the response holds several.
			Element result = (Element) document.getElementsByTagName("cite:communes").item(0);
			GeocodingResult res = new GeocodingResult();
			res.setCountry(XMLUtils.getStringValueForXMLTag(result, "cite:country"));
			res.setPostalcode(XMLUtils.getStringValueForXMLTag(result, "cite:cp"));
			res.setCommune(XMLUtils.getStringValueForXMLTag(result, "cite:commune"));
			res.setLocalite(XMLUtils.getStringValueForXMLTag(result, "cite:localite"));
			res.setSucceeded(true);

			// Country codes are compared case-sensitively with lowercase values. If the country is
			// null, this equals call throws and the outer catch turns the failure into an
			// IOException. Codes not listed below leave both admin areas unset.
			if (res.getCountry().equals("fr")){
				try {
					// Department and region share one try, so if the department lookup fails the
					// region is never read. The commune-level fields set above are kept in either
					// case.
					result = (Element) document.getElementsByTagName("cite:departements_fr").item(0);
					res.setAdmin_area2(XMLUtils.getStringValueForXMLTag(result, "cite:departement"));
					result = (Element) document.getElementsByTagName("cite:regions_fr").item(0);
					res.setAdmin_area1(XMLUtils.getStringValueForXMLTag(result, "cite:region"));
				} catch (Exception e1){
					e1.printStackTrace();
				}
			} else if (res.getCountry().equals("be")) {
				// Region and province are read in separate try blocks, so a missing region layer
				// still lets the province fill admin_area2.
				try {
					result = (Element) document.getElementsByTagName("cite:regions_be").item(0);
					res.setAdmin_area1(XMLUtils.getStringValueForXMLTag(result, "cite:region"));
				} catch (Exception e1){
					e1.printStackTrace();
				}
				try {
					result = (Element) document.getElementsByTagName("cite:provinces_be").item(0);
					res.setAdmin_area2(XMLUtils.getStringValueForXMLTag(result, "cite:province"));
				} catch (Exception e1){
					e1.printStackTrace();
				}
			} else if (res.getCountry().equals("es")) {
				try {
					result = (Element) document.getElementsByTagName("cite:regions_es").item(0);
					res.setAdmin_area1(XMLUtils.getStringValueForXMLTag(result, "cite:region"));
				} catch (Exception e1){
					e1.printStackTrace();
				}
				try {
					result = (Element) document.getElementsByTagName("cite:provinces_es").item(0);
					res.setAdmin_area2(XMLUtils.getStringValueForXMLTag(result, "cite:province"));
				} catch (Exception e1){
					e1.printStackTrace();
				}
			} else if (res.getCountry().equals("nl")) {
				// For the Netherlands admin_area1 is a fixed name, and only the province is looked
				// up.
				res.setAdmin_area1("Nederland");
				try {
					result = (Element) document.getElementsByTagName("cite:provinces_nl").item(0);
					res.setAdmin_area2(XMLUtils.getStringValueForXMLTag(result, "cite:province"));
				} catch (Exception e1){
					e1.printStackTrace();
				}
			} else if (res.getCountry().equals("ch")) {
				try {
					// Switzerland and Italy read both admin levels from a single layer that has
					// admin_area1 and admin_area2 fields.
					result = (Element) document.getElementsByTagName("cite:admin_ch").item(0);
					res.setAdmin_area1(XMLUtils.getStringValueForXMLTag(result, "cite:admin_area1"));
					res.setAdmin_area2(XMLUtils.getStringValueForXMLTag(result, "cite:admin_area2"));
				} catch (Exception e1){
					e1.printStackTrace();
				}
			} else if (res.getCountry().equals("it")) {
				try {
					result = (Element) document.getElementsByTagName("cite:admin_it").item(0);
					res.setAdmin_area1(XMLUtils.getStringValueForXMLTag(result, "cite:admin_area1"));
					res.setAdmin_area2(XMLUtils.getStringValueForXMLTag(result, "cite:admin_area2"));
				} catch (Exception e1){
					e1.printStackTrace();
				}
			}

			res.setSucceeded(true);
			return res;
		} catch (Exception e){
			throw new IOException(e);
		}

	}

	@Override
	public HashMap<String, GeocodingResult> reverseGeocode(Location location) throws IOException {
		HashMap<String, GeocodingResult> geocodings = new HashMap<String, GeocodingResult>();
		// The admin-level argument is passed as null because the two-argument method does not read
		// it.
		geocodings.put("native", reverseGeocode(location, null));
		return geocodings;
	}

	@Override
	public ArrayList<GeocodingResult> geocode(String address, BBOX bbox) throws IOException {
		// Returning null is tolerated by Geocoder.geocode, which skips null lists, so this
		// provider adds nothing to forward geocoding.
		return null;
	}


	@Override
	public String toString() {
		return "geoserver";
	}
}
