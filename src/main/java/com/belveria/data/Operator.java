/*
 * Extends UserPage with a region, an ELID string, a base color and a Location, and carries them
 * across a Parcel. The superclass's parcel data always comes first, and these four fields follow
 * in a fixed order.
 */
package com.belveria.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class Operator extends UserPage implements Parcelable {

    private String mRegion;
    private String mELID;
    private int mBaseColor;
    private Location mLocation;

    public Operator() {

    }

    public String getELID() {
        return mELID;
    }

    public void setELID(String mELID) {
        this.mELID = mELID;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String mRegion) {
        this.mRegion = mRegion;
    }

    public int getBaseColor() {
        return mBaseColor;
    }

    public void setBaseColor(int mBaseColor) {
        this.mBaseColor = mBaseColor;
    }

    protected Operator(Parcel in) {
        // The superclass must read first, because writeToParcel calls super.writeToParcel before
        // writing this class's fields. After that the order is region, color, ELID, location.
        super(in);
        mRegion = in.readString();
        mBaseColor = in.readInt();
        mELID = in.readString();
        // Location is a framework class, so the system class loader can resolve it. A location
        // written as null reads back as null.
        mLocation = (Location)in.readParcelable(ClassLoader.getSystemClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mRegion);
        dest.writeInt(mBaseColor);
        dest.writeString(mELID);
        dest.writeParcelable(mLocation, 0);
    }

    @Override
    public int describeContents() {
        // Returns 0, as the other classes here do, since no file descriptor is carried.
        return 0;
    }

    /**
     * Rebuilds an Operator, not a plain UserPage, so subclass fields survive a Parcel round trip.
     */
    public static final Creator<Operator> CREATOR = new Creator<Operator>() {
        @Override
        public Operator createFromParcel(Parcel in) {
            return new Operator(in);
        }

        @Override
        public Operator[] newArray(int size) {
            return new Operator[size];
        }
    };
}
