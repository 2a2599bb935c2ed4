/*
 * Pairs a user with a trail, a comment text and an integer rating, and can be sent between Android
 * components through a Parcel. The user and trail are parceled as nested objects, so they travel
 * whole with the rating.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRating implements Parcelable {
    private User mUser;
    private Trail mTrail;
    private String mText;
    private int mRating;

    public UserRating() {}

    public void setUser(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }

    public void setTrail(Trail trail) {
        mTrail = trail;
    }

    public Trail getTrail() {
        return mTrail;
    }

    public void setComment(String comment) {
        mText = comment;
    }

    public String getComment() {
        return mText;
    }

    public void setRating(int rating) {
        mRating = rating;
    }

    public int getRating() {
        return mRating;
    }

    public static final Creator<UserRating> CREATOR = new Creator<UserRating>() {
        @Override
        public UserRating createFromParcel(Parcel in) {
            return new UserRating(in);
        }

        @Override
        public UserRating[] newArray(int size) {
            return new UserRating[size];
        }
    };

    /**
     * Nested objects are read with their own class loaders, in the order writeToParcel writes
     * them. A user or trail written as null comes back as null.
     */
    protected UserRating(Parcel in) {
        mUser = in.readParcelable(User.class.getClassLoader());
        mTrail = in.readParcelable(Trail.class.getClassLoader());
        mText = in.readString();
        mRating = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUser, flags);
        dest.writeParcelable(mTrail, flags);
        dest.writeString(mText);
        dest.writeInt(mRating);
    }
}
