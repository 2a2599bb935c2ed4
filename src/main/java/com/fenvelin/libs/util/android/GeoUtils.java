/*
 * Android-typed wrappers over the parent GeoUtils and GLVMath, plus localized hemisphere names and
 * a Location factory.
 */
package com.fenvelin.libs.util.android;

import android.graphics.PointF;
import android.location.Location;

import com.fenvelin.libs.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.math.GLVMath;

public class GeoUtils extends com.fenvelin.libs.maps.GeoUtils {

    public static float distanceBetween(Location location1, Location location2){
        // Unpacks both Locations into the parent's latitude and longitude form.
        return distanceBetween(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(), location2.getLongitude());
    }

    public static double angleFromPoints(float x0, float y0, float x1, float y1){
        return GLVMath.angleFromPoints(new PointF(x0,y0), new PointF(x1,y1));
    }

    public static String localizedOrientationFromLatitude(Double latitude){
        // Null gives an empty string. Negative latitudes are south and zero or positive ones
        // north, so the equator reads as north.
        if (null == latitude) return "";
        if (latitude < 0) return App.getGlobalResources().getString(R.string.cardinality_south);
        else return App.getGlobalResources().getString(R.string.cardinality_north);
    }

    public static String localizedOrientationFromLongitude(Double longitude){
        // Likewise negative is west and zero or more is east, so 0.0 reads as east.
        if (null == longitude) return "";
        if (longitude < 0) return App.getGlobalResources().getString(R.string.cardinality_west);
        else return App.getGlobalResources().getString(R.string.cardinality_east);
    }

    public static Location createLocation(double latitude, double longitude){
        // "Fenvelin" is only the provider name recorded on the Location.
        Location location= new Location("Fenvelin");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
