/*
 * Models a catalog place: title, location, rating, categories, visibility status, dates, localized
 * title and description, author and an optional PlaceDetails. canBeSharedFor decides sharing from
 * the ID, the visibility and authorship. The object writes itself to a Parcel and reads itself
 * back in one fixed field order. clone gives a shallow copy, so nested objects and lists are
 * shared between the copies.
 */
package com.belveria.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.CatalogObjectOwner;

import java.util.ArrayList;
import java.util.Date;

public class Place implements STCatalogObject, Parcelable, SearchResult, Cloneable {

    private long                    mID;
    private String                  mTitle;
    private Location                mLocation;
    private float                   mRating;
    private int                     mReviewCount;
    private String                  mSymbolUrl;
    private String                  mIconUrl;
    private Category                mMainCategory;
    private ArrayList<Category>     mCategories;
    private boolean                 mIsFavorite;
    private boolean                 mTrailSpecific;
    private String                  mRegion;
    private long                    mCreationDate;
    private long                    mEditionDate;
    /**
     * New places start with "private" visibility. canBeSharedFor treats only "public" and
     * "paid_subscription" as openly shareable.
     */
    private String                  mStatus = "private";
    private LocalizedInfo           mLITitle;
    private LocalizedInfo           mLIDescription;

    private CatalogObjectOwner      mAuthor;
    private PlaceDetails            mDetails;

    private boolean                 mIsPro = false;

    /**
     * Categories and both localized infos start non-null. Location, details, author and main
     * category stay null until set.
     */
    public Place() {
        mCategories = new ArrayList<Category>();
        mLITitle = new LocalizedInfo();
        mLIDescription = new LocalizedInfo();
    }

    public long getID() {
        return mID;
    }

