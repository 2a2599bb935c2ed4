/*
 * Forward-geocodes a free-text address through the Nettoolkit HTTP API and converts each JSON
 * result into a GeocodingResult. The response is bound by Jackson to NTResultsList and NTResult,
 * then names, coordinates and an optional bounding box are copied across. Reverse geocoding is not
 * provided by this class.
 */
package com.fenvelin.libs.geocoding;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.geocoding.resultentities.nettoolkit.NTResult;
import com.fenvelin.libs.geocoding.resultentities.nettoolkit.NTResultsList;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.JsonUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class GeocoderProviderNettoolkit implements GeocoderProvider {

    public GeocoderProviderNettoolkit() {

    }

    @Override
    public ArrayList<GeocodingResult> geocode(String address, BBOX limitBBOX) throws IOException {

        try {
            // The address is URL-encoded as UTF-8; limitBBOX is not used, so results are not
            // limited to a box.
            String url = "https://api.nettoolkit.com/v1/geo/geocodes?address=" + URLEncoder.encode(address, "UTF-8") + "&key=YOUR_API_KEY&version=2";
            GLog.v(url);

            String response = HttpUtils.get(url).asString();

            ObjectMapper om = JsonUtils.getObjectMapper();
            NTResultsList results = om.readValue(response, NTResultsList.class);

            ArrayList<GeocodingResult> geoResults = new ArrayList<>(results.getResults().size());


            for (NTResult currResult : results.getResults()) {
                GeocodingResult currGeoResult = new GeocodingResult();
                // The raw display name is used when present; otherwise house number, street, city,
                // county and country are joined with ", ", e.g. street "Main St", city "Leeds",
                // country "UK" gives "Main St, Leeds, UK".
                if (currResult.getRaw() != null && currResult.getRaw().getDisplayName() != null) {
                    currGeoResult.setName(currResult.getRaw().getDisplayName());
                } else {
                    StringBuilder nameSb = new StringBuilder();
                    if (currResult.getHouseNumber() != null) {
                        nameSb.append(currResult.getHouseNumber());
                        nameSb.append(", ");
                    }
                    if (currResult.getStreet() != null) {
                        nameSb.append(currResult.getStreet());
                        nameSb.append(", ");
                    }
                    if (currResult.getCity() != null) {
                        nameSb.append(currResult.getCity());
                        nameSb.append(", ");
                    }
                    if (currResult.getCounty() != null) {
                        nameSb.append(currResult.getCounty());
                        nameSb.append(", ");
                    }
                    if (currResult.getCountry() != null) {
                        nameSb.append(currResult.getCountry());
                    }
                    currGeoResult.setName(nameSb.toString());
                }
                currGeoResult.setLatitude(currResult.getLatitude());
                currGeoResult.setLongitude(currResult.getLongitude());
                if (currResult.getRaw() != null) {
                    // The raw box is read as [minLat, maxLat, minLon, maxLon] and reordered so the
                    // longitudes come first, the same argument order the Nominatim provider uses;
                    // boxes without exactly four values are skipped.
                    Double[] bbox = currResult.getRaw().getBoundingbox();
                    if (bbox != null && bbox.length == 4) {
                        currGeoResult.setBBOX(new BBOX(bbox[2], bbox[3], bbox[0], bbox[1]));
                    }
                }
                currGeoResult.setImportance(-1);
                geoResults.add(currGeoResult);
            }
            return geoResults;

        } catch (Exception ex) {
            // Any failure, whether HTTP, JSON binding or a missing results list, is wrapped as
            // IOException.
            throw new IOException(ex);
        }
    }

    @Override
    public String toString() {
        // Short identifier of this provider.
        return "nettoolkit";
    }

    @Override
    public HashMap<String, GeocodingResult> reverseGeocode(Location loc) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public GeocodingResult reverseGeocode(Location loc, String language) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
