package com.fenvelin.libs.geocoding;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.HttpResponse;
import com.fenvelin.libs.util.HttpUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Deprecated
/**
 * Interface for the geonames geocoding API.
 *
 */
public class GeocoderProviderGeonames implements GeocoderProvider {
  private static final int MAX_RETRIES = 3;

  @Override
  public ArrayList<GeocodingResult> geocode(String address, BBOX bbox) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * This method gets the response from the website and returns the String response to be processed by
   * {@link #parseResponse(String)}
   *
   * @param lat
   *          The latitude to reverse geocode.
   * @param lng
   *          The longitude to reverse geocode.
   * @return A String with the response from geonames, null if the bandwidth limit is exceeded.
   * @see #parseResponse(String)
   * @see com.fenvelin.libs.geocoding
   *
   */
  private String getResponse(Double lat, Double lng) throws IOException {
    // We generate a random number between 1 and 7 (7 included)
    int server_number = (new Random()).nextInt(7) + 1;
    // The random number 1 to 7 is appended to the username, spreading requests over seven
    // accounts. The replace turns a decimal comma into a dot.
    String adress = "http://api.geonames.org/findNearby?lat=" + lat.toString().replace(",", ".") + "&lng="
        + lng.toString().replace(",", ".") + "&username=YOUR_GEONAMES_USERNAME" + server_number + "&style=FULL&lang=FR";
    int attempts = 0;
    HttpResponse resp;
    // Retry while the service answers 503
    do {
      // Runs at least once. Since attempts is checked with <= MAX_RETRIES, up to 4 requests are
      // made when every answer is 503; the last answer is used whatever its code.
      resp = HttpUtils.get(adress);
      attempts++;
    } while (resp.getCode() == 503 && attempts <= MAX_RETRIES);
    String response = resp.asString();
    // A bandwidth-limit message becomes null here, which parseResponse turns into a null map and
    // reverseGeocode into a null result.
    if (response.contains("Bandwidth limit exceeded")) {
      response = null;
    }
    return response;
  }

  /**
   * This method parses the response of getResponse function and converts it to a map of fields/values.
   *
   * @param resp
   *          Answer from the reverse geocoding API
   * @return Decoded values from {@link #getResponse(Double, Double)}
   * @see #getResponse(Double, Double)
   * @see com.fenvelin.libs.geocoding
   *
   */
  private HashMap<String, String> parseResponse(String resp) throws IOException {
    Node geoname_node;
    NodeList nodeList, geoname_nodeList;
    Node element_node, sub_element_node;
    NodeList sub_nodeList;
    Document document;
    DocumentBuilderFactory documentBuilderFactory;
    DocumentBuilder documentBuilder;
    HashMap<String, String> parsedResp = null;
    if (resp != null) {
      try {
        // ////Response returned is an XML that can be treated through a DOM Document and a DocumentBuilder
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Rejecting DOCTYPE declarations stops the parser from expanding entities or loading
        // external ones from the response.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        documentBuilder = documentBuilderFactory.newDocumentBuilder();
        document = documentBuilder.parse(new InputSource(new StringReader(resp)));
        // ////Sorts the geoname_nodeList of the document
        nodeList = document.getElementsByTagName("geoname");
        // ////If there are no results just return null
        if (nodeList.getLength() > 0) {
          parsedResp = new HashMap<String, String>();
        } else {
          // Null for no geoname element; an unparsable response also ends as null because the
          // parser exceptions are swallowed.
          return null;
        }
        // ////Gets the first element out of the geoname_nodeList
        geoname_node = nodeList.item(0);
        // ////Returns any child nodes in a NodeList.
        geoname_nodeList = geoname_node.getChildNodes();
        // ////Loops through the all the child nodes (nodeList) of the geoname_node
        for (int i = 0; i < geoname_nodeList.getLength(); i++) {
          // ////Gets the element of the i-th geoname_node(i-th child of geoname_node)
          element_node = geoname_nodeList.item(i);
          String node_name = element_node.getNodeName();
          // ////Gets the children of the element
          sub_nodeList = element_node.getChildNodes();
          // ////Loops through all the sub-children (sub_nodeList) of the element_node
          for (int j = 0; j < sub_nodeList.getLength(); j++) {
            // ////Gets the sub-element of the j-th sub_nodeList
            sub_element_node = sub_nodeList.item(j);
            // ////Extracts the node value (actual value of the field that was returned through the REST web service
            if (sub_element_node.getNodeType() == Node.TEXT_NODE) {
              // Only the first text child of each field is kept, so the map holds one value per
              // tag name, and a later tag with the same name overwrites an earlier one.
              parsedResp.put(node_name, sub_element_node.getNodeValue());
              break;
            }
          }
        }
      } catch (ParserConfigurationException e) {
      } catch (SAXException e) {
      }
    }
    return parsedResp;
  }

  @Override
  public GeocodingResult reverseGeocode(Location location, String mAdminLevel) throws IOException {
    Double lat = location.getLatitude();
    Double lng = location.getLongitude();
    String resp = getResponse(lat, lng);
    GeocodingResult res = null;
    HashMap<String, String> parserResp = parseResponse(resp);
    if (parserResp != null) {
      res = new GeocodingResult();
      res.setLatitude(lat);
      res.setLongitude(lng);
      res.setCountry(parserResp.get("countryCode"));
      res.setAdmin_area2(parserResp.get("adminName2"));
      res.setAdmin_area1(parserResp.get("adminName1"));
      res.setCommune(parserResp.get("name"));
      // The postal code is read from adminCode4 of the nearest geoname.
      res.setPostalcode(parserResp.get("adminCode4"));
    }
    return res;
  }

  @Override
  public HashMap<String, GeocodingResult> reverseGeocode(Location location) throws IOException {
    HashMap<String, GeocodingResult> geocodings = new HashMap<String, GeocodingResult>();
    // The single result goes under the key "native"; the value is null when geonames gave no
    // usable answer.
    geocodings.put("native", reverseGeocode(location, null));
    return geocodings;
  }

  /**
   * Method to nicely render the geonames geocoder as a string.
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "geonames";
  }

  
}
