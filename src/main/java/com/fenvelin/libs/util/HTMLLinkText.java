package com.fenvelin.libs.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML text (already escaped) whose web addresses ("http://...", "https://..." or "www....") are
 * turned into links.
 */
public class HTMLLinkText {

    private static final Pattern URL = Pattern.compile("(?i)\\b((?:https?://|www\\.)[^\\s<>\"]+)");

    private final String mText;

    public HTMLLinkText(String text) {
        mText = text;
    }

    public String getLinkifiedText() {
        if (mText == null) return null;
        Matcher m = URL.matcher(mText);
        StringBuffer sb = new StringBuffer(mText.length());
        while (m.find()) {
            String url = m.group(1);
            // A sentence's final punctuation is not part of the address.
            String trailing = "";
            while (url.length() > 0 && ".,;:!?)".indexOf(url.charAt(url.length() - 1)) >= 0) {
                trailing = url.charAt(url.length() - 1) + trailing;
                url = url.substring(0, url.length() - 1);
            }
            String href = url.toLowerCase().startsWith("www.") ? "http://" + url : url;
            // quoteReplacement keeps a '$' or '\' in an address from being read as a group
            // reference by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + href + "\">" + url + "</a>" + trailing));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return getLinkifiedText();
    }
}
