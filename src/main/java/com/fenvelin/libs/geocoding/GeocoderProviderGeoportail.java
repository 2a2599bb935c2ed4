/*
 * Geocodes a free-form address through an OpenLS geocoding service: the address is wrapped in an
 * XML GeocodeRequest, POSTed with HttpUtils, and the XML reply is parsed with a DOM builder that
 * refuses DOCTYPE declarations. Each GeocodedAddress element becomes one GeocodingResult holding
 * its coordinates, its importance and a label built from its Place elements. Reverse geocoding is
 * not available and throws UnsupportedOperationException.
 */
package com.fenvelin.libs.geocoding;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.HttpUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Deprecated
public class GeocoderProviderGeoportail implements GeocoderProvider {
	/**
	 * Geocode an address. This performs a geocoding on a user-entered address
	 *
	 * @param address
	 *            The address to geocode
	 * @param bbox
	 *            The search area
	 * @return The list of results returned by the provider.
	 * @throws IOException
	 *             if the request or the parsing of the response fails
	 * @see GeocodingResult
	 */
	@Override
	public ArrayList<GeocodingResult> geocode(String address, BBOX bbox) throws IOException {
		// Every failure in the block, whether network, XML parsing, a cast, or a number parse, is
		// rethrown as an IOException at the end, which Geocoder.geocode catches so it can go on
		// with the next provider.
		try {
			ArrayList<GeocodingResult> res = new ArrayList<GeocodingResult>();
			// The address is escaped before it is placed between the freeFormAddress tags, so
			// characters such as & or < in user input cannot break the request body.
			String query =
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><XLS xmlns:xls=\"http://www.opengis.net/xls\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns=\"http://www.opengis.net/xls\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"1.2\" xsi:schemaLocation=\"http://www.opengis.net/xls http://schemas.opengis.net/ols/1.2/olsAll.xsd\"><RequestHeader/><Request requestID=\"1\" version=\"1.2\" methodName=\"LocationUtilityService\"><GeocodeRequest returnFreeForm=\"false\"><Address countryCode=\"PositionOfInterest\"><freeFormAddress>"
							+ escapeXml(address) + "</freeFormAddress></Address></GeocodeRequest></Request></XLS>";
			String key = "YOUR_GEOPORTAIL_KEY";
			String resp =
					HttpUtils.getStringFromURLPOST("https://wxs.ign.fr/calcul/geoportail/ols", query, "application/xml", key, false);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new InputSource(new StringReader(resp)));
			NodeList nl = document.getElementsByTagName("GeocodedAddress");
			for (int i = 0; i < nl.getLength(); i++) {
				GeocodingResult gr = new GeocodingResult();
				Element ad = (Element) nl.item(i);
				Element pos = (Element) (ad.getElementsByTagName("gml:pos").item(0));
				// The gml:pos text is split on a single space, and the first token is read as
				// latitude and the second as longitude; "48.85 2.35" gives lat 48.85 and lng 2.35.
				// A missing pos, or a "?" from getCharacterDataFromElement, makes the whole call
				// fail.
				String[] coordinates = GeocoderProviderGeoportail.getCharacterDataFromElement(pos).split(" ");
				gr.setLatitude(Double.parseDouble(coordinates[0]));
				gr.setLongitude(Double.parseDouble(coordinates[1]));
				NodeList place = ad.getElementsByTagName("Place");
				int len = place.getLength();
				// These default to empty strings so the label can always be built; with only
				// Municipality "Paris" the name becomes "Paris ( -  - )".
				String name = "";
				String region = "";
				String commune = "";
				String nature = "";
				// When several Place elements share a type, the last one wins. Importance is set
				// only if such a Place exists, and text that does not parse as an integer gives
				// -1.
				for (int k = 0; k < len; k++) {
					Element temp = (Element) place.item(k);
					String attribute = temp.getAttribute("type");
					if (attribute.equals("Municipality")) {
						name = GeocoderProviderGeoportail.getCharacterDataFromElement(temp);
					} else if (attribute.equals("Departement")) {
						region = GeocoderProviderGeoportail.getCharacterDataFromElement(temp);
					} else if (attribute.equals("Commune")) {
						commune = GeocoderProviderGeoportail.getCharacterDataFromElement(temp);
					} else if (attribute.equals("Nature")) {
						nature = GeocoderProviderGeoportail.getCharacterDataFromElement(temp);
					} else if (attribute.equals("Importance")) {
						String tmpStr = GeocoderProviderGeoportail.getCharacterDataFromElement(temp);
						int inportance;
						try {
							inportance = Integer.parseInt(tmpStr);
						} catch (Exception pe) {
							inportance = -1;
						}
						gr.setImportance(inportance);
					}
				}
				gr.setCommune(commune);
				gr.setName(name + " (" + region + " - " + commune + " - " + nature + ")");
				res.add(gr);
			}
			return res;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Escapes the characters that would break the XML request body. */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// & is replaced first so that the entities added by the later replacements are not escaped
		// again. A null address returns null, which string concatenation turns into the text
		// "null".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Only the first child node is read: an empty element, or one whose first child is another
	 * element, yields "?" rather than null.
	 */
	private static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "?";
	}

	/**
	 * Method to nicely render the geoportail geocoder as a string.
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "geoportail";
	}

	/**
	 * Throws an unchecked exception rather than IOException, so Geocoder.reverseGeocodeSingle
	 * passes it straight to its caller when this provider sorts first.
	 */
	@Override
	public HashMap<String, GeocodingResult> reverseGeocode(Location location) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public GeocodingResult reverseGeocode(Location location, String mAdminLevel) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
