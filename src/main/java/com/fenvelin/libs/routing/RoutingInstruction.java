/*
 * Plain data holder filled by Jackson. Each private field is bound to its JSON property by
 * @JsonProperty, so reading needs no setters, and the getters hand the read values back. The same
 * annotations name the properties when the instruction is written back out. A property missing
 * from the JSON leaves its field at the Java default: 0 for distance and sign, false for
 * intermediate, null for the rest.
 */
package com.fenvelin.libs.routing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One instruction of a routing result ({@code RoutingResult.getInstructions()}), read from the
 * routing JSON of the maps API and written back to the cached route file. Unknown properties are
 * ignored, like in RoutingResult.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoutingInstruction {

    /**
     * Distance along the route, from its start to this instruction, in meters.
     */
    @JsonProperty("distance")
    private double distance;

    /**
     * Instruction text exactly as the JSON holds it; it stays null when the property is absent.
     */
    @JsonProperty("text")
    private String text;

    /**
     * Direction of the maneuver, one of the Navigation.SIDE_* values.
     */
    @JsonProperty("sign")
    private int sign;

    /**
     * Indices of the route points covered by this instruction; the first one is where it starts.
     */
    @JsonProperty("interval")
    private List<Integer> interval;

    @JsonProperty("image")
    private Image image;

    @JsonProperty("naviCode")
    private String naviCode;

    /**
     * True for an intermediate instruction (a simple intersection), skipped unless intermediates
     * are displayed.
     */
    @JsonProperty("intermediate")
    private boolean intermediate;

    /**
     * Location of the instruction, kept as read from the JSON.
     */
    @JsonProperty("location")
    private Object location;

    public double getDistance() {
        return distance;
    }

    public String getText() {
        return text;
    }

    public int getSign() {
        return sign;
    }

    /**
     * The list read from the JSON is returned as-is, so changes a caller makes to it show up in
     * this instruction and in anything written from it afterwards.
     */
    public List<Integer> getInterval() {
        return interval;
    }

    public Image getImage() {
        return image;
    }

    public String getNaviCode() {
        return naviCode;
    }

    /**
     * When the JSON has no "intermediate" property this stays false, so the instruction is treated
     * as a full one.
     */
    public boolean isIntermediate() {
        return intermediate;
    }

    public Object getLocation() {
        return location;
    }

    /**
     * Picture of the maneuver; its data is Base64-encoded.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Image {
        /**
         * Stays null when the image carries no "data" property, because unknown properties are
         * ignored and nothing else sets it.
         */
        @JsonProperty("data")
        private String data;

        public String getData() {
            return data;
        }
    }
}
