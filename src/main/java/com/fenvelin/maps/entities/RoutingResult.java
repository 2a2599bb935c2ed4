/*
 * Holds one routing response as a Jackson-mapped bean: route totals, instruction lists, per-road
 * breakdowns, snapping runs and three float scores. The two LocationPath geometries are not JSON
 * properties themselves. They travel as WKT strings, written by getPathWkt and getInputPathWkt and
 * parsed back into LocationPath by the matching setters. Unknown JSON fields are ignored on input,
 * so extra keys in a response do not make deserialization fail.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.maps.WKTSmartReader;
import com.fenvelin.libs.routing.RoutingInstruction;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoutingResult {
    /**
     * Boxed so that an unset value stays null rather than 0, unlike the three float scores below,
     * which default to 0.
     */
    private Double distance;
    private Double duration;
    private LocationPath inputPath;
    private LocationPath path;
    private List<RoutingInstruction> instructions;
    private List<RoutingInstruction> reversedInstructions;
    private List<Segment> roadsPrivacy;
    private List<Segment> roadsType;
    private List<SnapSegment> segments;
    private float similarity;
    private float similarity2;
    private float percentage;
    
    /**
     * Ignored so the geometry object itself is never serialized; the route shape is exposed only
     * through path_wkt.
     */
    @JsonIgnore
    public LocationPath getPath() {
        return path;
    }

    public void setPath(LocationPath path) {
        this.path = path;
    }
    
    @JsonIgnore
    public LocationPath getInputPath() {
        return inputPath;
    }

    public void setInputPath(LocationPath inputPath) {
        this.inputPath = inputPath;
    }
    
    /**
     * Parses with WKTSmartReader, whereas setInputPathWkt uses the plain JTS WKTReader. If parsing
     * throws ParseException, nothing is assigned and path keeps its previous value, which is null
     * on a fresh object.
     */
    public void setPathWkt(String wkt){
        try {
            WKTSmartReader wktsmartreader = new WKTSmartReader();
            LineString line = (LineString) wktsmartreader.read(wkt);
            path = new LocationPath(line);
        }
        catch (ParseException ex) {}
    }
    
    /**
     * Same contract as setPathWkt but for inputPath: a ParseException leaves the field unchanged.
     */
    public void setInputPathWkt(String wkt){
        try {
            WKTReader wktReader = new WKTReader();
            LineString line = (LineString) wktReader.read(wkt);
            inputPath = new LocationPath(line);
        }
        catch (ParseException ex) {}
    }
    
    /**
     * Returns null when no path is set, so the key carries null instead of failing on a missing
     * geometry.
     */
    @JsonProperty("path_wkt")
    public String getPathWkt(){
        if(path==null) return null;
        return path.toWKT();
    }
    
    @JsonProperty("inputPath_wkt")
    public String getInputPathWkt(){
        if(inputPath==null) return null;
        return inputPath.toWKT();
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public List<RoutingInstruction> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<RoutingInstruction> instructions) {
        this.instructions = instructions;
    }

    public List<RoutingInstruction> getReversedInstructions() {
        return reversedInstructions;
    }

    public void setReversedInstructions(List<RoutingInstruction> reversedInstructions) {
        this.reversedInstructions = reversedInstructions;
    }
    
    /**
     * Scans roadsPrivacy and returns true at the first segment whose identifier is exactly "no";
     * an empty list gives false. It is marked ignored so it is not emitted as a JSON property.
     */
    @JsonIgnore
    public boolean includesPrivateRoads(){
        for(Segment segment : getRoadsPrivacy()){
            if(segment.identifier.equals("no")) return true;
        }
        return false;
    }

    public void setRoadsPrivacy(List<Segment> roadsPrivacy) {
        this.roadsPrivacy = roadsPrivacy;
    }

    public List<Segment> getRoadsPrivacy() {
        return roadsPrivacy;
    }

    public List<Segment> getRoadsType() {
        return roadsType;
    }

    public void setRoadsType(List<Segment> roadsType) {
        this.roadsType = roadsType;
    }

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    public float getSimilarity2() {
        return similarity2;
    }

    public void setSimilarity2(float similarity2) {
        this.similarity2 = similarity2;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public List<SnapSegment> getSegments() {
        return segments;
    }

    public void setSegments(List<SnapSegment> segments) {
        this.segments = segments;
    }
    
    
    /**
     * One entry of the roadsPrivacy or roadsType breakdowns: an identifier string paired with a
     * float percentage. It has getters but no setters.
     */
    @JsonIgnoreProperties
    public static final class Segment {
        private String identifier;
        private float percentage;

        public Segment() {
        }
     
        public Segment(String identifier, float percentage) {
            this.identifier = identifier;
            this.percentage = percentage;
        }

        public String getIdentifier() {
            return identifier;
        }

        public float getPercentage() {
            return percentage;
        }

        
    }
    
    /**
     * A run of the route described by two int bounds and a flag saying whether it was snapped; the
     * bounds are returned exactly as stored, with no ordering check.
     */
    public static final class SnapSegment {
        private int first;
        private int last;
        private boolean snapped;

        public SnapSegment() {
        }
        
        /**
         * Arguments come in the order snapped, first, last, which differs from the field order,
         * and nothing checks that first and last are the right way round.
         */
        public SnapSegment(boolean snapped, int first, int last) {
            this.snapped = snapped;
            this.first = first;
            this.last = last;
        }

        public int getFirst() {
            return first;
        }

        public int getLast() {
            return last;
        }

        public boolean isSnapped() {
            return snapped;
        }
        
        
    }
    
}
