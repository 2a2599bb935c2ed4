/*
 * Assembles a complete HTML page around a description held as plain text or HTML. The put methods
 * fill shared fields and return the builder for chaining, and getHTML then writes the stylesheet
 * links, the body content and an optional link. HTML descriptions pass through HTMLBeautifier with
 * the stored media list. Plain text is encoded, its line breaks become <br> and its URLs become
 * anchors.
 */
package com.belveria.data.support;

import android.text.TextUtils;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.belveria.data.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an HTML page from a plain text or HTML description.
 */
public class HTMLDescriptionBuilder implements HTMLBuilder {
	private String mDescription;
	private boolean mIsHTML;
	private ArrayList<HTMLStylesheet> mStylesheets;
	private String mLink;
	private String mNameLink;
	private List<Media> mMedias;

	public HTMLDescriptionBuilder() {
		mStylesheets = new ArrayList<HTMLStylesheet>();
	}
	
	public HTMLDescriptionBuilder putPlainTextDescription(String description) {
		mIsHTML = false;
		mDescription = description;
		return this;
	}
	
	public HTMLDescriptionBuilder putHTMLDescription(String description, List<Media> medias) {
		mIsHTML = true;
		mDescription = description;
		// A null list becomes empty because convertMediaTags iterates the list directly.
		mMedias = medias!=null ? medias:new ArrayList<Media>();
		return this;
	}
	
	public HTMLDescriptionBuilder putLink(String linkName, String link) {
		mLink = link;
		mNameLink = linkName;
		return this;
	}
	
	public void addStylesheet(HTMLStylesheet stylesheet) {
		mStylesheets.add(stylesheet);
	}

	@Override
	public String getHTML() {
		String ret = "<html>\n<head>\n";
		for(int i=0; i<mStylesheets.size(); i++) {
			ret += "<link rel='stylesheet' type='text/css' href='"+mStylesheets.get(i).getURL()+"' />\n";
		}
		ret += "</head>\n";
		ret += "<body style=\"margin: 0;\">\n\n";
		ret += "<div id=\"content\">";
		
		// If no put method ran, mIsHTML is false and the plain-text branch shows the
		// no-description string.
		if(mIsHTML) {
			ret += beautifyHTML(mDescription);
		} else {
			ret += morphPlainTextToHTML();
		}
		
		// The link appears only when both name and target are set, HTML-encoded so quotes and
		// angle brackets show as text.
		if(mLink!=null && mNameLink!=null) {
			ret += "<div style='text-align: right;'>\n";
			ret += "<a href='"+TextUtils.htmlEncode(mLink)+"'>"+TextUtils.htmlEncode(mNameLink)+"</a>\n";
			ret += "</div>\n";
		}
		ret += "</div>";
		
		ret += "\n</body>\n";
		ret += "</html>";
		return ret;
	}
	
	private String morphPlainTextToHTML() {
		// Null or empty text falls back to the localised no-description string, and encoding runs
		// before the newline swap so the <br> tags stay unescaped.
		String text = "<div style='text-align: justify;'>\n"+
				TextUtils.htmlEncode((mDescription!=null&&!mDescription.equals("")) ? mDescription:App.getGlobalResources().getString(R.string.word_no_description)).replaceAll("\n", "<br>")
				+"\n</div>\n";
		
		// URLs are linked after encoding, so an ampersand in a URL has already become &amp; in
		// both the href and the link text.
		text = text.replaceAll("((([A-Za-z]{3,9}:(?:\\/\\/)?)(?:[\\-;:&=\\+\\$,\\w]+@)?[A-Za-z0-9\\.\\-]+|(?:www\\.|[\\-;:&=\\+\\$,\\w]+@)[A-Za-z0-9\\.\\-]+)((?:\\/[\\+~%\\/\\.\\w\\-_]*)?\\??(?:[\\-\\+=&;%@\\.\\w_]*)#?(?:[\\.\\!\\/\\\\\\w]*))?)", "<a style=\"display: inline;\" href=\"$1\">$1</a>");
		text = text.replaceAll("href=\"www.", "href=\"https://www.");
		return text;
	}
	
	private String beautifyHTML(String text) {
		HTMLBeautifier beautifier = new HTMLBeautifier(text);
		beautifier.convertMediaTags(mMedias);
		return beautifier.toHTML();
	}

	@Override
	public String getEncoding() {
		return "text/html; charset=utf-8";
	}

	@Override
	public String getMimeType() {
		return "text/html; charset=utf-8";
	}

}
