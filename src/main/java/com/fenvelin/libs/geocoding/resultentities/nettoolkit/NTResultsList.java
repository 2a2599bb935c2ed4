package com.fenvelin.libs.geocoding.resultentities.nettoolkit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * Results list from NTGeocoding service, that is composed of results
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NTResultsList {

    /**
     * Null when the response has no "results" property; callers must check before iterating.
     */
    private ArrayList<NTResult> results;

    public ArrayList<NTResult> getResults() {
        return results;
    }

    public void setResults(ArrayList<NTResult> results) {
        this.results = results;
    }
}
