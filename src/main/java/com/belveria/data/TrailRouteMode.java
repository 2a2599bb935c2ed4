/*
 * Route modes, each with the int code Trail writes to its parcel.
 */
package com.belveria.data;

// Supported trail route modes
public enum TrailRouteMode {

    OneWay(0), Loop(1);

    private final int mValue;

    TrailRouteMode(int value) { mValue = value; }

    public int getValue() { return mValue; }

}
