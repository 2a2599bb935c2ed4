/*
 * Jackson binds the snake_case JSON names to the fields through @JsonProperty and skips any other
 * property of a component.
 */
package com.fenvelin.libs.geocoding.resultentities.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * One component of a Google geocoding address (street, locality, country...): its full name and
 * its types, e.g. "locality".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressComponent {

    @JsonProperty("long_name")
    private String longName;

    /**
     * Starts as an empty list, so a component whose JSON has no "types" still gives a non-null
     * list; an explicit JSON null replaces it with null.
     */
    @JsonProperty("types")
    private ArrayList<String> types = new ArrayList<>();

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public ArrayList<String> getTypes() {
        return types;
    }

    public void setTypes(ArrayList<String> types) {
        this.types = types;
    }
}
