/*
 * Extends Location with speed, bearing, horizontal and vertical accuracy and a provider name,
 * while latitude, longitude, elevation and time stay in the base class. Instances are made through
 * the nested Builder, which creates the object up front and writes its fields directly, so the
 * provider can only be set there. setSpeed is public and can be overridden, while setSpeedInternal
 * and the Builder write mSpeed without going through any override.
 */
package com.fenvelin.libs.tracking;

import com.fenvelin.libs.maps.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GPSLocation extends Location {
    private double mSpeed;
    private double mBearing;
    private int mAccuracyV;
    private int mAccuracyH;
    private String mProvider;

    protected GPSLocation() {
        super(0, 0);
    }

    protected GPSLocation(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public void setSpeed(double speed) {
        mSpeed = speed;
    }

    public double getSpeed() {
        return mSpeed;
    }

    /**
     * Lets subclasses store speed without calling the overridable setSpeed; ProjectedLocation's
     * override routes through here.
     */
    protected void setSpeedInternal(double speed) { mSpeed = speed; }

    public void setBearing(double bearing) {
        mBearing = bearing;
    }

    public double getBearing() {
        return mBearing;
    }

    public void setAccuracyH(int accuracy) {
        mAccuracyH = accuracy;
    }
    public int getAccuracyH() {
        return mAccuracyH;
    }

    public void setAccuracyV(int accuracy) {
        mAccuracyV = accuracy;
    }
    public int getAccuracyV() {
        return mAccuracyV;
    }

    public String getProvider() {
        return mProvider;
    }

    @Override
    public String toString() {
        DateFormat df = SimpleDateFormat.getDateTimeInstance(3, 2);   // SHORT, MEDIUM
        // getTime() is read as epoch milliseconds, which is what java.util.Date expects.
        Date date = new Date(getTime());

        return "GPSLocation { latitude: " + getLatitude() + ", longitude: " + getLongitude()
             + ", altitude: " + getElevation() + ", time: " + df.format(date) + ", speed: " + getSpeed()
             + ", bearing: " + getBearing() + ", accuracyH: " + getAccuracyH() + ", accuracyV: " + getAccuracyV() + "}";
    }

    /**
     * Each setter changes the single instance held in mLocation and returns this; build() hands
     * out that same instance, so setter calls after build() still change it.
     */
    static public class Builder {
        private GPSLocation mLocation;

        public Builder(double latitude, double longitude) {
            mLocation = null;
            mLocation = new GPSLocation(latitude, longitude);
        }

        /**
         * Replaces the instance with a fresh one, so altitude, speed, accuracy, time or provider
         * set before this call are lost; call it first.
         */
        public GPSLocation.Builder setLocation(double latitude, double longitude) {
            mLocation = new GPSLocation(latitude, longitude);
            return this;
        }

        public GPSLocation.Builder setAltitude(double altitude) {
            // Altitude is narrowed to float for the base class elevation, which drops double
            // precision.
            mLocation.setElevation( (float)altitude );
            return this;
        }

        public Builder setAccuracyH(int accuracy) {
            mLocation.mAccuracyH = accuracy;
            return this;
        }

        public Builder setAccuracyV(int accuracy) {
            mLocation.mAccuracyV = accuracy;
            return this;
        }

        public Builder setSpeed(double speed) {
            mLocation.mSpeed = speed;
            return this;
        }

        public Builder setBearing(double bearing) {
            mLocation.mBearing = bearing;
            return this;
        }

        public Builder setTime(long time) {
            mLocation.setTime(time);
            return this;
        }

        public Builder setProvider(String provider) {
            mLocation.mProvider = provider;
            return this;
        }

        public GPSLocation build() {
            return mLocation;
        }
    }
}
