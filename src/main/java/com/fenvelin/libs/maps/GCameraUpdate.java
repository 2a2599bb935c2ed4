/*
 * Collects a camera change of zoom, position, orientation, tilt and bounding box through setters
 * that each return this, so calls can be chained; NaN or null marks a part that was not set.
 */
package com.fenvelin.libs.maps;

public class GCameraUpdate {

    private double mZoom;
    private GLatLng mPosition;
    private double mOrientation;
    private double mTilt;
    private BBOX mBBOX;

    public GCameraUpdate(){
        mZoom = Double.NaN;
        mPosition = null;
        mOrientation = Double.NaN;
        mTilt = Double.NaN;

        mBBOX = null;
    }

    public GCameraUpdate setZoom(double zoom){
        mZoom = zoom;
        return this;
    }

    public GCameraUpdate setPosition(GLatLng pos){
        mPosition = pos;
        return this;
    }

    public GCameraUpdate setBBOX(BBOX bbox){
        mBBOX = bbox;
        return this;
    }

    public GCameraUpdate setOrientation(double degrees){
        mOrientation = degrees;
        return this;
    }

    public GCameraUpdate setTilt(double degrees){
        mTilt = degrees;
        return this;
    }
}
