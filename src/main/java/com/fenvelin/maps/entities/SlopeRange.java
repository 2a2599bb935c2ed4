/*
 * Plain mutable holder of two sample indexes; the no-argument constructor and setters let Jackson
 * build it from JSON, and unknown JSON keys are ignored. No range is enforced here: from may
 * exceed to, and either index may be outside the list.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A stretch of an elevation profile, given by the indexes of its first and last samples (both
 * inclusive) in the profile's locations list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlopeRange {

    private int mFrom;
    private int mTo;

    public SlopeRange() {
    }

    public SlopeRange(int from, int to) {
        mFrom = from;
        mTo = to;
    }

    public int getFrom() {
        return mFrom;
    }

    public void setFrom(int from) {
        mFrom = from;
    }

    public int getTo() {
        return mTo;
    }

    public void setTo(int to) {
        mTo = to;
    }
}
