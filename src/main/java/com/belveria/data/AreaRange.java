/*
 * Offers a fixed menu of radii in meters, chosen by the user's unit preference, and turns a chosen
 * radius into a bounding box around a point or into display text. buildRanges builds a fresh list
 * on each call, so callers may change it freely.
 */
package com.belveria.data;

import android.content.SharedPreferences;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.belveria.utils.DistanceFormatterFactory;

import java.util.ArrayList;

public class AreaRange {
    private int mRadiusInMeters;
    public AreaRange(int radius){mRadiusInMeters = radius;}


    public static ArrayList<AreaRange> buildRanges(){
        SharedPreferences sharedPreferences = App.getPreferences().getSharedPreferences();
        // Only the exact value "imperial" selects the mile list; a missing preference or any other
        // value falls through to the kilometer list.
        String measureUnits = sharedPreferences.getString("app.display.measureUnits", "metric");
        if (measureUnits.equals("imperial")){
            ArrayList<AreaRange> ranges = new ArrayList<>();
            // Miles are stored as whole meters, e.g. 1 mile = 1609.344 m, kept as 1609.
            ranges.add(new AreaRange(1609)); // 1 mile
            ranges.add(new AreaRange(3218)); // 2 miles
            ranges.add(new AreaRange(6437)); // 4 miles
            ranges.add(new AreaRange(12874)); // 8 miles
            ranges.add(new AreaRange(24140)); // 15 miles
            ranges.add(new AreaRange(40233)); // 25 miles
            ranges.add(new AreaRange(56327)); // 35 miles
            return ranges;
        } else{
            ArrayList<AreaRange> ranges = new ArrayList<>();
            ranges.add(new AreaRange(1000)); // 1 km
            ranges.add(new AreaRange(5000)); // 5 km
            ranges.add(new AreaRange(10000)); // 10 km
            ranges.add(new AreaRange(15000)); // 15 km
            ranges.add(new AreaRange(20000)); // 20 km
            ranges.add(new AreaRange(30000)); // 30 km
            ranges.add(new AreaRange(50000)); // 50 km
            ranges.add(new AreaRange(75000)); // 75 km
            return ranges;
        }

    }

    public void setArea(int area) {mRadiusInMeters = area;}
    /**
     * Returns the radius in meters, despite the name.
     */
    public int getArea(){
        return  mRadiusInMeters;
    }
    public BBOX getBBOXFromCenter(Location center){
        return BBOX.envelope(center, mRadiusInMeters);
    }

    public String getText(){
        return DistanceFormatterFactory.getDistanceFormatter(1).format(mRadiusInMeters);
    }
}
