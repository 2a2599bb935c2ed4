/*
 * Holds one medal's numeric ID, name, icon URL and condition text and carries them across Android
 * Parcels. Its only constructor reads from a Parcel, so code outside this package or a subclass
 * gets instances through CREATOR and then changes them with the setters.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Medal implements Parcelable{
    private String mIconUrl;
    private String mName;
    private String mCondition;

    public int mID;

    public void setID(int ID) {
        mID = ID;
    }
    public int getID() {
        return mID;
    }

    public void setName(String name) {
        mName = name;
    }
    public String getName() {
        return mName;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }
    public String getIconUrl() {
        return mIconUrl;
    }

    public void setCondition(String condition) {
        mCondition = condition;
    }
    public String getCondition() {
        return mCondition;
    }

    protected Medal(Parcel in) {
        // Reads ID, name, icon URL, then condition. This differs from the order the fields are
        // declared but must match writeToParcel, or the strings land in the wrong fields.
        mID = in.readInt();
        mName = in.readString();
        mIconUrl = in.readString();
        mCondition = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mID);
        dest.writeString(mName);
        dest.writeString(mIconUrl);
        dest.writeString(mCondition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Medal> CREATOR = new Creator<Medal>() {
        @Override
        public Medal createFromParcel(Parcel in) {
            return new Medal(in);
        }

        @Override
        public Medal[] newArray(int size) {
            return new Medal[size];
        }
    };
}
