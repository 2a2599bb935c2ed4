/*
 * Checks a string by trying Double.parseDouble on it and catching the failure, so every form that
 * method reads counts as numeric, including "NaN", "Infinity", "1e3" and text with surrounding
 * spaces.
 */
package com.fenvelin.libs.util.android;

/**
 * Number helpers.
 */
public class NumberUtils {

    /**
     * @return true if the string is a decimal number (as Double.parseDouble reads it).
     */
    public static boolean isNumeric(String s) {
        // Null, empty and blank text is rejected before parsing is tried.
        if (s == null || s.trim().isEmpty()) return false;
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
