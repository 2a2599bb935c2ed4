/*
 * Reports whether a value is a String or a boxed primitive; null fails every instanceof test and
 * so gives false.
 */
package com.fenvelin.libs.util;

/**
 * Tells whether an object holds a plain value (a boxed primitive or a string).
 */
public class CheckPrimitive {

    public static boolean objectIsPremitive(Object o) {
        return o instanceof String
                || o instanceof Number
                || o instanceof Boolean
                || o instanceof Character;
    }
}
