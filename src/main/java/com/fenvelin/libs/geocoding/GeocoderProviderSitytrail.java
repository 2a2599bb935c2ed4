/*
 * Passes geocoding calls on to GLVMapsApiClient and turns its SityAPIException into IOException.
 * The client is created with the API key and set to production level; setApiLevel can switch it
 * later. The language-specific reverse lookup is not offered.
 */
package com.fenvelin.libs.geocoding;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.sityapi.AbstractSityAPIClient;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.maps.apiclient.GLVMapsApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GeocoderProviderSitytrail implements GeocoderProvider {

    private GLVMapsApiClient apiClient;

    public GeocoderProviderSitytrail(String apikey) {
        this.apiClient = new GLVMapsApiClient(apikey);
        apiClient.setApiLevel(AbstractSityAPIClient.API_LEVEL_PROD);
    }

    public void setApiLevel(int apiLevel) {
        apiClient.setApiLevel(apiLevel);
    }

    @Override
    public ArrayList<GeocodingResult> geocode(String address, BBOX limitBBOX) throws IOException {
        try {
            // limitBBOX is not forwarded, so search is not limited to a box.
            return apiClient.geocode(address);
        } catch (SityAPIException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public HashMap<String, GeocodingResult> reverseGeocode(Location loc) throws IOException {
        try {
            // The client's map of results is returned as it is, with no changes.
            return apiClient.reverseGeocode(loc);
        } catch (SityAPIException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public String toString() {
        return "sitytrail";
    }

    @Override
    public GeocodingResult reverseGeocode(Location loc, String lang) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
