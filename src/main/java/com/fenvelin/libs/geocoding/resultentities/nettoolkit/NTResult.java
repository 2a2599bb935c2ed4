/*
 * Jackson binds an answer object of the service to address parts, a position and the nested raw
 * object, ignoring properties not declared here. Every field stays null when its property is
 * absent, coordinates included, since they are boxed Doubles. Nothing here validates or converts
 * the values beyond that binding.
 */
package com.fenvelin.libs.geocoding.resultentities.nettoolkit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One result of the NTGeocoding service: the parts of its address, its location and the raw
 * answer of the underlying geocoder (display name and bounding box).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NTResult {

    /**
     * Address parts are kept as the service's strings; a house number is not parsed as a number.
     */
    @JsonProperty("house_number")
    private String houseNumber;
    @JsonProperty("street")
    private String street;
    @JsonProperty("city")
    private String city;
    @JsonProperty("county")
    private String county;
    @JsonProperty("country")
    private String country;
    /**
     * Boxed, so an absent coordinate is null rather than 0.0; unboxing a missing one throws
     * NullPointerException.
     */
    @JsonProperty("latitude")
    private Double latitude;
    @JsonProperty("longitude")
    private Double longitude;
    /**
     * Null when the answer has no raw object.
     */
    @JsonProperty("raw")
    private Raw raw;

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Raw getRaw() {
        return raw;
    }

    public void setRaw(Raw raw) {
        this.raw = raw;
    }

    /**
     * The underlying geocoder's own answer. Its bounding box is south, north, west, east in
     * degrees.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Raw {

        /**
         * Full address text of the raw answer.
         */
        @JsonProperty("display_name")
        private String displayName;
        /**
         * Bound from the JSON array as given; neither its length nor its order is checked, so
         * indexes 0 to 3 hold the four bounds only if the service sent four values.
         */
        @JsonProperty("boundingbox")
        private Double[] boundingbox;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Returns the array itself, so changes made by the caller change this result.
         */
        public Double[] getBoundingbox() {
            return boundingbox;
        }

        public void setBoundingbox(Double[] boundingbox) {
            this.boundingbox = boundingbox;
        }
    }
}
