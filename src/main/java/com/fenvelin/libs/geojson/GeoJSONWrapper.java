/*
 * Converts between LocationPath and GeoJSON line geometry, and turns a Location into a GeoJSON
 * Point. Only LineString features can be read; any other geometry makes fromFeature throw a
 * RuntimeException.
 */
package com.fenvelin.libs.geojson;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;

import java.util.List;

import org.geojson.Feature;
import org.geojson.GeoJsonObject;
import org.geojson.LineString;
import org.geojson.LngLatAlt;
import org.geojson.Point;

public class GeoJSONWrapper {



    public LocationPath fromFeature(Feature feature){
        GeoJsonObject geo = feature.getGeometry();
        if (geo instanceof LineString){
            return this.fromGeometry((LineString)geo);
        }
        throw new RuntimeException("Not yet implemented");
    }

    public LocationPath fromGeometry(LineString geometry){
        List<LngLatAlt> coords = geometry.getCoordinates();
        LocationPath pl = new LocationPath();
        // Only latitude and longitude are copied, so any altitude in the GeoJSON coordinate is
        // dropped.
        for(LngLatAlt c : coords){
            Location l = new Location();
            l.setLatitude(c.getLatitude());
            l.setLongitude(c.getLongitude());
            pl.addLocation(l);
        }
        return pl;
    }



    public Feature toFeature(LocationPath linepath){
        Feature f = new Feature();
        f.setGeometry(toGeometry(linepath));
       return f;
    }

    public LineString toGeometry(LocationPath linepath){
        List<Location> locsArray = linepath.getLocationsArray();
        LngLatAlt[] coordinates = new LngLatAlt[locsArray.size()];
        for(int i = 0; i<locsArray.size(); i++){
            // LngLatAlt takes longitude first, so each Location's latitude and longitude are
            // swapped into GeoJSON order here.
            coordinates[i] = new LngLatAlt(locsArray.get(i).getLongitude(), locsArray.get(i).getLatitude());
        }
        LineString ls = new LineString(coordinates);
        return ls;
    }

    public Point toPoint(Location location){
        double lon = location.getLongitude();
        double lat = location.getLatitude();
        // The elevation is passed as the altitude, after longitude and latitude.
        return new Point(lon, lat, location.getElevation());
    }
}
