package com.fenvelin.libs.geocoding;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.geocoding.resultentities.google.AddressComponent;
import com.fenvelin.libs.geocoding.resultentities.google.Geometry;
import com.fenvelin.libs.geocoding.resultentities.google.Result;
import com.fenvelin.libs.geocoding.resultentities.google.ResultsList;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.libs.util.UrlUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.postgis.jdbc.geometry.Point;

/**
 * Static utils for geocoding
 */
public class GeocodingUtils {


    /**
     * Geocode an address with google
     * @param address the address to geocode
     * @return Null if no locality can be found, a Point (LatLng) otherwise
     */
    @Deprecated
    public static Point googleGeocode(String address) {
        // Any failure (network, JSON, missing geometry) is logged and ends in a null return.
        try {

            String streetp = UrlUtils.encode(address);
            // The key parameter is a literal placeholder in the URL; requests carry it exactly as
            // written.
            String result = HttpUtils.getStringFromURL("https://maps.googleapis.com/maps/api/geocode/json?address=" + streetp + "&key=YOUR_API_KEY");
            ObjectMapper mapper = JsonUtils.getObjectMapper();

            ResultsList resultslist = mapper.readValue(result, ResultsList.class);
            List<Result> results = resultslist.getResults();
            // Returns the first result that has any component typed "locality"; results without
            // one are skipped.
            for (Result r : results) {
                List<AddressComponent> components = r.getAddressComponents();
                for (AddressComponent c : components) {
                    GLog.v("" + c.getLongName());
                    if (c.getTypes().contains("locality")) {
                        Geometry geo = r.getGeometry();
                        // Point takes x then y, so longitude goes first and latitude second.
                        Point p = new Point(geo.getLocation().getLng(), geo.getLocation().getLat());
                        GLog.v("LAT " + p.getY() + " LNG " + p.getX());
                        return p;
                    }
                }
            }

        } catch (Exception ex) {
            Logger.getLogger(GeocodingUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }


    /**
     * Reverse geocode a single point with Nominatim
     *
     * @param latitude the latitude to geocode
     * @param longitude the longitude to geocode
     * @param geocoderOptions the provider mappings passed to the Nominatim provider
     * @return a map of GeocodingResult elements
     */
    public static HashMap<String, GeocodingResult> reverseGeocodeNominatim(Double latitude, Double longitude, Map<String, GeocoderProviderMapping> geocoderOptions) throws IOException {

        //First calculate centerpoint
        Location centerpoint = new Location(latitude, longitude);
        // A fresh geocoder holding only the Nominatim provider, at index 0, so the result map
        // comes from that provider alone.
        Geocoder geocoder = new Geocoder();
        GeocoderProviderNominatim nominatim_provider = new GeocoderProviderNominatim(geocoderOptions);

        geocoder.addProvider(nominatim_provider, 0);

        return geocoder.reverseGeocodeSingle(centerpoint);
    }

}
