/*
 * Holds the version service's answer. Jackson fills it through the setters and skips properties it
 * does not know, so extra fields in the answer do not stop the read; any property that is missing
 * leaves its field null.
 */
package com.fenvelin.libs.timebomb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "data" of the version service's answer: the state of the application's build ("none",
 * "optional" or "mandatory" update) and the message to show.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppAvailabilityResponse {

    /**
     * Kept exactly as received; nothing here checks it against the three known states, so callers
     * must handle null and unknown values.
     */
    private String state;
    private String title;
    private String caption;
    private String webPage;
    private String storeLink;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getWebPage() {
        return webPage;
    }

    public void setWebPage(String webPage) {
        this.webPage = webPage;
    }

    public String getStoreLink() {
        return storeLink;
    }

    public void setStoreLink(String storeLink) {
        this.storeLink = storeLink;
    }
}
