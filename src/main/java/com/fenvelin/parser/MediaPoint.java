/*
 * A serializable media entry whose language is fixed at construction; type, title, url and content
 * are set afterwards and stay null until then.
 */
package com.fenvelin.parser;

import java.io.Serializable;

/**
 * One media of a waypoint's gpxmedia extension. The type is "Image", "Video", "Audio", "Text" or
 * "Web"; the language is the media's lang attribute, "all" when it has none.
 */
public class MediaPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private String lang;
	private String type;
	private String title;
	private String url;
	private String content;

	/**
	 * The language has no setter, so this is the only place it is given.
	 */
	public MediaPoint(String lang) {
		this.lang = lang;
	}

	public String getLang() {
		return lang;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
