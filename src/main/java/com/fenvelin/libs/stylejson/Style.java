/*
 * A whole style document, read and written by Jackson through its accessors, with root properties
 * it does not model kept in the others map. fromJson and toJson are the way in and out, and toHash
 * is derived from toJson. setSprite normalises a sprite list into Sprite objects, so getSprite
 * returns either a String or a List of Sprite. The copy constructor copies the containers, not
 * what they hold, so a copy can gain or drop layers and sources without touching the original.
 */
package com.fenvelin.libs.stylejson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fenvelin.libs.util.CryptoUtils;
import com.fenvelin.libs.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Mapbox GL style document (style spec version 8), read from and written to its JSON.
 * Root properties without a field here (center, zoom, light, terrain...) are kept as they were
 * read. The sprite is a URL string, or (spec 8.1) a list of {@link Sprite}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Style {
    private Integer version;
    private String id;
    private String name;
    private HashMap<String, Object> metadata;
    private HashMap<String, Source> sources;
    /**
     * Either a URL String or, after setSprite, a List of Sprite; null when the style has no
     * sprite.
     */
    private Object sprite;
    private String glyphs;
    private List<Layer> layers;
    /**
     * Final and filled only through the any-setter or the copy constructor, so it keeps the read
     * order of the unmodelled root properties.
     */
    private final Map<String, Object> others = new LinkedHashMap<>();

    public Style() {
    }

    /**
     * A copy with its own layer list, source map and metadata map; the layers and sources
     * themselves are shared.
     */
    public Style(Style other) {
        // For example, adding a layer to the copy's list leaves the original unchanged, but
        // changing the paint of a shared Layer shows in both styles.
        this.version = other.version;
        this.id = other.id;
        this.name = other.name;
        // A null container stays null, so the copy still leaves that property out under NON_NULL.
        this.metadata = other.metadata == null ? null : new HashMap<>(other.metadata);
        this.sources = other.sources == null ? null : new HashMap<>(other.sources);
        this.sprite = other.sprite;
        this.glyphs = other.glyphs;
        this.layers = other.layers == null ? null : new ArrayList<>(other.layers);
        // Entries are copied into this style's own map because the field is final; the values
        // themselves are shared.
        this.others.putAll(other.others);
    }

    /**
     * @return the style, or null when the JSON cannot be read as a style
     */
    public static Style fromJson(String json) {
        // Null input gives null at once instead of reaching the mapper.
        if (json == null) return null;
        try {
            return JsonUtils.getObjectMapper().readValue(json, Style.class);
        } catch (IOException e) {
            return null;
        }
    }

    public String toJson() {
        try {
            return JsonUtils.getObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // A write failure becomes an unchecked exception, so toJson and toHash callers need no
            // try block.
            throw new RuntimeException(e);
        }
    }

    /**
     * MD5 of the JSON form: two styles with the same content have the same hash.
     */
    public String toHash() {
        // The hash follows the exact JSON text, so anything that changes the output changes the
        // hash; for example, reordering the layer list does.
        return CryptoUtils.MD5(toJson());
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashMap<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(HashMap<String, Object> metadata) {
        this.metadata = metadata;
    }

    public HashMap<String, Source> getSources() {
        return sources;
    }

    public void setSources(HashMap<String, Source> sources) {
        this.sources = sources;
    }

    public Object getSprite() {
        return sprite;
    }

    /**
     * A list read from JSON holds maps; they are turned into {@link Sprite}s.
     */
    public void setSprite(Object sprite) {
        // Jackson reads a JSON array as a List of Maps. Each map becomes a Sprite built from its
        // "id" and "url"; a value there that is not a String makes the cast throw.
        if (sprite instanceof List) {
            List<Sprite> sprites = new ArrayList<>();
            for (Object item : (List<?>) sprite) {
                if (item instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) item;
                    sprites.add(new Sprite((String) map.get("id"), (String) map.get("url")));
                } else {
                    // Items that are not maps are taken to be Sprites already, as when the list is
                    // set from code; anything else fails the cast.
                    sprites.add((Sprite) item);
                }
            }
            // A new list is stored, so the list passed in is never kept.
            this.sprite = sprites;
        } else {
            // A URL String or null is stored unchanged.
            this.sprite = sprite;
        }
    }

    public String getGlyphs() {
        return glyphs;
    }

    public void setGlyphs(String glyphs) {
        this.glyphs = glyphs;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public void setLayers(List<Layer> layers) {
        this.layers = layers;
    }

    public void addLayer(Layer layer) {
        // The list is created on first use, so a layer can be added even to a style that was read
        // without "layers". The new layer goes last.
        if (layers == null) layers = new ArrayList<>();
        layers.add(layer);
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
