/*
 * Represents a community page, building on UserPage with a region, colors, free-form data, a
 * location and a details object. It adds paid-trails shop settings, pro and closed flags, member,
 * trail and place counts, and a guide level. As a Parcelable, its layout is UserPage's fields
 * first, written and read by the superclass, then this class's fields in one fixed order shared by
 * writeToParcel and the Parcel constructor. getLabel and getShareID derive their values from the
 * pro flag, the guide level and the inherited ID.
 */
package com.belveria.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.Sharable;

public class Community extends UserPage implements Parcelable, SearchResult, Sharable, STCatalogObjectOwner, CatalogObjectContainer {

    private String mRegion;
    private int mBaseColor;
    private int mAccentColor;
    private String mData;
    private Location mLocation;
    private CommunityDetails mCommunityDetails;
    private boolean mIsPro;
    private int mGuideLevel;
    private boolean mIsClosed;

    private int mMembersCount;
    private int mTrailsCount;
    private int mPlacesCount;
    private String mPaidTrailsShopCategory;
    private String mPaidTrailsShopTags;
    private String mPaidTrailsSubscriptionRef;

    /**
     * Not written to the parcel, so a community rebuilt from a Parcel has no offer until
     * setPaidTrailsOffer is called.
     */
    private Offer mPaidTrailsOffer;

    public static final int USER_COMMUNITY_ID = 0;
    public static final int FENVELIN_COMMUNITY_ID = 1;
    public static final int SITYTRIP_COMMUNITY_ID = 2;
    public static final int WAYMARKEDTRAILS_COMMUNITY_ID = 3;

    public Community(){
        mBaseColor = 0;
        mAccentColor = 0;
    }


    protected Community(Parcel in) {
        // The superclass must consume its own fields first, because super.writeToParcel writes
        // them ahead of this class's fields.
        super(in);
        mBaseColor = 0;
        mAccentColor = 0;
        mRegion = in.readString();
        mBaseColor = in.readInt();
        mAccentColor = in.readInt();
        mData = in.readString();
        // Location is a platform class, so the system class loader can resolve it;
        // CommunityDetails is an app class and needs the application's class loader.
        mLocation = in.readParcelable(ClassLoader.getSystemClassLoader());
        mCommunityDetails = in.readParcelable(App.getApplication().getClassLoader());
        mPaidTrailsShopCategory = in.readString();
        mPaidTrailsShopTags = in.readString();
        mPaidTrailsSubscriptionRef = in.readString();
        // Booleans travel as single bytes; any nonzero byte reads as true.
        mIsPro = in.readByte() != 0;

        mIsClosed = (in.readByte() != 0);


        mMembersCount = in.readInt();
        mTrailsCount = in.readInt();
        mPlacesCount = in.readInt();

        // The guide level is read last, matching its place as the last write.
        mGuideLevel = in.readInt();

    }

    public String getData() {
        return mData;
    }

    public void setData(String data) { mData = data;}

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) { mLocation = location;}

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        this.mRegion = region;
    }

    public int getBaseColor() {
        return mBaseColor;
    }

    public void setBaseColor(int color) {
        this.mBaseColor = color;
    }

    public int getAccentColor() {
        return mAccentColor;
    }

    public void setAccentColor(int color) {
        this.mAccentColor = color;
    }

    public CommunityDetails getDetails() {
        return mCommunityDetails;
    }

    public void setDetails(CommunityDetails details) {
        mCommunityDetails = details;
    }

    public boolean isPro() {
        return mIsPro;
    }

    public void setPro(boolean isPro) {
        this.mIsPro = isPro;
    }

    @Override
    public String getType() {
        return "Community";
    }

    @Override
    public String getShareID() {
        // Shares by the inherited numeric ID rendered as decimal text, e.g. ID 42 gives "42".
        return ""+getID();
    }

    public void setMembersCount(int count){
        this.mMembersCount = count;
    }

    public int getMembersCount(){
        return mMembersCount;
    }

    public void setTrailsCount(int count){
        this.mTrailsCount = count;
    }

    public int getTrailsCount(){
        return mTrailsCount;
    }

    public void setPlacesCount(int count){
        this.mPlacesCount = count;
    }

    public int getPlacesCount(){
        return mPlacesCount;
    }

    public String getPaidTrailsShopCategory(){
        return mPaidTrailsShopCategory;
    }

    public void setPaidTrailsShopCategory(String category){
        this.mPaidTrailsShopCategory = category;
    }

    public String getPaidTrailsShopTags(){
        return mPaidTrailsShopTags;
    }

    public void setPaidTrailsShopTags(String tags){
        this.mPaidTrailsShopTags = tags;
    }

    public String getPaidTrailsSubscriptionRef(){
        return mPaidTrailsSubscriptionRef;
    }

    public void setPaidTrailsSubscriptionRef(String ref){
        this.mPaidTrailsSubscriptionRef = ref;
    }


    public void setGuideLevel(int level) {
        this.mGuideLevel = level;
    }

    /**
     * A pro community always labels as 1, whatever its guide level; otherwise the guide level is
     * the label.
     */
    @Override
    public int getLabel() {
        if (isPro())
            return 1;
        return mGuideLevel;
    }

    public void setPaidTrailsOffer(Offer offer){
        mPaidTrailsOffer = offer;
    }

    public Offer getPaidTrailsOffer(){
        return mPaidTrailsOffer;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mRegion);
        dest.writeInt(mBaseColor);
        dest.writeInt(mAccentColor);
        dest.writeString(mData);
        // writeParcelable records each nested object's class name, which lets the matching
        // readParcelable find its creator.
        dest.writeParcelable(mLocation, 0);
        dest.writeParcelable(mCommunityDetails, 0);
        dest.writeString(mPaidTrailsShopCategory);
        dest.writeString(mPaidTrailsShopTags);
        dest.writeString(mPaidTrailsSubscriptionRef);

        // Byte and int order here must match the reads: pro, closed, then members, trails and
        // places.
        dest.writeByte((byte) (mIsPro ? 1 : 0));
        dest.writeByte((byte) (mIsClosed ? 1:0));
        dest.writeInt(mMembersCount);
        dest.writeInt(mTrailsCount);
        dest.writeInt(mPlacesCount);

        dest.writeInt(mGuideLevel);


    }

    public static final Creator<Community> CREATOR = new Creator<Community>() {
        @Override
        public Community createFromParcel(Parcel in) {
            return new Community(in);
        }

        @Override
        public Community[] newArray(int size) {
            return new Community[size];
        }
    };

    public boolean isClosed() {
        return mIsClosed;
    }

    public void setIsClosed(boolean closed) {
        mIsClosed = closed;
    }

    @Override
    public int describeContents() {
        return 1;
    }
}
