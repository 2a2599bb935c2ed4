/*
 * Immutable wrapper around converted drawing text: fromSVG hands the markup to a new SDIConverter,
 * and toString returns the stored text unchanged.
 */
package com.fenvelin.libs.wearable.utils;

public class SDI {
    private final String value;
    public SDI(String value){
        this.value = value;
    }

    public static SDI fromSVG(String svgContent){
        SDIConverter converter = new SDIConverter();
        return converter.convert(svgContent);
    }

    @Override
    public String toString() {
        return this.value;
    }
}
