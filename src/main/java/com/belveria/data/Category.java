/*
 * Models a category with an id, name, icon and background URLs, a child flag, two estimation
 * switches and an optional average speed, and moves it across Android components as a Parcelable.
 * The Parcel constructor and writeToParcel share one field order, which differs from the
 * declaration order: id, icon, background, name, the three flags as 1/0 ints, then the speed. A
 * null speed cannot be written as a primitive double, so it travels as the NULLVALUE marker and is
 * turned back into null on read.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {
    private int mID;
    private String mIconUrl;
    private String mName;
    private String mBackgroundUrl;
    private boolean mIsChild = false;
    private boolean mUseForTimeEstimation = false;
    private boolean mDifficultyEstimationEnabled = false;
    private Double mAverageSpeed = null;
    /**
     * Marks an absent average speed in the parcel; a real speed equal to Double.MAX_VALUE would
     * read back as null.
     */
    private static final double NULLVALUE = Double.MAX_VALUE;

    public Category() {
    }

    public Category(int id, String name, String iconUrl, String backgroundUrl){
        setID(id);
        setName(name);
        setIconUrl(iconUrl);
        setBackgroundUrl(backgroundUrl);
    }

    protected Category(Parcel in) {
        mID = in.readInt();
        mIconUrl = in.readString();
        mBackgroundUrl = in.readString();
        mName = in.readString();
        // Any int other than 1 reads as false.
        mIsChild = in.readInt() == 1 ? true : false;
        mUseForTimeEstimation = in.readInt() == 1 ? true : false;
        mDifficultyEstimationEnabled = in.readInt() == 1 ? true : false;
        mAverageSpeed = in.readDouble();
        // Compares by value after unboxing, so the marker written for null is recognized.
        if (mAverageSpeed == NULLVALUE)
            mAverageSpeed = null;
    }



    public int getID() {
        return mID;
    }
    public void setID(int ID){
        this.mID = ID;
    }

    public String getName() {
        return mName;
    }
    public void setName(String name){
        this.mName = name;
    }

    public String getIconUrl() {
        // Never returns null: a missing URL comes back as the empty string, as it does in
        // getBackgroundUrl.
        return mIconUrl == null ? "" : mIconUrl;
    }

    public void setIconUrl(String iconUrl){
        this.mIconUrl = iconUrl;
    }

    public String getBackgroundUrl() {
        return mBackgroundUrl == null ? "" : mBackgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl){
        this.mBackgroundUrl = backgroundUrl;
    }

    public void setIsChild(boolean isChild){
        mIsChild = isChild;
    }

    public boolean isChild(){
        return mIsChild;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mID);
        dest.writeString(mIconUrl);
        dest.writeString(mBackgroundUrl);
        dest.writeString(mName);
        dest.writeInt(mIsChild ? 1:0);
        dest.writeInt(mUseForTimeEstimation ? 1:0);
        dest.writeInt(mDifficultyEstimationEnabled ? 1:0);
        // Unboxes a present speed; null becomes NULLVALUE.
        dest.writeDouble(mAverageSpeed != null ? mAverageSpeed : NULLVALUE);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public boolean isUseForTimeEstimation() {
        return mUseForTimeEstimation;
    }

    public void setUseForTimeEstimation(boolean useForTimeEstimation) {
        mUseForTimeEstimation = useForTimeEstimation;
    }

    public boolean isDifficultyEstimationEnabled() {
        return mDifficultyEstimationEnabled;
    }

    public void setDifficultyEstimationEnabled(boolean enableDifficultyEstimation) {
        mDifficultyEstimationEnabled = enableDifficultyEstimation;
    }

    public Double getAverageSpeed() {
        return mAverageSpeed;
    }

    public void setAverageSpeed(Double averageSpeed) {
        mAverageSpeed = averageSpeed;
    }
}
