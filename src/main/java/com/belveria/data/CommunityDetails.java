/*
 * Carries a community's description, website, join state and two optional bounding boxes, one for
 * its trails and one for its places, as a Parcelable nested inside Community. The boxes cross the
 * parcel as text and are parsed back with BBOX.parseBBOX, and either box may be absent.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.maps.BBOX;

public class CommunityDetails implements Parcelable {
    private String mWebSite;
    private String mDescription;
    private BBOX mTrailsBBOX;
    private BBOX mPlacesBBOX;
    private int mJoined;

    public static final int JOIN_NO = 0;
    public static final int JOIN_YES = 1;
    public static final int JOIN_WAIT_VALIDATION = 2;

    public CommunityDetails(){

    }

    public void setWebSite(String site){
        mWebSite = site;
    }

    public String getWebSite(){
        return mWebSite;
    }

    public void setDescription(String description){
        mDescription = description;
    }

    public String getDescription(){
        return mDescription;
    }

    public void setJoined(int joined){
        mJoined = joined;
    }

    public int getJoined(){
        return mJoined;
    }

    public void setTrailsBBOX(BBOX bbox){
        mTrailsBBOX = bbox;
    }

    public BBOX getTrailsBBOX(){
        return mTrailsBBOX;
    }

    public void setPlacesBBOX(BBOX bbox){
        mPlacesBBOX = bbox;
    }

    public BBOX getPlacesBBOX(){
        return mPlacesBBOX;
    }


    /**
     * Read order is description, website, join state, then the two box strings. This matches
     * writeToParcel but differs from the field declaration order.
     */
    protected CommunityDetails(Parcel in) {
        mDescription = in.readString();
        mWebSite = in.readString();
        mJoined = in.readInt();
        String trailsbboxstr = in.readString();
        // A null string stands for an absent box, so parsing is skipped and the field stays null.
        if (trailsbboxstr != null)
            mTrailsBBOX = BBOX.parseBBOX(trailsbboxstr);
        String placesbboxstr = in.readString();
        if (placesbboxstr != null)
            mPlacesBBOX = BBOX.parseBBOX(placesbboxstr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDescription);
        dest.writeString(mWebSite);
        dest.writeInt(mJoined);
        // Null boxes are written as null strings, the marker the reader checks for.
        dest.writeString(mTrailsBBOX != null ? mTrailsBBOX.toString() : null);
        dest.writeString(mPlacesBBOX != null ? mPlacesBBOX.toString() : null);
    }

    public static final Creator<CommunityDetails> CREATOR = new Creator<CommunityDetails>() {
        @Override
        public CommunityDetails createFromParcel(Parcel in) {
            return new CommunityDetails(in);
        }

        @Override
        public CommunityDetails[] newArray(int size) {
            return new CommunityDetails[size];
        }
    };
}
