/*
 * Geocodes against a Nominatim server, parsing JSON into generic maps rather than typed entities.
 * Forward search reads name, coordinates, bounding box and importance from each result. Reverse
 * lookup first asks for the country code, then requests a geocodejson answer, optionally in one
 * language, and uses the per-country GeocoderProviderMapping to choose which admin "levelN"
 * entries fill admin area 1, admin area 2, commune and locality. The map-returning reverseGeocode
 * repeats that lookup for the native language and six fixed languages.
 */
package com.fenvelin.libs.geocoding;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpResponse;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.JsonUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nominatim geocoder.
 * Note: the constructor takes as single mandatory param a map of country codes to an instance of
 * {@link GeocoderProviderMapping} describing mapping of OSM geocoder hierarchy to local hierarchy.
 * Note that for countries without a mapping, a default one will be assumed !
 */
public class GeocoderProviderNominatim implements GeocoderProvider {

    /**
     * Keyed by the lowercase-or-as-returned country_code string from getCountryCode; the map
     * passed in is stored, not copied.
     */
    private final Map<String, GeocoderProviderMapping> mappings;

    public GeocoderProviderNominatim(Map<String, GeocoderProviderMapping> mappings) {
        this.mappings = mappings;
    }

    @Override
    public ArrayList<GeocodingResult> geocode(String address, BBOX limitBBOX) throws IOException {
        try {
            String url = "http://geocoding-server.example/nominatim/search?format=json&q=" + URLEncoder.encode(address, "UTF-8");

            // viewbox is given as xmin, ymax, xmax, ymin (left, top, right, bottom) and bounded=1
            // keeps results inside it.
            if (limitBBOX != null)
                url += "&bounded=1&viewbox=" + limitBBOX.xmin + "," + limitBBOX.ymax + "," + limitBBOX.xmax + "," + limitBBOX.ymin;

            GLog.v(url);

            HttpResponse response = HttpUtils.get(url);

            ObjectMapper om = JsonUtils.getObjectMapper();
            // Values arrive as Jackson's generic types, so the casts below depend on the server
            // sending strings for lat, lon and boundingbox and a number for importance.
            List<Map<String, Object>> apiResults = om.readValue(response.asString(), new TypeReference<List<Map<String, Object>>>() {
            });

            ArrayList<GeocodingResult> geoResults = new ArrayList<>(apiResults.size());

            for (Map<String, Object> currResult : apiResults) {
                GeocodingResult currGeoResult = new GeocodingResult();

                // display_name
                String displayName = (String) currResult.get("display_name");
                if (displayName == null) {
                    // Fallback to a default name
                    displayName = "Unknown Location";
                }
                currGeoResult.setName(displayName);

                // Lat / Lon
                String latStr = (String) currResult.get("lat");
                String lonStr = (String) currResult.get("lon");
                // Coordinates are set only when both are present; otherwise the GeocodingResult
                // keeps its own defaults.
                if (latStr != null && lonStr != null) {
                    currGeoResult.setLatitude(Double.parseDouble(latStr));
                    currGeoResult.setLongitude(Double.parseDouble(lonStr));
                }

                // Bounding Box
                // Note: Nominatim bboxes are [min_lat, max_lat, min_lng, max_lng] ("S N W E")
                List<String> bboxStrList = (List<String>) currResult.get("boundingbox");
                // Parsed values ["48.8","48.9","2.2","2.4"] become BBOX(2.2, 2.4, 48.8, 48.9),
                // longitudes first.
                if (bboxStrList != null && bboxStrList.size() == 4) {
                    try {
                        double minLat = Double.parseDouble(bboxStrList.get(0));
                        double maxLat = Double.parseDouble(bboxStrList.get(1));
                        double minLon = Double.parseDouble(bboxStrList.get(2));
                        double maxLon = Double.parseDouble(bboxStrList.get(3));
                        currGeoResult.setBBOX(new BBOX(minLon, maxLon, minLat, maxLat));
                    } catch (NumberFormatException e) {
                        // Log the exception, but don't stop the whole process for one result
                        GLog.e("Invalid BBOX values in Nominatim response", e);
                    }
                }

                // Importance
                // Nominatim returns importance on a 0-1 scale, which is too precise for an integer.
                // We scale it by 100 to keep two decimal places of precision.
                if (currResult.containsKey("importance")) {
                    // The cast truncates rather than rounds: importance 0.6549 gives (int) 65.49 =
                    // 65.
                    Double importance = (Double) currResult.get("importance");
                    currGeoResult.setImportance((int) (importance * 100));
                } else {
                    currGeoResult.setImportance(-1);
                }

                geoResults.add(currGeoResult);
            }
            return geoResults;

        } catch (Exception ex) {
            // Casting or parsing errors outside the bbox block also end up here and abort the
            // whole search.
            throw new IOException("Error while calling Nominatim API", ex);
        }
    }

