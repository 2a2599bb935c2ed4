/*
 * A plain id and URL pair. Jackson builds it through the no-argument constructor and the setters,
 * while Style.setSprite builds it through the two-argument constructor from the maps found in a
 * sprite list.
 */
package com.fenvelin.libs.stylejson;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of a style's sprite list (style spec 8.1 on): the id prefixes the image names of
 * that sprite, "default" needing no prefix.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sprite {
    private String id;
    private String url;

    public Sprite() {
    }

    public Sprite(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
