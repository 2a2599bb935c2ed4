/*
 * Holds a web page's URL, title, description and image as plain strings for Jackson to read or
 * write. It is not a JPA entity, and with no equals or hashCode overrides two previews are equal
 * only when they are the same object.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Preview of a web link (link/linkpreview): the page's title, description and image.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkPreview implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * No field is checked or normalized; the setters store any value, null included.
     */
    private String url;
    private String title;
    private String description;
    private String image;

    public LinkPreview() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