    public void setID(long id) {
        this.mID = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    /**
     * Returns a boxed Double so that a missing location gives null rather than 0.0. A caller that
     * unboxes the result to double would throw in that case.
     */
    public Double getLatitude() {
        return mLocation == null ? null : mLocation.getLatitude();
    }

    public Double getLongitude() {
        return mLocation == null ? null : mLocation.getLongitude();
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String mRegion) {
        this.mRegion = mRegion;
    }

    public float getRating() {
        return mRating;
    }

    public void setRating(float mRating) {
        this.mRating = mRating;
    }

    public String getSymbolUrl() {
        return mSymbolUrl;
    }

    public void setSymbolUrl(String symbolUrl) {
        this.mSymbolUrl = symbolUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    /**
     * Falls back to the main category's background URL and returns null when no main category is
     * set.
     */
    public String getDefaultIconUrl() {
        return getMainCategory() == null ? null : getMainCategory().getBackgroundUrl();
    }

    public void setVisibility(String status) {
        this.mStatus = status;
    }

    public String getVisibility() {
        return mStatus;
    }

    public void setMainCategory(Category mainCategory) {
        this.mMainCategory = mainCategory;
    }

    public Category getMainCategory() {
        return mMainCategory;
    }

    public CatalogObjectOwner getAuthor() {
        return mAuthor;
    }

    public void setPro(boolean isPro) {
        mIsPro = isPro;
    }

    public boolean isPro() {
        return mIsPro;
    }

    /**
     * Returns the same mIsPro flag as isPro.
     */
    public boolean isOnFreeAccess() {
        return mIsPro;
    }

    public void setAuthor(CatalogObjectOwner author) {
        this.mAuthor = author;
    }

    public PlaceDetails getDetails() {
        return mDetails;
    }

    public void setDetails(PlaceDetails details) {
        mDetails = details;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers and by addCategory are stored
     * in this place.
     */
    public ArrayList<Category> getCategories() {
        return mCategories;
    }

    public boolean isTrailSpecific() {
        return mTrailSpecific;
    }

    public void setTrailSpecific(boolean trailSpecific) {
        mTrailSpecific = trailSpecific;
    }

    public void setFavorite(boolean isFavorite) {
        this.mIsFavorite = isFavorite;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    /**
     * Dates are kept as epoch milliseconds. An unset date returns Date(0), the epoch, and each
     * call returns a fresh Date.
     */
    public Date getCreationDate() {
        return new Date(mCreationDate);
    }

    /**
     * A null date is ignored, so the previous value stays.
     */
    public void setCreationDate(Date creationDate) {
        if (creationDate == null) {
            return;
        }
        mCreationDate = creationDate.getTime();
    }

    public Date getEditionDate() {
        return new Date(mEditionDate);
    }

    public void setEditionDate(Date editionDate) {
        if (editionDate == null) {
            return;
        }
        mEditionDate = editionDate.getTime();
    }

    public void setReviewCount(int reviewCount) {
        this.mReviewCount = reviewCount;
    }

    public int getReviewCount() {
        return mReviewCount;
    }

    public void setLocalizedInfoTitle(LocalizedInfo info) {
        this.mLITitle = info;
    }

    public LocalizedInfo getLocalizedInfoTitle() {
        return mLITitle;
    }

    public void setLocalizedInfoDescription(LocalizedInfo description) {
        mLIDescription = description;
    }

    public LocalizedInfo getLocalizedInfoDescription() {
        return mLIDescription;
    }

    /**
     * Builds a Category from the title and icon URL and appends it. Duplicates are not checked.
     */
    public void addCategory(String iconUrl, String title) {
        Category category = new Category();
        category.setName(title);
        category.setIconUrl(iconUrl);
        getCategories().add(category);
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public String getType() {
        return "Place";
    }

    /**
     * Sharing needs a positive ID plus either a public or paid_subscription visibility, or
     * ownership by the given user. For example, ID 12, visibility "private", a User author with ID
     * 7 and a user with ID 7 give true. A null user gives false, and so does ID 0 with any
     * visibility.
     */
    @Override
    public boolean canBeSharedFor(User user) {

        boolean public_place = (getVisibility().equals("public") || getVisibility().equals("paid_subscription"));
        boolean have_id = (mID > 0);
        // Only an author that is a User instance can count as owner. Any other CatalogObjectOwner
        // never matches.
        boolean user_is_owner = (getAuthor() instanceof User)
                && user != null
                && getAuthor().getID() == user.getID();

        return have_id && (public_place || user_is_owner);
    }


    /**
     * Reads fields in the same order writeToParcel writes them. Location resolves through the
     * system class loader, while app types such as PlaceDetails, Category and LocalizedInfo use
     * the application's class loader so their classes can be found.
     */
    protected Place(Parcel in) {
        mID = in.readLong();
        mTitle = in.readString();
        mRegion = in.readString();
        mIconUrl = in.readString();
        mStatus = in.readString();
        mSymbolUrl = in.readString();
        // The trail-specific flag travels as an int, and the favorite and pro flags travel as
        // bytes. In each case a nonzero value reads as true.
        mTrailSpecific = in.readInt() != 0;
        mLocation = (Location)in.readParcelable(ClassLoader.getSystemClassLoader());
        mDetails = (PlaceDetails)in.readParcelable(App.getApplication().getClassLoader());
        mAuthor = (CatalogObjectOwner)in.readParcelable(App.getApplication().getClassLoader());
        mRating = in.readFloat();
        mReviewCount = in.readInt();
        mMainCategory = (Category)in.readParcelable(App.getApplication().getClassLoader());
        mCreationDate = in.readLong();
        mEditionDate = in.readLong();
        // A fresh list is allocated for readTypedList to fill with Category objects via
        // Category.CREATOR.
        mCategories = new ArrayList<>();
        in.readTypedList(mCategories, Category.CREATOR);
        mIsFavorite = in.readByte() != 0;
        mLITitle = (LocalizedInfo)in.readParcelable(App.getApplication().getClassLoader());
        mLIDescription = (LocalizedInfo)in.readParcelable(App.getApplication().getClassLoader());
        mIsPro = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mID);
        dest.writeString(mTitle);
        dest.writeString(mRegion);
        dest.writeString(mIconUrl);
        dest.writeString(mStatus);
        dest.writeString(mSymbolUrl);
        dest.writeInt(mTrailSpecific ? 1 : 0);
        dest.writeParcelable(mLocation, 0);
        dest.writeParcelable(mDetails, 0);
        dest.writeParcelable(mAuthor, 0);
        dest.writeFloat(mRating);
        dest.writeInt(mReviewCount);
        dest.writeParcelable(mMainCategory, 0);
        dest.writeLong(mCreationDate);
        dest.writeLong(mEditionDate);
        // Categories are written as a typed list because the reader supplies Category.CREATOR.
        dest.writeTypedList(mCategories);
        dest.writeByte((byte) (mIsFavorite ? 1 : 0));
        dest.writeParcelable(mLITitle, 0);
        dest.writeParcelable(mLIDescription, 0);
        dest.writeByte((byte) (mIsPro ? 1 : 0));
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Object.clone copies the fields one by one, so the category list, location, details, author
     * and localized infos are shared by the original and the clone.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Wraps the protected clone for outside callers. It returns null only when
     * CloneNotSupportedException is caught.
     */
    public static Place clone(Place place) {
        Place result = null;
        try {
            result = (Place) place.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getShareID() {
        // The share ID is the numeric ID written in decimal, for example 42 becomes "42".
        return "" + getID();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
