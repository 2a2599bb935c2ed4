/*
 * Converts between HTML and plain text using Jsoup. convertToText turns markup into text with line
 * breaks, getHrefURL pulls the first link target, transformlinks and escapeHtml turn plain text
 * into escaped HTML with anchors, and stringToHTMLString passes input through UrlUtils.decode,
 * escapes it and hands the result to HTMLLinkText for linkifying.
 */
package com.fenvelin.libs.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HTMLUtils {

    public static String convertToText(String _html) {
        String result = null;
        if (_html != null) {
            // les fins de ligne de tableau, les <br> et les paragraphes deviennent des retours à la ligne
            result = Jsoup.parse(_html.replaceAll("(?i)</tr>", "</tr> br2n ").replaceAll("(?i)<br[^>]*>", "br2n").
                    replaceAll("(?i)<p>", "<p> br2n ").replaceAll("(?i)</p>", "</p> br2n ")).text().replaceAll("br2n", "\n").trim();
            if (result.startsWith("\n")) result = result.substring(2);
        }
        return result;
    }

    /**
     * Returns the href of the first anchor only; with no anchor the result is null, and an anchor
     * without href gives Jsoup's empty string.
     */
    public static String getHrefURL(String _html) {
        String resultURL = null;
        if (_html != null) {
            try {
                Document doc = Jsoup.parse(_html);
                Elements elements_a = doc.getElementsByTag("a");
                if (elements_a.size() > 0) {
                    Element elementURL = elements_a.get(0);
                    resultURL = elementURL.attr("href");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultURL;
    }


    public static String transformlinks(String _s) {
        String result;
        if (_s != null && !_s.equals("")) {
            result = "";
            // Splitting on single whitespace characters means two spaces in a row yield an empty
            // token, which comes out as an extra space; the result always ends with a space.
            String str[] = _s.split("\\s");
            for (String tStr : str) {
                try {
                    // Only tokens with a scheme parse as URLs; a bare host name throws
                    // MalformedURLException and stays plain text.
                    URL url = new URL(tStr);
                    String escapedUrl = escapeHtml(url.toString());
                    result = result + "<a style='display:inline' target='_blank' href=\"" + escapedUrl + "\">" + escapedUrl + "</a>" + " ";
                } catch (MalformedURLException e) {
                    result = result + escapeHtml(tStr) + " ";
                }
            }
        } else result = null;
        return result;
    }

    public static String escapeHtml(String s) {
        // '&' is replaced first; otherwise the ampersands in "&lt;" and the other new entities
        // would be escaped again as "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }


    public static String stringToHTMLString(String string) {

        if (string == null) return null;
        string = UrlUtils.decode(string);

        StringBuffer sb = new StringBuffer(string.length());
        // true if last char was blank
        boolean lastWasBlankChar = false;
        int len = string.length();
        char c;
        for (int i = 0; i < len; i++) {
            c = string.charAt(i);
            // Alternating plain spaces and &nbsp; keeps runs of blanks visible while still
            // allowing line breaks.
            if (c == ' ') {
                // blank gets extra work,
                // this solves the problem you get if you replace all
                // blanks with &nbsp;, if you do that you loss
                // word breaking
                if (lastWasBlankChar) {
                    lastWasBlankChar = false;
                    sb.append("&nbsp;");
                } else {
                    lastWasBlankChar = true;
                    sb.append(' ');
                }
            } else {
                // Unlike escapeHtml, apostrophes pass through here unchanged, and each newline
                // becomes " <br/>".
                lastWasBlankChar = false;
                //
                // HTML Special Chars
                if (c == '"')
                    sb.append("&quot;");
                else if (c == '&')
                    sb.append("&amp;");
                else if (c == '<')
                    sb.append("&lt;");
                else if (c == '>')
                    sb.append("&gt;");
                else if (c == '\n')
                    // Handle Newline
                    sb.append(" <br/>");
                else {
                    sb.append(c);
                }
            }
        }

        HTMLLinkText t = new HTMLLinkText(sb.toString());
        return t.getLinkifiedText();
    }


}
