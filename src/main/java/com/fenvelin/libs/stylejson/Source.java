/*
 * Jackson binds a style source through its accessors. Unknown properties are kept in the others
 * map, as in Layer. The scheme is the one exception: its getter is ignored, and the field itself
 * carries the property, so the value read back may hold a default that is never written out.
 */
package com.fenvelin.libs.stylejson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A source of a Mapbox GL style ("vector", "raster", "geojson"...). Properties without a field
 * here (tileSize, bounds, attribution, data...) are kept as they were read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Source {
    private String type;
    private String url;
    /**
     * Tile URL templates in the order the style lists them; the array is returned as-is, not
     * copied.
     */
    private String[] tiles;
    /**
     * With the getter ignored, Jackson writes this raw field. A style that named no scheme has
     * null here, and NON_NULL leaves it out, so the "xyz" default is never added to the output.
     */
    @JsonProperty("scheme")
    private String scheme;
    private final Map<String, Object> others = new LinkedHashMap<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String[] getTiles() {
        return tiles;
    }

    public void setTiles(String[] tiles) {
        this.tiles = tiles;
    }

    /**
     * "xyz" (the style spec's default when the style names none) or "tms". Only a scheme the
     * style names is written back.
     */
    @JsonIgnore
    public String getScheme() {
        // For example, a source read from JSON without "scheme" has a null field, so callers get
        // "xyz", while a source with "scheme": "tms" gets "tms".
        return scheme == null ? "xyz" : scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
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
