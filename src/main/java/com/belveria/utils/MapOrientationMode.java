/*
 * Map orientation modes, each paired with a fixed integer code from 0 to 2.
 */
package com.belveria.utils;

public enum MapOrientationMode {
    NORTH(0), COMPASS(1), WALKING(2);

    public final int value;

    MapOrientationMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
