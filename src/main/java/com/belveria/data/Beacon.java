/*
 * Holds a sharing code plus a frequency and a duration, and can be parceled across Android
 * components. The code can be marked for regeneration: once flagged, the next getShareID call
 * drops the stored code and returns null.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.data.Sharable;

public class Beacon implements Parcelable, Sharable {

    private long mFrequency;
    private long mDuration;
    private String mCode;
    private boolean mRecreate;

    public Beacon(){

    }

    public Beacon(String shareID) {
        mCode = shareID;
    }

    public void setFrequency(long frequency) {
        mFrequency = frequency;
    }

    public long getFrequency() {
        return mFrequency;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Every beacon reports itself as sharable.
     */
    public boolean isSharable() {
        return true;
    }

    @Override
    public String getShareID(){
        // The clearing is permanent: turning the flag off afterwards does not restore the code,
        // only setShareID does.
        if (mRecreate)
            mCode = null;
        return mCode;
    }

    public void setShareID(String code){
        mCode = code;
    }

    public void flagForNewGeneration(boolean recreate){
        mRecreate = recreate;
    }

    public boolean isFlaggedForNewGeneration(){
        return mRecreate;
    }


    /**
     * The regeneration flag is not part of the parcel, so an unparceled beacon starts unflagged.
     */
    protected Beacon(Parcel in) {
        mFrequency = in.readLong();
        mDuration = in.readLong();
        mCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: frequency, duration, code.
        dest.writeLong(mFrequency);
        dest.writeLong(mDuration);
        dest.writeString(mCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
