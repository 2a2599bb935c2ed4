/*
 * Pairs a list of track locations with slope ranges whose bounds are indices into that list, and
 * returns the locations one range covers.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fenvelin.libs.maps.Location;

import java.util.ArrayList;

public class ElevationProfile {

    private ArrayList<Location> mLocations;
    private ArrayList<SlopeRange> mSlopes;

    public ElevationProfile() {
    }

    public void setLocations(ArrayList<Location> locations) {
        mLocations = locations;
    }

    public ArrayList<Location> getLocations() {
        return mLocations;
    }

    public void setSlopes(ArrayList<SlopeRange> slopes) {
        mSlopes = slopes;
    }

    public ArrayList<SlopeRange> getSlopes() {
        return mSlopes;
    }

    /**
     * Both bounds are inclusive: a range from 2 to 4 yields the locations at 2, 3 and 4. Locations
     * must be set and reach index getTo(), or get throws.
     */
    @JsonIgnore
    public ArrayList<Location> getLocationsForSlope(SlopeRange range) {
        ArrayList<Location> slopeLocations = new ArrayList<>();
        for (int i = range.getFrom(); i <= range.getTo(); i++) {
            slopeLocations.add(mLocations.get(i));
        }
        return slopeLocations;
    }


}
