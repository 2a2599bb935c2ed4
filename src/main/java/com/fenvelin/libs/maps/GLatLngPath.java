/*
 * Keeps an ordered, mutable list of GLatLng points in a Vector, with add, remove and bulk-append
 * methods that return this for chaining. The Vector given to the second constructor is stored as
 * is, and getCoordinates returns that same Vector, so outside changes to it show up in the path.
 */
package com.fenvelin.libs.maps;

import java.util.Vector;

public class GLatLngPath {

    private Vector<GLatLng> mCoordinates = new Vector<GLatLng>();

    public GLatLngPath(){
        mCoordinates = new Vector<GLatLng>();
    }

    public GLatLngPath(Vector<GLatLng> coordinates){
        mCoordinates = coordinates;
    }

    public GLatLngPath addPoint(GLatLng gMarkerOptions){
        mCoordinates.add(gMarkerOptions);
        return this;
    }

    public GLatLngPath removePoint(GLatLng gMarkerOptions){
        // Vector.remove drops only the first element equal to the argument and does nothing if
        // none matches.
        mCoordinates.remove(gMarkerOptions);
        return this;
    }

    public GLatLngPath putArray(GLatLng[] points){
        for(int i=0; i<points.length; i++){
            mCoordinates.add(points[i]);
        }
        return this;
    }

    public GLatLngPath putVector(Vector<GLatLng> points){
        for(int i=0; i<points.size(); i++){
            mCoordinates.add(points.get(i));
        }
        return this;
    }

    public Vector<GLatLng> getCoordinates(){
        return mCoordinates;
    }

    public GLatLng[] getArrayCoordinates(){
        GLatLng[] points = new GLatLng[mCoordinates.size()];
        mCoordinates.toArray(points);
        return points;
    }

    public Object getNative() {
        return null;
    }
}
