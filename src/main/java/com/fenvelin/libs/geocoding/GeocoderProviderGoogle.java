/*
 * Forward geocoding through the Google Maps Geocoding JSON API. The address is URL-encoded into a
 * GET request together with the API key and French language and region parameters, and the reply
 * is parsed as a Jackson tree. Any status other than OK, and any other failure, surfaces as an
 * IOException. Each entry in "results" becomes a GeocodingResult with the formatted address, the
 * coordinates and, when present, the bounds.
 */
package com.fenvelin.libs.geocoding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.HttpResponse;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.JsonUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Geocoding provider for the Google Maps geocoding API.
 */
public class GeocoderProviderGoogle implements GeocoderProvider {

  private final String apiKey;

  /**
   * Creates a new Google Geocoding provider.
   *
   * @param apiKey The Google Maps API key. Must not be empty.
   */
  public GeocoderProviderGoogle(String apiKey) {
    // The key is checked at construction so that an unusable provider fails at once instead of on
    // every geocode call.
    if (apiKey == null || apiKey.isEmpty()) {
      throw new IllegalArgumentException("API key must not be null or empty.");
    }
    this.apiKey = apiKey;
  }

  @Override
  public ArrayList<GeocodingResult> geocode(String address, BBOX bbox) throws IOException {
    try {
      // URLEncoder uses form encoding, so "10 rue X" becomes "10+rue+X". A null address throws
      // here and is wrapped like any other failure.
      String encodedAddress = URLEncoder.encode(address, "UTF-8");
      String url = "https://maps.googleapis.com/maps/api/geocode/json"
          + "?address=" + encodedAddress
          + "&key=" + apiKey
          + "&language=fr"
          + "&region=fr";
      // Appel HTTP
      HttpResponse resp = HttpUtils.get(url, 10);
      // Parse JSON
      JsonNode root = JsonUtils.getObjectMapper().readTree(resp.asString());
      // A reply with no status field makes get return null, and calling asText on it throws.
      String status = root.get("status").asText();
      // Statuses other than OK, including one that reports no matches, raise an error instead of
      // returning an empty list.
      if (!"OK".equalsIgnoreCase(status)) {
        throw new IOException("Google Geocoding API error: " + status);
      }
      ArrayList<GeocodingResult> results = new ArrayList<>();
      JsonNode resultsNode = root.get("results");
      if (resultsNode != null && resultsNode.isArray()) {
        for (JsonNode resultNode : resultsNode) {
          GeocodingResult result = new GeocodingResult();
          // Nom (formatted_address)
          result.setName(resultNode.get("formatted_address").asText());
          // Coordonnées
          JsonNode geometry = resultNode.path("geometry");
          // path tolerates a missing geometry or location, but the final get then returns null and
          // the call fails.
          double lat = geometry.path("location").get("lat").asDouble();
          double lng = geometry.path("location").get("lng").asDouble();
          result.setLatitude(lat);
          result.setLongitude(lng);

          JsonNode boundsNode = resultNode.path("geometry").path("bounds");
          if (!boundsNode.isMissingNode()) {
            double xMin = boundsNode.path("southwest").get("lng").asDouble();
            double yMin = boundsNode.path("southwest").get("lat").asDouble();
            double xMax = boundsNode.path("northeast").get("lng").asDouble();
            double yMax = boundsNode.path("northeast").get("lat").asDouble();
            // Longitude is taken as x and latitude as y: southwest (48.8, 2.2) and northeast
            // (48.9, 2.4) give BBOX(2.2, 2.4, 48.8, 48.9).
            BBOX resultBbox = new BBOX(xMin, xMax, yMin, yMax);
            result.setBBOX(resultBbox);
          }

          result.setProvider("Google Geocoding");
          result.setSucceeded(true);
          results.add(result);
        }
      }
      return results;
    } catch (Exception e) {
      // The IOException raised for a bad status is also caught here, so it reaches callers as the
      // cause of this more general one.
      throw new IOException("Error while calling Google Maps Geocoding API", e);
    }
  }

  /**
   * Reverse geocoding is not implemented for this provider; both overloads throw
   * UnsupportedOperationException.
   */
  @Override
  public HashMap<String, GeocodingResult> reverseGeocode(Location location) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public GeocodingResult reverseGeocode(Location location, String mAdminLevel) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public String toString() {
    return "google";
  }
}
