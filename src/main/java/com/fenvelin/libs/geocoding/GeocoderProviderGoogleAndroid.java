/*
 * Turns the Android platform Geocoder's Address objects into GeocodingResult values, both for
 * place-name search and for reverse lookup of a single location. Every call builds a fresh
 * Geocoder on the application context from App.getApplication(), so no state is kept between
 * calls. The map-returning reverseGeocode delegates to the language-specific one and stores its
 * result under the key "native".
 */
package com.fenvelin.libs.geocoding;

import android.location.Address;
import android.location.Geocoder;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GeocoderProviderGoogleAndroid implements GeocoderProvider {

    @Override
    public ArrayList<GeocodingResult> geocode(String address, BBOX limitBBOX) throws IOException {

        try {
            // Search failures of any kind, including runtime ones raised by the platform Geocoder,
            // reach the catch below and leave as IOException.
            Geocoder coder = new Geocoder(App.getApplication());
            List<Address> addresses;

            // With a box, the lower-left latitude and longitude are passed first, then the
            // upper-right pair; both branches cap the answer at 100 addresses.
            if (limitBBOX != null)
                addresses = coder.getFromLocationName(address, 100, limitBBOX.getLowerLeftCorner().getLatitude(), limitBBOX.getLowerLeftCorner().getLongitude(), limitBBOX.getUpperRightCorner().getLatitude(), limitBBOX.getUpperRightCorner().getLongitude());
            else
                addresses = coder.getFromLocationName(address, 100);
            ArrayList<GeocodingResult> results = new ArrayList<>();
            // A null address list yields an empty result list rather than null.
            if (addresses != null) {
                for (int i = 0; i < addresses.size(); i++) {
                    GeocodingResult currGeoResult = new GeocodingResult();
                    // The name joins feature, locality and sub-admin area with " - ", adding a
                    // separator only when a later part exists, then appends the country in
                    // brackets; e.g. feature "Tower", locality "Paris", no sub-admin, country
                    // "France" gives "Tower - Paris (France)".
                    String name = "";
                    if (addresses.get(i).getFeatureName() != null) {
                        name += addresses.get(i).getFeatureName();
                        if (addresses.get(i).getLocality() != null || addresses.get(i).getSubAdminArea() != null)
                            name += " - ";
                    }
                    if (addresses.get(i).getLocality() != null) {
                        name += addresses.get(i).getLocality();
                        if (addresses.get(i).getSubAdminArea() != null)
                            name += " - ";
                    }

                    if (addresses.get(i).getSubAdminArea() != null)
                        name += addresses.get(i).getSubAdminArea();


                    if (addresses.get(i).getCountryName() != null)
                        name += " (" + addresses.get(i).getCountryName() + ")";

                    currGeoResult.setName(name);
                    currGeoResult.setLatitude(addresses.get(i).getLatitude());
                    currGeoResult.setLongitude(addresses.get(i).getLongitude());
                    // The platform gives no ranking, so importance is -1, the value the other
                    // providers here also use when none is available.
                    currGeoResult.setImportance(-1);

                    results.add(currGeoResult);

                }
            }
            return results;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public HashMap<String, GeocodingResult> reverseGeocode(Location loc) throws IOException {
        HashMap<String, GeocodingResult> results = new HashMap<>();
        // A null single result becomes a null map, not an empty one, so callers must check for
        // null.
        GeocodingResult defaultLanguageResult = reverseGeocode(loc, null);
        if (defaultLanguageResult == null)
            return null;
        results.put("native", defaultLanguageResult);
        return results;
    }

    @Override
    public GeocodingResult reverseGeocode(Location loc, String lang) throws IOException {
        Geocoder geocoder;

        List<Address> addresses;
        geocoder = new Geocoder(App.getApplication());
        // Only one address is requested; null is returned when there is none, when it is null, or
        // when it has no first address line.
        addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);

        if (addresses == null || addresses.isEmpty()) return null;
        // if no address found, return null. Else return the address.
        Address address = addresses.get(0);
        if (address == null) return null;

        String addrStr = address.getAddressLine(0);

        if (addrStr == null) return null;
        GeocodingResult result = new GeocodingResult();
        result.setName(addrStr);
        // Locality, admin areas and country are copied only when present; latitude and longitude
        // are not set on this result.
        if (address.getLocality() != null)
            result.setLocalite(address.getLocality());
        if (address.getAdminArea() != null)
            result.setAdmin_area1(address.getAdminArea());
        if (address.getSubAdminArea() != null)
            result.setAdmin_area2(address.getSubAdminArea());
        if (address.getCountryName() != null)
            result.setCountry(address.getCountryName());

        return result;

    }
}
