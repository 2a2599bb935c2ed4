/*
 * Pairs a measure key with how it is displayed, and lets the pair travel in a Parcel.
 * writeToParcel writes the key, then the display type's name. The Parcel constructor reads them
 * back in that same order and turns the name into the enum with valueOf.
 */
package com.belveria.data.measure;

import android.os.Parcel;
import android.os.Parcelable;

public class MeasureInfo implements Parcelable {
    private String mMeasure;
    private DisplayType mDisplayType;

    public MeasureInfo(String measure, DisplayType displayType) {
        mMeasure = measure;
        mDisplayType = displayType;
    }

    public String getMeasure() {
        return mMeasure;
    }

    public DisplayType getDisplayType() {
        return mDisplayType;
    }

    protected MeasureInfo(Parcel in) {
        mMeasure = in.readString();
        // valueOf throws when the name matches no DisplayType constant, so both sides must use the
        // same enum.
        mDisplayType = DisplayType.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMeasure);
        dest.writeString(mDisplayType.name());
    }

    public static final Creator<MeasureInfo> CREATOR = new Creator<MeasureInfo>() {
        @Override
        public MeasureInfo createFromParcel(Parcel in) {
            return new MeasureInfo(in);
        }

        @Override
        public MeasureInfo[] newArray(int size) {
            return new MeasureInfo[size];
        }
    };
}
