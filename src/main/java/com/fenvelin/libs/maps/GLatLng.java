/*
 * A Location built from latitude and longitude, with an optional integer altitude; each
 * constructor passes its values straight to the matching Location constructor.
 */
package com.fenvelin.libs.maps;

import android.provider.BaseColumns;

import java.io.Serializable;

public class GLatLng extends Location implements Serializable, BaseColumns {

    private static final long serialVersionUID = -6689455374405295972L;

    double mLatitude=0.0;
    double mLongitude=0.0;
    float elevation=-9999.0f;
    String time = "";

    public GLatLng(double latitude, double longitude){
        super(latitude, longitude);
    }

    public GLatLng(double latitude, double longitude, int altitude) {
        super(latitude, longitude, altitude);
    }

    public GLatLng(int latitude, int longitude) {
        super(latitude, longitude);
    }

    public GLatLng(int latitude, int longitude, int altitude) {
        super(latitude, longitude, altitude);
    }

    public GLatLng(android.location.Location location) {
        // An Android location's altitude is truncated to an int here, so 12.9 becomes 12 and -3.7
        // becomes -3.
        super(location.getLatitude(), location.getLongitude(), (int)location.getAltitude());
    }

}