    @Override
    public String toString() {
        return "nominatim";
    }

    @Override
    public HashMap<String, GeocodingResult> reverseGeocode(Location loc) throws IOException {
        // LinkedHashMap keeps the order native, fr, en, nl, de, es, it; each of the seven lookups
        // makes two HTTP requests, and one failure aborts the whole map.
        LinkedHashMap<String, GeocodingResult> results = new LinkedHashMap<>();
        reverseGeocodeAndAddForLanguage(results, loc, null);
        reverseGeocodeAndAddForLanguage(results, loc, "fr");
        reverseGeocodeAndAddForLanguage(results, loc, "en");
        reverseGeocodeAndAddForLanguage(results, loc, "nl");
        reverseGeocodeAndAddForLanguage(results, loc, "de");
        reverseGeocodeAndAddForLanguage(results, loc, "es");
        reverseGeocodeAndAddForLanguage(results, loc, "it");
        return results;
    }

    /**
     * A null language is stored under "native"; the result is stored even if it is null.
     */
    private void reverseGeocodeAndAddForLanguage(HashMap<String, GeocodingResult> results, Location loc, String language) throws IOException {
        GeocodingResult result = reverseGeocode(loc, language);
        if (language == null) {
            results.put("native", result);
        } else {
            results.put(language, result);
        }
    }

    @Override
    public GeocodingResult reverseGeocode(Location loc, String language) throws IOException {

        try {
            // The country code comes from a separate JSON reverse request made before the main
            // one, so each call makes two requests.
            String countryCode = getCountryCode(loc);
            String url = "http://geocoding-server.example/nominatim/reverse?format=geocodejson&lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude();
            HashMap<String, String> headers = new HashMap<>();
            // The language goes in the accept-language header; without it the server's default
            // language is used.
            if (language != null)
                headers.put("accept-language", language);
            String responseStr = HttpUtils.get(url, headers, -1, false, true).asString();
            ObjectMapper om = JsonUtils.getObjectMapper();
            HashMap<String, Object> responseMap = om.readValue(responseStr, new TypeReference<HashMap<String, Object>>() {
            });

            // The path features[0].properties.geocoding.admin must exist; a missing piece throws
            // and is rethrown as IOException.
            ArrayList<Map<String, Object>> features = (ArrayList<Map<String, Object>>) responseMap.get("features");
            Map<String, Object> firstFeature = features.get(0);
            Map<String, Object> properties = (Map<String, Object>) firstFeature.get("properties");
            Map<String, Object> geocoding = (Map<String, Object>) properties.get("geocoding");
            Map<String, Object> admin = (Map<String, Object>) geocoding.get("admin");

            GeocodingResult geocodingResult = new GeocodingResult();
            geocodingResult.setCountry(countryCode);

            // Countries without an entry use the default mapping, i.e. levels 4, 6, 8 and 9.
            GeocoderProviderMapping mapping = mappings.get(countryCode);

            if (mapping == null)
                mapping = new GeocoderProviderNominatimDefaultMapping();

            // All four fields are read only when the admin1 mapping is non-null; a null among the
            // other three gives the key "levelnull". With the default mapping admin1 reads
            // "level4".
            if (mapping.getAdmin1Mapping() != null) {
                Object admin1value = admin.get("level" + mapping.getAdmin1Mapping());
                if (admin1value != null)
                    geocodingResult.setAdmin_area1((String) admin1value);

                Object admin2value = admin.get("level" + mapping.getAdmin2Mapping());
                if (admin2value != null)
                    geocodingResult.setAdmin_area2((String) admin2value);

                Object communeValue = admin.get("level" + mapping.getCommuneMapping());
                if (communeValue != null)
                    geocodingResult.setCommune((String) communeValue);

                Object localiteValue = admin.get("level" + mapping.getLocalityMapping());
                if (localiteValue != null)
                    geocodingResult.setLocalite((String) localiteValue);
            }


            return geocodingResult;

        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads address.country_code from a JSON reverse response; a response without an address
     * object throws NullPointerException here, which reverseGeocode wraps as IOException.
     */
    public String getCountryCode(Location loc) throws IOException {
        String url = "http://geocoding-server.example/nominatim/reverse?format=json&lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude();
        String responseStr = HttpUtils.get(url).asString();
        ObjectMapper om = JsonUtils.getObjectMapper();
        HashMap<String, Object> responseMap = om.readValue(responseStr, new TypeReference<HashMap<String, Object>>() {
        });
        Map<String, Object> addressMap = (Map<String, Object>) responseMap.get("address");
        return (String) addressMap.get("country_code");
    }
}
