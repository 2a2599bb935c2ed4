/*
 * A Parcelable type with no fields. Its Parcel constructor reads nothing and writeToParcel writes
 * nothing, so a round trip yields an empty instance.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OperatorDetails implements Parcelable {

    /**
     * This constructor is protected and no public one is declared, so outside subclasses instances
     * come from CREATOR.
     */
    protected OperatorDetails(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<OperatorDetails> CREATOR = new Creator<OperatorDetails>() {
        @Override
        public OperatorDetails createFromParcel(Parcel in) {
            return new OperatorDetails(in);
        }

        @Override
        public OperatorDetails[] newArray(int size) {
            return new OperatorDetails[size];
        }
    };
}
