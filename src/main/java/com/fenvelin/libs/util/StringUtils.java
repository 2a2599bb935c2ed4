/*
 * Static, stateless string helpers; most pass null through unchanged, and isInteger gives false
 * for it, rather than throwing. makeSlug builds on removeDiacritics, which splits letters from
 * their accents with Unicode NFD and then deletes the combining marks.
 */
package com.fenvelin.libs.util;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Small string helpers: blanks, capitalization, slugs, diacritics, truncation.
 */
public class StringUtils {

    /**
     * Matches the combining marks that NFD splits off a letter, such as the grave accent of "è".
     */
    private static final Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static final Pattern NON_SLUG_CHARS = Pattern.compile("[^a-z0-9]+");
    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");

    /**
     * @return true if the string is null or holds only blank characters.
     */
    public static boolean isNullOrBlank(String s) {
        // String.trim removes only characters up to U+0020, so a string made only of non-breaking
        // spaces does not count as blank here.
        return s == null || s.trim().isEmpty();
    }

    /**
     * @return the string, or "" when it is null.
     */
    public static String nullToBlank(String s) {
        return s == null ? "" : s;
    }

    /**
     * Upper-cases the first letter: "fr" gives "Fr". Null and empty strings are returned as is.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        // Only the first char is changed, and toUpperCase uses the default locale.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * @return true if the string is an integer number (optional sign followed by digits).
     */
    public static boolean isInteger(String s) {
        // matches() needs the whole string to fit: "+12" and "-0" pass, while "1.0", " 12" and ""
        // fail; there is no range check, so digits beyond the long range still pass.
        return s != null && INTEGER.matcher(s).matches();
    }

    /**
     * Removes the accents and other combining marks: "Liège" gives "Liege".
     */
    public static String removeDiacritics(String s) {
        if (s == null) return null;
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        // Example: "Liège" decomposes into "Lie" plus a combining grave plus "ge", and removing
        // the mark leaves "Liege".
        return DIACRITICS.matcher(decomposed).replaceAll("");
    }

    /**
     * Makes a slug for URLs: lower case without accents, words joined by "-": "Château de
     * Namur" gives "chateau-de-namur".
     */
    public static String makeSlug(String s) {
        if (s == null) return null;
        String slug = removeDiacritics(s).toLowerCase();
        // Each run of other characters becomes one dash: "  Hello, World! " gives "-hello-world-",
        // which the trimming below cuts to "hello-world".
        slug = NON_SLUG_CHARS.matcher(slug).replaceAll("-");
        // No leading or trailing separator.
        int start = 0, end = slug.length();
        while (start < end && slug.charAt(start) == '-') start++;
        while (end > start && slug.charAt(end - 1) == '-') end--;
        // Input with no letter or digit, such as "!!", gives "".
        return slug.substring(start, end);
    }

    /**
     * Cuts the string to at most maxLength characters, ending it with "..." when it is cut.
     */
    public static String limitStringLength(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) return s;
        // When maxLength leaves no room for the ellipsis the text is cut without one, and a
        // negative maxLength gives ""; otherwise ("abcdef", 5) gives "ab...", 5 chars.
        if (maxLength <= 3) return s.substring(0, Math.max(maxLength, 0));
        return s.substring(0, maxLength - 3) + "...";
    }

    /**
     * Turns a camel-case name into an underscore one, as in the database columns: "nameFr" gives
     * "name_fr".
     */
    public static String toUnderscore(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isUpperCase(c)) {
                // A leading capital gets no underscore ("NameFr" gives "name_fr"), and each
                // capital in a run gets its own ("URL" gives "u_r_l").
                if (i > 0) sb.append('_');
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
