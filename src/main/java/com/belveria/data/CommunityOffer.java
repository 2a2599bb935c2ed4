/*
 * Holds one offer's display text (name, catchphrase, logo, shop category and tags, community name)
 * as plain strings. The strings are filled through setters after the no-argument constructor, and
 * the offer can travel between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor move the six strings in one fixed order, so the two must always change together.
 * buildOfferDialog hands the offer itself to OfferDialogFragment along with the community-offer
 * dialog code.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belveria.ui.screens.dialogs.OfferDialogFragment;

public class CommunityOffer implements Parcelable, Offer {

    private String mName;
    private String mCatchphrase;
    private String mLogo;

    private String mShopCategory;
    private String mShopTags;
    private String mCommunityName;


    public CommunityOffer() {
    }


    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public String getCatchphrase() {
        return mCatchphrase;
    }

    public void setCatchphrase(String catchphrase) {
        this.mCatchphrase = catchphrase;
    }

    public String getLogo() {
        return mLogo;
    }

    public void setLogo(String logo) {
        this.mLogo = logo;
    }

    public String getShopCategory() {
        return mShopCategory;
    }

    public void setShopCategory(String shopCategory) {
        this.mShopCategory = shopCategory;
    }

    public String getShopTags() {
        return mShopTags;
    }

    public void setShopTags(String shopTags) {
        this.mShopTags = shopTags;
    }

    public String getCommunityName() {
        return mCommunityName;
    }

    public void setCommunityName(String communityName) {
        this.mCommunityName = communityName;
    }




    /***********************************************************
     ****************  DIALOG OFFER SUPPORT ********************
     ***********************************************************/
    public final static int DIALOG_COMMUNITY_OFFER = -5789;

    public OfferDialogFragment buildOfferDialog() {
        // Each call builds a new fragment from the fixed code DIALOG_COMMUNITY_OFFER and this same
        // offer instance.
        return OfferDialogFragment.newInstance(DIALOG_COMMUNITY_OFFER, this);
    }




    /***********************************************************
     ******************     AUTO-PARCELABLE     ******************
     ***********************************************************/

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors, which matches the six strings that
        // are the only content written.
        return 0;
    }

    protected CommunityOffer(Parcel in) {
        // Reads in exactly the order writeToParcel writes, so swapping two lines would silently
        // put one field's text into another. readString gives back null where null was written, so
        // unset fields stay null after the round trip.
        mName = in.readString();
        mCatchphrase = in.readString();
        mLogo = in.readString();
        mShopCategory = in.readString();
        mShopTags = in.readString();
        mCommunityName = in.readString();
    }

    public static final Creator<CommunityOffer> CREATOR = new Creator<CommunityOffer>() {
        @Override
        public CommunityOffer createFromParcel(Parcel in) {
            return new CommunityOffer(in);
        }

        @Override
        public CommunityOffer[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, as the Parcelable contract
            // expects.
            return new CommunityOffer[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mCatchphrase);
        dest.writeString(mLogo);
        dest.writeString(mShopCategory);
        dest.writeString(mShopTags);
        dest.writeString(mCommunityName);
    }

}
