/*
 * Holds a user's richer profile details and parcels them along with the User that owns it. These
 * are free text, a join time, and short lists of recent medals, friends and communities. The join
 * time is kept as epoch milliseconds, with 0 meaning unknown, and converted to and from Date at
 * the accessors. The lists start empty and are replaced by reference through the setters.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class UserProfile implements Parcelable, Serializable {
    private String mPresentation;
    /**
     * 0 doubles as the unset marker, so a join time exactly at the epoch reads back as null.
     */
    private long mJoinDate;
    private String mCatchphrase;
    private ArrayList<Medal> mLastMedals;
    private ArrayList<User> mLastFriends;
    private ArrayList<CommunityRelation> mLastCommunities;

    /**
     * The lists start empty rather than null, so the getters can be iterated on a fresh profile.
     */
    public UserProfile() {
        mLastMedals = new ArrayList<>();
        mLastFriends = new ArrayList<>();
        mLastCommunities = new ArrayList<>();
    }

    public void setPresentation(String presentation) {
        mPresentation = presentation;
    }

    public String getPresentation() {
        return mPresentation;
    }

    /**
     * The date is kept as epoch milliseconds and must not be null.
     */
    public void setJoinDate(Date date) {
        mJoinDate = date.getTime();
    }

    /**
     * A new Date is built on each call, so changing the returned value does not touch the profile.
     * Null while unset (time 0): the date is unknown.
     */
    public Date getJoinDate() {
        return mJoinDate == 0 ? null : new Date(mJoinDate);
    }

    public void setCatchphrase(String catchphrase) {
        mCatchphrase = catchphrase;
    }

    public String getCatchphrase() {
        return mCatchphrase;
    }

    public void setLastMedals(ArrayList<Medal> medals) {
        // The given list is stored as is, so later changes by the caller show through the profile.
        // A null argument leaves the getter returning null.
        mLastMedals = medals;
    }

    public ArrayList<Medal> getLastMedals() {
        return mLastMedals;
    }

    public void setLastFriends(ArrayList<User> friends) {
        mLastFriends = friends;
    }

    public ArrayList<User> getLastFriends() {
        return mLastFriends;
    }

    public void setLastCommunities(ArrayList<CommunityRelation> communities) {
        mLastCommunities = communities;
    }

    public ArrayList<CommunityRelation> getLastCommunities() {
        return mLastCommunities;
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    /**
     * The catchphrase is read before the join time to mirror writeToParcel. Each list is read into
     * a freshly made list using the element type's CREATOR, and friends are parceled as full User
     * objects.
     */
    protected UserProfile(Parcel in) {
        mPresentation = in.readString();
        mCatchphrase = in.readString();
        mJoinDate = in.readLong();
        mLastMedals = new ArrayList<>();
        in.readTypedList(mLastMedals, Medal.CREATOR);
        mLastFriends = new ArrayList<>();
        in.readTypedList(mLastFriends, User.CREATOR);
        mLastCommunities = new ArrayList<>();
        in.readTypedList(mLastCommunities, CommunityRelation.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPresentation);
        dest.writeString(mCatchphrase);
        dest.writeLong(mJoinDate);
        dest.writeTypedList(mLastMedals);
        dest.writeTypedList(mLastFriends);
        dest.writeTypedList(mLastCommunities);
    }
}
