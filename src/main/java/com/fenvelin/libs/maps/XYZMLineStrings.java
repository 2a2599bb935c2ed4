/*
 * Pairs two LineStrings describing one line, the first carrying XYZ coordinates and the second
 * XYM, so callers can keep elevation and measure together.
 */
package com.fenvelin.libs.maps;

import com.vividsolutions.jts.geom.LineString;

/**
 * Classe regroupant une paire de geometry. La 1ere en XYZ, la 2e en XYM
 *
 *
 * */

public class XYZMLineStrings {

    /**
     * Both geometries are stored as given, with no check that their point counts match.
     */
    private LineString XYZLineString;
    private LineString XYMLineString;

    public XYZMLineStrings(LineString xyzLineString, LineString xymLineString) {
        this.XYZLineString = xyzLineString;
        this.XYMLineString = xymLineString;
    }

    public LineString getXYZLineString() {
        return XYZLineString;
    }

    public void setXYZLineString(LineString XYZLineString) {
        this.XYZLineString = XYZLineString;
    }

    public LineString getXYMLineString() {
        return XYMLineString;
    }

    public void setXYMLineString(LineString XYMLineString) {
        this.XYMLineString = XYMLineString;
    }
}
