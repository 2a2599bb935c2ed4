/*
 * Geocodes through Nominatim using XML answers, retrying requests that get HTTP 503. Forward
 * search turns each place element into a GeocodingResult with name, coordinates and box. Reverse
 * lookup goes through getNominatimInfo, which fetches the XML at the configured zoom, then
 * parseAddressParts, which flattens the addressparts element into a name-to-text map, and finally
 * maps keys such as state, county and city onto the result. The only state is the immutable zoom.
 */
package com.fenvelin.libs.geocoding;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpResponse;
import com.fenvelin.libs.util.HttpUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Deprecated
public class GeocoderProviderOSM implements GeocoderProvider {

    /**
     * Zoom passed to reverse requests when the no-argument constructor is used.
     */
    private static final int DEFAULT_ZOOM = 15;

    /**
     * Retries after the first attempt, so a request is sent at most four times.
     */
    private static final int MAX_RETRIES = 3;

    private final int zoom;

    public GeocoderProviderOSM() {
        this.zoom = DEFAULT_ZOOM;
    }

    public GeocoderProviderOSM(int zoom) {
        this.zoom = zoom;
    }


    @Override
    public ArrayList<GeocodingResult> geocode(String address, BBOX limitBBOX) throws IOException {
        try {
            // The base URL comes from GLVBelveriaApiClientFactory.getServerURL, given the public
            // Nominatim address; results are limited to 20 and limitBBOX is not used.
            String url = GLVBelveriaApiClientFactory.getServerURL("https://nominatim.openstreetmap.org/") + "search?q=" + URLEncoder.encode(address, "UTF-8") + "&format=xml&limit=20";
            GLog.v(url);
            HttpResponse response;

            int retryCount = 0;
            // The loop repeats only on 503: each failure increments retryCount, and once it
            // reaches 4, which is above MAX_RETRIES, the loop stops and the last response is
            // parsed anyway. There is no delay between attempts.
            do {
                Request.Builder okRequestBuilder = new Request.Builder().url(url);
                okRequestBuilder.header("Accept-Language", "fr");
                okRequestBuilder.header("User-Agent", "SITYTRAIL");
                Request okRequest = okRequestBuilder.build();
                // A new OkHttpClient is built for every attempt; the French Accept-Language and
                // the User-Agent header go with each request.
                response = HttpUtils.executeRequest(new OkHttpClient.Builder().build(), okRequest);
            } while (response.getCode() == HttpURLConnection.HTTP_UNAVAILABLE && ++retryCount <= MAX_RETRIES);

            String responseStr = response.asString();
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(responseStr));
            Document doc = db.parse(is);
            NodeList places = doc.getElementsByTagName("place");

            ArrayList<GeocodingResult> geoResults = new ArrayList<>(places.getLength());
            for (int i = 0; i < places.getLength(); i++) {
                GeocodingResult currGeoResult = new GeocodingResult();
                Element place = (Element) places.item(i);
                currGeoResult.setName(place.getAttribute("display_name"));
                currGeoResult.setLatitude(Double.parseDouble(place.getAttribute("lat")));
                currGeoResult.setLongitude(Double.parseDouble(place.getAttribute("lon")));
                // The attribute is split on commas and reordered as in the other providers,
                // longitudes first; a missing or short attribute throws and the whole search fails
                // as IOException.
                String bboxAttr = place.getAttribute("boundingbox");
                String[] bounds = bboxAttr.split(",");
                currGeoResult.setBBOX(new BBOX(Double.parseDouble(bounds[2]), Double.parseDouble(bounds[3]), Double.parseDouble(bounds[0]), Double.parseDouble(bounds[1])));
                currGeoResult.setImportance(-1);
                geoResults.add(currGeoResult);
            }
            return geoResults;

        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    private String getNominatimInfo(double lat, double lon) throws IOException {
        // Language is fixed to FR through the query string, and the zoom field sets the detail
        // level of the reverse answer.
        String url = GLVBelveriaApiClientFactory.getServerURL("https://nominatim.openstreetmap.org/") + "reverse?format=xml&lat=" + lat + "&lon=" + lon + "&accept-language=FR&zoom=" + zoom;

        HttpResponse response;
        int retryCount = 0;
        do {
            response = HttpUtils.get(url);
        } while (response.getCode() == HttpURLConnection.HTTP_UNAVAILABLE && ++retryCount <= MAX_RETRIES);
        String responseStr = response.asString();
        // A bandwidth-limit message is turned into null, which parseAddressParts passes on as null
        // and reverseGeocode then returns as a null result.
        if (responseStr.contains("Bandwidth limit exceeded"))
            return null;
        else
            return responseStr;
    }

    private HashMap<String, String> parseAddressParts(String xmlInfo) throws IOException {
        // Null is returned for null input, for a document without addressparts, or when parser
        // setup or parsing fails, since those exceptions are swallowed; IOException still
        // propagates.
        HashMap<String, String> addressParts = null;
        if (xmlInfo != null) {
            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xmlInfo));
                Document doc = db.parse(is);
                NodeList addressPartsNode = doc.getElementsByTagName("addressparts");
                if (addressPartsNode.getLength() > 0) {
                    addressParts = new HashMap<>();
                    // Each child element's name maps to its first text child; whitespace text
                    // nodes between elements have no children, so they add nothing.
                    NodeList addressPartNodes = addressPartsNode.item(0).getChildNodes();
                    for (int i = 0; i < addressPartNodes.getLength(); i++) {
                        Node thisPart = addressPartNodes.item(i);
                        String thisPartName = thisPart.getNodeName();

                        NodeList thisPartValues = thisPart.getChildNodes();
                        for (int j = 0; j < thisPartValues.getLength(); j++) {
                            Node thisPartValueNode = thisPartValues.item(j);
                            if (thisPartValueNode.getNodeType() == Node.TEXT_NODE) {
                                addressParts.put(thisPartName, thisPartValueNode.getNodeValue());
                                break;
                            }
                        }
                    }
                }

            } catch (ParserConfigurationException | SAXException e) {
            }
        }
        return addressParts;
    }

    @Override
    public GeocodingResult reverseGeocode(Location loc, String lang) throws IOException {
        Double lat = loc.getLatitude();
        Double lon = loc.getLongitude();
        // getClass makes a null latitude or longitude fail here with NullPointerException, before
        // any request is sent.
        lat.getClass();
        lon.getClass();

        String xmlInfo = getNominatimInfo(lat, lon);
        HashMap<String, String> addressParts = parseAddressParts(xmlInfo);

        if (addressParts != null) {
            GeocodingResult result = new GeocodingResult();
            result.setLatitude(lat);
            result.setLongitude(lon);
            // Postal code, county and state come straight from the addressparts keys and are null
            // when absent.
            result.setCountry(addressParts.get("country_code"));
            result.setPostalcode(addressParts.get("postalcode"));
            result.setAdmin_area2(addressParts.get("county"));
            result.setAdmin_area1(addressParts.get("state"));
            // Commune prefers city and falls back to village, which may itself be null.
            String city = addressParts.get("city");
            if (city != null)
                result.setCommune(city);
            else
                result.setCommune(addressParts.get("village"));
            return result;
        } else
            return null;

    }

    @Override
    public HashMap<String, GeocodingResult> reverseGeocode(Location loc) throws IOException {
        // Always returns a map with one "native" entry, whose value may be null.
        HashMap<String, GeocodingResult> map = new HashMap<>();
        map.put("native", reverseGeocode(loc, null));
        return map;
    }

    @Override
    public String toString() {
        // Short identifier of this provider.
        return "osm";
    }

}
