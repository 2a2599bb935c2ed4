/*
 * Lists the directions a navigation step can report, including OUTSIDE.
 */
package com.belveria.location;

public enum NavigationDirection {
    STRAIGHT, VERY_LEFT, LEFT, RIGHT, VERY_RIGHT, UTURN, OUTSIDE;
}
