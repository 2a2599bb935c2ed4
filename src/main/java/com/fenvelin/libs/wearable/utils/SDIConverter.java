/*
 * Turns SVG markup into a line-based drawing text wrapped in SDI. The markup is parsed into a DOM
 * and every g element is visited. Each direct child circle, path or rect is formatted by
 * createCommand into one or more lines of the form NAME#color#...; other children add nothing. The
 * group's style supplies the stroke width through getWeight and takes part in the color choice
 * through getColor. convertResource reads an Android raw resource as text first and then takes the
 * same path, and null, empty or unparsable input gives an SDI with an empty value.
 */
package com.fenvelin.libs.wearable.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SDIConverter {

    /**
     * getColor returns this value for every element except one styled fill:none inside a group
     * lacking the given marker; that case gets 0.
     */
    private static final int COLOR_RED = 16711680;
    /**
     * cleanCoordinate strips these letters after " L" has already become ';'. C is not in this
     * list, so createCommand can still detect curves.
     */
    private static final String[] REMOVE_TO_COORDINATE = {"M", "L", "Z"};

    /*
     * Converts a raw resource file to SDI
     */
    public SDI convertResource(Context context, int rId) {
        // A read failure gives null here, and convert turns null into an empty SDI.
        String content = readRawTextFile(context, rId);
        return this.convert(content);
    }

    /*
     * Converts a String containing SVG content to SDI, empty SDI for empty input
     */
    public SDI convert(String content) {
        // convert returns this empty instance unchanged on the null, empty and unparsable paths,
        // so callers get a non-null SDI there.
        SDI sdi = new SDI("");

        //Check input
        if(content == null || content.equals("")) return sdi;

        // Unparsable XML yields null here and is treated like empty input.
        Document doc = getDomElement(content); // getting DOM element
        if (doc == null) return sdi;
        // Every successful parse starts with this header, so a document with no g elements still
        // yields "CANVAS#100 100".
        StringBuilder builder = new StringBuilder("CANVAS#100 100\n");
        // getElementsByTagName lists every g at any depth in document order, so nested groups are
        // visited too. A nested g seen as a child adds nothing itself, since createCommand has no
        // case for it.
        NodeList nl = doc.getElementsByTagName("g");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String gStyle = getValueAttribute(node, "style");
                String gStrokeWidth = getWeight(gStyle);
                NodeList commandNodes = node.getChildNodes();
                // Only direct children are converted; whitespace text nodes match no case and
                // append an empty string.
                for (int j = 0; j < commandNodes.getLength(); j++) {
                    String command = createCommand(commandNodes.item(j), gStyle, gStrokeWidth);
                    builder.append(command);
                }
            }
        }
        // trim removes the newline that ends the last command.
        return new SDI(builder.toString().trim());
    }

    /*
     * Read a text file in raw resources directory and return the content.
     */
    private static String readRawTextFile(Context ctx, int resId) {
        // Lines are rejoined with '\n' whatever their original endings, and the reader uses the
        // platform default charset.
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            // The finally block still closes the reader before this null reaches the caller.
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return text.toString();
    }

    /**
     * Parses the whole string into a DOM. On any configuration, parse or read error it logs the
     * message and returns null, which convert treats as empty input.
     */
    private static Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Never load external entities or DTDs
            db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }
        return doc;
    }

    /*
     * Try to find a command of the node and convert it to SDI command
     */
    private static String createCommand(Node elementNode, String sGStyle, String sGStrokeWidth) {
        int color;
        String command = "", center, size, sStyle, sDimension, sPosition, sCoordinate, sCommands[];

        // A missing style comes back as "" from getValueAttribute, so the contains checks below
        // are false instead of failing on null.
        sStyle = getValueAttribute(elementNode, "style");

        // Any node name other than circle, path or rect leaves command as "", so text nodes and
        // unsupported elements drop out.
        switch (elementNode.getNodeName()) {

            case "circle":
                center = String.format("%s %s", getValueAttribute(elementNode, "cx"), getValueAttribute(elementNode, "cy"));
                // An element style mentioning fill gives CIRCLE with the group stroke width; any
                // other style gives CIRCLEF with no width. Both use r as size and "cx cy" as
                // center, e.g. r=5, cx=10, cy=20 gives CIRCLEF#<color>#5#10 20.
                if(sStyle.contains("fill")){
                    color = getColor(sStyle, sGStyle, "stroke:red");
                    size = getValueAttribute(elementNode, "r");
                    command = String.format("%s#%d#%s#%s#%s\n", "CIRCLE", color, sGStrokeWidth, size, center);
                } else {
                    color = getColor(sStyle, sGStyle, "stroke:red");
                    size = getValueAttribute(elementNode, "r");
                    command = String.format("%s#%d#%s#%s\n", "CIRCLEF", color, size, center);
                }
                break;

            case "path":
                color = getColor(sStyle, sGStyle, "fill:red");
                // Example: d="M10 20 L30 40" becomes "10 20;30 40", since " L" turns into ';' and
                // then M is stripped.
                sCoordinate = cleanCoordinate(getValueAttribute(elementNode, "d"));
                // Exactly one ';' means a two-point segment, which is drawn as a LINE.
                if (sCoordinate.split(";").length == 2) {
                    command = String.format("%s#%d#%s#%s\n", "LINE", color, sGStrokeWidth, sCoordinate);
                } else if (sCoordinate.contains("C")) {
                    sCommands = sCoordinate.split("C");
                    String sCommandLine = String.format("%s#%d#%s#%s\n", "LINE", color, sGStrokeWidth, sCommands[0].trim());
                    String sCommandArcLine = String.format("%s#%d#%s#%s\n", "ARCLINE", getColor(sStyle, sGStyle, "fill:red"), sGStrokeWidth, formatCoordinateArcline(sCommands[1]));
                    String sCommandArcOther = String.format("%s#%d#%s#%s\n", "ARCLINE", getColor(sStyle, sGStyle, "fill:red"), sGStrokeWidth, formatCoordinateArcline(sCommands[2].substring(0, sCommands[2].length() - 6)));
                    String sCommandLastLine = String.format("%s#%d#%s#%s\n", "LINE", getColor(sStyle, sGStyle, "fill:red"), sGStrokeWidth, sCommands[2].substring(sCommands[2].length() - 11));
                    // This branch returns at once because it emits four lines instead of one.
                    return String.format("%s%s%s%s", sCommandLine, sCommandArcLine, sCommandArcOther, sCommandLastLine);
                } else {
                    // Any other shape becomes a filled polygon of ;-separated pairs, including a
                    // single point or three or more points.
                    command = String.format("%s#%d#%s\n", "POLYGONF", color, sCoordinate);
                }
                break;

            case "rect":
                color = getColor(sStyle, sGStyle, "stroke:red");
                sPosition = String.format("%s %s", getValueAttribute(elementNode, "x"),getValueAttribute(elementNode, "y"));
                sDimension = String.format("%s %s", getValueAttribute(elementNode, "width"),getValueAttribute(elementNode, "height"));
                // Position and size are joined by ';', e.g. x=1 y=2 width=3 height=4 gives
                // RECTF#<color>#1 2;3 4. No stroke width is written.
                command = String.format("%s#%d#%s;%s\n", "RECTF", color, sPosition, sDimension);
                break;
        }
        return command;
    }

    /*
     * Parse the node to find attribute value
     */
    private static String getValueAttribute(Node elementNode, String sAttributeName) {
        // A missing attribute, or a node with no attribute map such as a text node, yields ""
        // instead of null.
        String sValue = "";
        NamedNodeMap namedNodeMap = elementNode.getAttributes();
        if (namedNodeMap != null && namedNodeMap.getNamedItem(sAttributeName) != null) {
            sValue = namedNodeMap.getNamedItem(sAttributeName).getNodeValue();
        }
        return sValue;
    }

    /*
     * Find specific color of element
     */
    private static int getColor(String sStyle, String sGStyle, String sGStyleColor) {
        // Yields 0 only when the element style has fill:none and the group style lacks the marker.
        // For example, a fill:none circle in a group styled stroke:red still gets COLOR_RED.
        return (sStyle.contains("fill:none") && !sGStyle.contains(sGStyleColor)) ? 0 : COLOR_RED;
    }

    /*
     * Get stroke-width attribute
     */
    private static String getWeight(String sStyle) {
        // Tokens are split on ';' and the first one containing stroke-width wins. An empty style
        // or no match falls through to "1".
        String[] sStyleCommands = sStyle.split(";");
        for (String nextToken : sStyleCommands) {
            if (nextToken.contains("stroke-width")) {
                // The whole value after the colon is kept, so "stroke-width:12" gives "12", and a
                // trailing unit such as "px" is dropped.
                return nextToken.substring(nextToken.indexOf(':') + 1).trim().replaceAll("[a-zA-Z%]+$", "").trim();
            }
        }
        return "1";
    }

    /*
     * Convert to SDI coordinate format
     */
    private static String cleanCoordinate(String sCoordinate) {
        // " L" is replaced before any letters are stripped, so each line-to becomes a point
        // separator rather than just disappearing.
        sCoordinate = sCoordinate.replace(" L", ";");
        for (String toRemove : REMOVE_TO_COORDINATE) {
            sCoordinate = sCoordinate.replace(toRemove, "");
        }
        return sCoordinate;
    }

    /*
     * Format arcline coordinate
     */
    private static String formatCoordinateArcline(String sCoordinate) {
        // Tokens are paired into "x y;" groups and the final ';' is dropped, e.g. "1 2 3 4" gives
        // "1 2;3 4". An odd token count makes index i + 1 out of range, and a leading space
        // produces an empty first token.
        String[] sCoordinateCommands = sCoordinate.split(" ");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sCoordinateCommands.length; i += 2) {
            builder.append(String.format("%s %s;", sCoordinateCommands[i], sCoordinateCommands[i + 1]));
        }
        return builder.substring(0, builder.length() - 1);
    }

}
