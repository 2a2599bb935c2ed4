/*
 * Holds one user's account and display data and moves it between Android components by parceling.
 * writeToParcel and the Parcel constructor handle the same fields in the same order. Besides plain
 * accessors, it answers the search, sharing and owner interfaces by deriving a type string, a
 * numeric label and a share ID from its own fields. The ID constants mark users whose account is
 * absent or whose exact ID is unknown. The legal conditions constants are the values expected in
 * the legal state field.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.data.Sharable;

import java.io.Serializable;

public class User implements STCatalogObjectOwner, Parcelable, Serializable, Sharable, SearchResult, CatalogObjectContainer {
    public static final int LEGAL_CONDITIONS_STATE_UNKNOWN = 0;
    public static final int LEGAL_CONDITIONS_STATE_ACCEPTED = 1;
    public static final int LEGAL_CONDITIONS_STATE_UPDATED = 2;

    public static final int ANONYMOUS_USER_ID = -2; //user is not logged on or is logged off
    public static final int CONNECTED_USER_ID = -1; //user is connected but its exact id is not known

    /**
     * Stored as an int but exposed as a long through getID, so callers that widen it lose nothing;
     * setID only accepts ints.
     */
    private int mID;
    private String mName;
    private String mIconUrl;
    private String mBackgroundUrl;
    private boolean mLoggedOn;
    private UserProfile mProfile;
    private boolean mIsAdmin;
    private boolean mShouldAskAppReview;
    /**
     * Expected to hold one of the LEGAL_CONDITIONS_STATE constants, though the setter does not
     * check the value.
     */
    private int mLegalAccept;
    private int mGuideLevel;
    private boolean mIsPro;
    private Beacon mBeacon;

    public User() {}

    @Override
    public long getID() {
        return mID;
    }

    public void setID(int id) {
        mID = id;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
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

    public UserProfile getProfile() {
        return mProfile;
    }

    public void setProfile(UserProfile profile) {
        mProfile = profile;
    }

    public boolean isAdmin() {
        return mIsAdmin;
    }

    public void setAdmin(boolean admin) {
        mIsAdmin = admin;
    }

    public void setShouldAskAppReview(boolean should) { mShouldAskAppReview = should; }

    public boolean getShouldAskAppReview() { return mShouldAskAppReview; }

    public int getLegalConditionsState() { return mLegalAccept; }

    public void setLegalConditionsState(int as) { mLegalAccept = as; }

    public void setPro(boolean is) {mIsPro = is;}

    public boolean isPro() {return mIsPro;}

    public void setGuideLevel(int level) {mGuideLevel = level;}

    public int getGuideLevel() {return mGuideLevel;}

    /**
     * Rebuilds instances through the protected Parcel constructor; newArray only allocates an
     * array of nulls.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public String getType() {
        return "User";
    }

    /**
     * Pro users always get label 1; everyone else gets their guide level. A non-pro user at level
     * 3 gets 3, and a pro user at level 3 gets 1.
     */
    @Override
    public int getLabel() {
        return isPro() ? 1 : mGuideLevel;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, because Parcel values are
     * positional. Booleans travel as one byte, where nonzero means true. Only the beacon's share
     * ID crosses the parcel, so the beacon is rebuilt from that string and left null when none was
     * written.
     */
    protected User(Parcel in) {
        mID = in.readInt();
        mName = in.readString();
        mIconUrl = in.readString();
        mBackgroundUrl = in.readString();
        mLoggedOn = in.readByte() != 0;
        mProfile = in.readParcelable(UserProfile.class.getClassLoader());
        mIsAdmin = in.readByte() != 0;
        mShouldAskAppReview = in.readByte() != 0;
        mLegalAccept = in.readInt();
        mGuideLevel = in.readInt();
        mIsPro = in.readByte() != 0;
        String beaconID = in.readString();
        if (beaconID != null) {
            mBeacon = new Beacon(beaconID);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mID);
        dest.writeString(mName);
        dest.writeString(mIconUrl);
        dest.writeString(mBackgroundUrl);
        dest.writeByte((byte) (mLoggedOn ? 1 : 0));
        dest.writeParcelable(mProfile, flags);
        dest.writeByte((byte) (mIsAdmin ? 1 : 0));
        dest.writeByte((byte) (mShouldAskAppReview ? 1 : 0));
        dest.writeInt(mLegalAccept);
        dest.writeInt(mGuideLevel);
        dest.writeByte((byte) (mIsPro ? 1 : 0));
        // A null string marks the absence of a beacon, which the Parcel constructor checks before
        // building one.
        dest.writeString(mBeacon != null ? mBeacon.getShareID() : null);
    }

    public boolean isLoggedOn() {
        return mLoggedOn;
    }

    public void setLoggedOn(boolean loggedOn) {
        mLoggedOn = loggedOn;
    }

    @Override
    public String getShareID() {
        return ""+getID();
    }

    public void setBeacon(Beacon beacon) {
        mBeacon = beacon;
    }

    public Beacon getBeacon() {
        return mBeacon;
    }
}
