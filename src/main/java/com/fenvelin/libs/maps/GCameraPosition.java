/*
 * Describes where a camera should look, either by a target point with an optional zoom or by a
 * bounding box. Unset numbers are NaN and unset references are null, so a reader can tell which
 * fields were given. The goTo factories fill only their own arguments and leave tilt and
 * orientation NaN.
 */
package com.fenvelin.libs.maps;

public class GCameraPosition {

    public GLatLng target;

    public double zoom;
    public double tilt;
    public double orientation;
    public BBOX bbox;

    public GCameraPosition(){
        orientation = Double.NaN;
        tilt = Double.NaN;
        zoom = Double.NaN;
        target = null;
        bbox = null;
    }

    public static GCameraPosition goTo(GLatLng target){
        GCameraPosition cameraPosition = new GCameraPosition();
        cameraPosition.target = target;
        return cameraPosition;
    }

    public static GCameraPosition goTo(GLatLng target, double zoom){
        GCameraPosition cameraPosition = new GCameraPosition();
        cameraPosition.target = target;
        cameraPosition.zoom = zoom;
        return cameraPosition;
    }

    public static GCameraPosition goTo(BBOX bbox){
        GCameraPosition cameraPosition = new GCameraPosition();
        cameraPosition.bbox = bbox;
        return cameraPosition;
    }

    @Override
    public String toString(){
        // Unset fields print as null or NaN.
        String str = "{";
        str += "  target: "+this.target;
        str += ", bbox: "+this.bbox;
        str += ", orientation: "+this.orientation;
        str += ", tilt: "+this.tilt;
        str += ", zoom: "+this.zoom;
        str += " }";
        return str;
    }

}
