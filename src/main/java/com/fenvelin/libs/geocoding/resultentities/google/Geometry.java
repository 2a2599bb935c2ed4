/*
 * Binds the geometry object of a result through Jackson, keeping only its location and skipping
 * the other properties.
 */
package com.fenvelin.libs.geocoding.resultentities.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Geometry of a Google geocoding result: the location of the place.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Geometry {

    /**
     * Null when the JSON has no location.
     */
    @JsonProperty("location")
    private LatLng location;

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    /**
     * A point in degrees, as the service writes it ({"lat": .., "lng": ..}).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LatLng {

        /**
         * Primitive doubles: a missing lat or lng reads as 0.0 rather than absent, so a coordinate
         * of 0 cannot be told from a missing one.
         */
        @JsonProperty("lat")
        private double lat;

        @JsonProperty("lng")
        private double lng;

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }
    }
}
