/*
 * Parses bracketed comma lists into Locations, keeping only the first two numbers of each point as
 * latitude and longitude and discarding any further fields.
 */
package com.fenvelin.libs.maps;

import java.util.ArrayList;

/**
 * Returns Location objects from string formatted like this:
 * "[1.21,2.64,12,123213]"
 * or
 * "[1.089,1.65,2.3289,5.7866]"
 */
@Deprecated
public class LocationBracketStringParser {

    /**
     * Parses a string formatted like this:
     * "[[5,5,1545703985,1],[10,10,1545703985,2]]"
     * into a list of Location with lat, lon
     */
    public static ArrayList<Location> parseArray(String str) throws Exception {
        if (!(str.startsWith("[[") && str.endsWith("]]")))
            throw new Exception("Array not well formatted");

        // The outer brackets are removed and the text is split on "],[", so
        // "[[5,5,1,1],[10,10,2,2]]" yields "[5,5,1,1" and "10,10,2,2]". The loop then restores the
        // missing bracket on each side.
        String noFirstNorLastCharStr = str.substring(1, str.length()-1);
        String[] tabStr = noFirstNorLastCharStr.split("\\],\\[");
        ArrayList<Location> list = new ArrayList<>(tabStr.length);
        for (String onePointStr : tabStr) {
            if (!onePointStr.startsWith("["))
                onePointStr = "[" + onePointStr;
            if (!onePointStr.endsWith("]"))
                onePointStr = onePointStr + "]";
            Location location = parse(onePointStr);
            if (location != null)
                list.add(location);
        }
        return list;
    }

    public static Location parse(String str) {
        if (str.startsWith("[") || str.endsWith("]")) {
            // The first and last characters are dropped, then fields 0 and 1 are parsed. For
            // example, "[1.21,2.64,12,123213]" gives latitude 1.21 and longitude 2.64, and a
            // non-numeric field throws NumberFormatException.
            String noFirstNorLastCharStr = str.substring(1, str.length() - 1);
            String[] tabStr = noFirstNorLastCharStr.split(",");
            double lat = Double.parseDouble(tabStr[0]);
            double lon = Double.parseDouble(tabStr[1]);
            return new Location(lat, lon);
        } else
            return null;
    }
}
