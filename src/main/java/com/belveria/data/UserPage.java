/*
 * Describes a user's public page (ID, name, caption, icon and background URLs) as a plain holder
 * that can be passed between Android components through a Parcel. Unlike User, its ID is a long
 * from setter to parcel.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UserPage implements Parcelable {
    private long mID;
    private String mName;
    private String mCaption;
    private String mIconUrl;
    private String mBackgroundUrl;

    public UserPage() {}

    public long getID() { return mID; }

    public void setID(long id) { mID = id; }

    public String getName() { return mName; }

    public void setName(String name) { mName = name; }

    public String getCaption() { return mCaption; }

    public void setCaption(String caption) { mCaption = caption; }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getBackgroundUrl() {
        return mBackgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        mBackgroundUrl = backgroundUrl;
    }

    public static final Creator<UserPage> CREATOR = new Creator<UserPage>() {
        @Override
        public UserPage createFromParcel(Parcel in) {
            return new UserPage(in);
        }

        @Override
        public UserPage[] newArray(int size) {
            return new UserPage[size];
        }
    };

    /**
     * Reads the long ID and the four strings in the same order writeToParcel writes them.
     * Reordering either side alone would shift every later field, since Parcel values are
     * positional.
     */
    protected UserPage(Parcel in) {
        mID = in.readLong();
        mName = in.readString();
        mCaption = in.readString();
        mIconUrl = in.readString();
        mBackgroundUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mID);
        dest.writeString(mName);
        dest.writeString(mCaption);
        dest.writeString(mIconUrl);
        dest.writeString(mBackgroundUrl);
    }
}
