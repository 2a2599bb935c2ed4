/*
 * Pairs a community with the user's role string in it and ranks such pairs by role for sorting,
 * with both values carried through Parcel.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CommunityRelation implements Parcelable {
    public static final String ROLE_ADMIN = "ADMIN";
    public static final String ROLE_CONTRIBUTOR = "CONTRIBUTOR";
    public static final String ROLE_SUBSCRIBER = "SUBSCRIBER";
    public static final String ROLE_MEMBER = "MEMBER";

    private String mRole;
    private Community mCommunity;


    public CommunityRelation() {
    }


    public void setRole(String role) {
        this.mRole = role;
    }

    public String getRole() {
        return mRole;
    }

    public void setCommunity(Community community) {
        this.mCommunity = community;
    }

    public Community getCommunity() {
        return mCommunity;
    }


    /** Retourne un ordre de tri selon le rôle */
    public int getOrder() {
        // Tests with contains in a fixed order, so the first role name found wins: text with
        // "ADMIN" gives 0, "CONTRIBUTOR" 1, "SUBSCRIBER" 2, "MEMBER" 3, and anything else 4. A
        // role such as "CONTRIBUTOR,MEMBER" gives 1 because the contributor test runs first. mRole
        // must be set before calling, since a null role throws NullPointerException.
        if (mRole.contains(ROLE_ADMIN)) {
            return 0;
        }
        if (mRole.contains(ROLE_CONTRIBUTOR)) {
            return 1;
        }
        if (mRole.contains(ROLE_SUBSCRIBER)) {
            return 2;
        }
        if (mRole.contains(ROLE_MEMBER)) {
            return 3;
        }
        return 4;
    }



    /***********************************************************
     *******************   AUTO-PARCELABLE *********************
     ***********************************************************/

    @Override
    public int describeContents() {
        return 0;
    }

    protected CommunityRelation(Parcel in) {
        mRole = in.readString();
        // Uses Community's class loader to rebuild the nested Parcelable, and a null community
        // written by writeParcelable comes back as null.
        mCommunity = in.readParcelable(Community.class.getClassLoader());
    }

    public static final Creator<CommunityRelation> CREATOR = new Creator<CommunityRelation>() {
        @Override
        public CommunityRelation createFromParcel(Parcel in) {
            return new CommunityRelation(in);
        }

        @Override
        public CommunityRelation[] newArray(int size) {
            return new CommunityRelation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRole);
        dest.writeParcelable(mCommunity, flags);
    }


}
