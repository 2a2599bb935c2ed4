/*
 * Jackson reads and writes a style layer through its getters and setters, with annotations mapping
 * the hyphenated and lowercase JSON names. Any property that no setter claims goes into the others
 * map through the any-setter, and the any-getter writes it back at the top level of the layer. A
 * read followed by a write therefore keeps fields this class does not model. NON_NULL drops unset
 * fields from the output instead of writing nulls.
 */
package com.fenvelin.libs.stylejson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A layer of a Mapbox GL style. Properties without a field here (metadata...) are kept as they
 * were read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Layer {
    private String id;
    private String type;
    private String source;
    private String sourceLayer;
    /**
     * The boxed Double stays null when the JSON has no zoom, so NON_NULL leaves it out on write
     * instead of writing 0.
     */
    private Double minZoom;
    private Double maxZoom;
    /**
     * Typed as Object so that a filter expression of any JSON shape is held and written back
     * unchanged.
     */
    private Object filter;
    /**
     * Unlike the others map, a HashMap does not keep property order, so layout and paint
     * properties may come out in a different order than they were read.
     */
    private HashMap<String, Object> layout;
    private HashMap<String, Object> paint;
    /**
     * A LinkedHashMap, so unknown properties are written back in the order they were read. The
     * field is final, and the getter returns this same instance, so changes made through it reach
     * the output.
     */
    private final Map<String, Object> others = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The JSON name contains a hyphen and cannot be a Java identifier, so both accessors name it
     * explicitly.
     */
    @JsonProperty("source-layer")
    public String getSourceLayer() {
        return sourceLayer;
    }

    @JsonProperty("source-layer")
    public void setSourceLayer(String sourceLayer) {
        this.sourceLayer = sourceLayer;
    }

    /**
     * Null when the style sets no minimum zoom.
     */
    @JsonProperty("minzoom")
    public Double getMinZoom() {
        return minZoom;
    }

    /**
     * The primitive parameter means this setter can never put null back; once a zoom is set, it is
     * written on every later output.
     */
    @JsonProperty("minzoom")
    public void setMinZoom(double minZoom) {
        this.minZoom = minZoom;
    }

    /**
     * Null when the style sets no maximum zoom.
     */
    @JsonProperty("maxzoom")
    public Double getMaxZoom() {
        return maxZoom;
    }

    @JsonProperty("maxzoom")
    public void setMaxZoom(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public Object getFilter() {
        return filter;
    }

    public void setFilter(Object filter) {
        this.filter = filter;
    }

    public HashMap<String, Object> getLayout() {
        return layout;
    }

    public void setLayout(HashMap<String, Object> layout) {
        this.layout = layout;
    }

    public HashMap<String, Object> getPaint() {
        return paint;
    }

    public void setPaint(HashMap<String, Object> paint) {
        this.paint = paint;
    }

    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return others;
    }

    @JsonAnySetter
    public void setOtherProperty(String name, Object value) {
        others.put(name, value);
    }
}
