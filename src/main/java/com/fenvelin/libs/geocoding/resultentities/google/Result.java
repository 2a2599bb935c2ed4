/*
 * Jackson binds each result to the list of its address components and to its geometry, ignoring
 * the result's other properties.
 */
package com.fenvelin.libs.geocoding.resultentities.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * One result of the Google geocoding service: the components of its address and its geometry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Result {

    /**
     * Empty rather than null when the JSON omits address_components, so loops over it need no null
     * check.
     */
    @JsonProperty("address_components")
    private ArrayList<AddressComponent> addressComponents = new ArrayList<>();

    /**
     * Null when the JSON has no geometry.
     */
    @JsonProperty("geometry")
    private Geometry geometry;

    public ArrayList<AddressComponent> getAddressComponents() {
        return addressComponents;
    }

    public void setAddressComponents(ArrayList<AddressComponent> addressComponents) {
        this.addressComponents = addressComponents;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
