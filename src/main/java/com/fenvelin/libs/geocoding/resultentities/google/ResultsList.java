/*
 * Top-level object of the geocoding answer; with no @JsonProperty, Jackson binds "results" through
 * getResults and setResults and skips the rest.
 */
package com.fenvelin.libs.geocoding.resultentities.google;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * Answer of the Google geocoding service: its list of results.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultsList {

    /**
     * Null when the response has no "results" property.
     */
    private ArrayList<Result> results;

    public ArrayList<Result> getResults() {
        return results;
    }

    public void setResults(ArrayList<Result> results) {
        this.results = results;
    }
}
