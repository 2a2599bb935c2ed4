package com.fenvelin.libs.math;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * An interval of values from left to right; right may be infinite for an open end. Serializable,
 * as the filter criteria that hold one are saved serialized (FilterSerializer).
 */
public class Range implements Parcelable, Serializable {

    private final float mLeft;
    private final float mRight;

    public Range(float left, float right) {
        mLeft = left;
        mRight = right;
    }

    protected Range(Parcel in) {
        mLeft = in.readFloat();
        mRight = in.readFloat();
    }

    public float getLeft() {
        return mLeft;
    }

    public float getRight() {
        return mRight;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mLeft);
        dest.writeFloat(mRight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Range> CREATOR = new Creator<Range>() {
        @Override
        public Range createFromParcel(Parcel in) {
            return new Range(in);
        }

        @Override
        public Range[] newArray(int size) {
            return new Range[size];
        }
    };

    @Override
    public String toString() {
        return "[" + mLeft + ", " + mRight + "]";
    }
}
