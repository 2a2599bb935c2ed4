/*
 * Holds one trail's catalog data (identity, texts, location, elevation figures, categories,
 * activities, author and an optional TrailDetails) behind getters and setters, and moves it
 * between Android components as a Parcel. writeToParcel and the Parcel constructor walk the fields
 * in one fixed order, so a field added to one must be added to the other at the same position.
 * Nullable Integer and Long fields travel as the sentinel NULLVALUE and turn back into null on
 * reading. The sharing rule, the share ID and a shallow clone are all built on these same fields.
 */
package com.belveria.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.CatalogObjectOwner;

import java.util.ArrayList;
import java.util.Date;

public class Trail implements STCatalogObject, Parcelable, SearchResult, Cloneable {
	/**
	 * Written in place of a null number; on reading, a field equal to it becomes null, so a real
	 * value of Integer.MAX_VALUE comes back as null after a round trip.
	 */
	private static final int	NULLVALUE = Integer.MAX_VALUE;

	private long							mID;
	private String							mTitle;
	private String							mRegion;
	private String							mIconUrl;
	private ArrayList<Category>				mCategories;
	private ArrayList<TrailActivity>		mActivities;
	private String							mStatus;
	private Integer							mAscent;
	private Integer                           mDescent;
	private boolean							mIsFavorite = false;
    private TrailRouteMode mRouteMode;
    private float							mRating;
	private Integer								mMEffort;
	private Location							mLocation;
	private CatalogObjectOwner				mAuthor;
	private TrailDetails mDetails;
	private Long								mDistance;
	private Long								mMainDuration;
    private Integer                             mMainDifficulty;
	private Category							mMainCategory;
	/**
	 * Milliseconds since the epoch; stays 0 until a setter stores a date.
	 */
	private long							mCreationDate;
	private long							mEditionDate;
	private int								mReviewCount;
	private LocalizedInfo					mLITitle;
    private LocalizedInfo					mLIDescription;
	
	/**
	 * Shared instance built by the no-argument constructor; its fields are mutable, so a change
	 * made through NONE is seen by every user of NONE.
	 */
	public static final Trail NONE = new Trail();
	
	/**
	 * Starts with empty category and activity lists, fresh localized infos and visibility
	 * "public", so a new Trail has a non-null visibility until a setter or a parcel stores null
	 * there.
	 */
	public Trail() {
		mCategories = new ArrayList<>();
		mActivities = new ArrayList<>();
		mLITitle = new LocalizedInfo();
		mLIDescription = new LocalizedInfo();
		mStatus = "public";
		mIsPro = false;
	}
	
	public ArrayList<Category> getCategories() {
		return mCategories;
	}
	
	/**
	 * Each call appends a new Category, so the same alias added twice gives two entries.
	 */
	public void addCategory(String iconUrl, String alias) {
		Category category = new Category();
		category.setName(alias);
		category.setIconUrl(iconUrl);
		getCategories().add(category);
	}
	
	/**
	 * Appends a new activity; the int duration is widened into the activity's long field.
	 */
	public void addActivity(Category category, int difficulty, int duration) {
		TrailActivity activity = new TrailActivity();
		activity.setDifficulty(difficulty);
		activity.setCategory(category);
		activity.setDuration(duration);
		mActivities.add(activity);
	}
	
	public ArrayList<TrailActivity> getActivities() {
		return this.mActivities;
	}
	
	/**
	 * @return the iD
	 */
	@Override
	public long getID() {
		return mID;
	}

	/**
	 * @param iD the iD to set
	 */
	public void setID(long iD) {
		mID = iD;
	}

	/**
	 * @return the title
	 */
	@Override
	public String getTitle() {
		return mTitle;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * @return the region
	 */
	@Override
	public String getRegion() {
		return mRegion;
	}

	/**
	 * @param region the region to set
	 */
	public void setRegion(String region) {
		mRegion = region;
	}

	/**
	 * @return the iconUrl
	 */
	@Override
	public String getIconUrl() {
		return mIconUrl;
	}

	/**
	 * @param iconUrl the iconUrl to set
	 */
	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	@Override
	public String getDefaultIconUrl() {
		// Falls back to the main category's background image, and gives null when no main category
		// is set.
		if (getMainCategory()==null) return null;
		return getMainCategory().getBackgroundUrl();
	}

	public void setVisibility(String status) { mStatus = status; }
	@Override
	public String getVisibility() {
		return mStatus;
	}

	public Integer getAscent() {
		return mAscent;
	}

	public void setAscent(Integer ascent) {
		mAscent = ascent;
	}

	public Integer getDescent() {
		return mDescent;
	}

	public void setDescent(Integer descent) {
		mDescent = descent;
	}

    public TrailRouteMode getRouteMode() { return mRouteMode; }

    public void setRouteMode(TrailRouteMode mode) { mRouteMode = mode; }

	public void setFavorite(boolean isFavorite) { mIsFavorite = isFavorite; }
	@Override
	public boolean isFavorite() { return mIsFavorite; }

	public float getRating() {
		return mRating;
	}

	public void setRating(float rating) {
		mRating = rating;
	}
	
	public Integer getMEffort() {
		return mMEffort;
	}
	
	public void setMEffort(Integer effort) {
		mMEffort = effort;
	}

	public Long getDistance() {
		return mDistance;
	}

	public void setDistance(Long distance) {
		mDistance = distance;
	}

    @Override public Location getLocation() { return mLocation; }
	/**
	 * Gives a boxed null rather than 0 when no location is set, so callers must check before
	 * unboxing.
	 */
	@Override public Double getLatitude() { if (mLocation==null) return null; return mLocation.getLatitude(); }
	@Override public Double getLongitude() { if (mLocation==null) return null; return mLocation.getLongitude(); }
	
	/**
	 * @param  location the location to set
	 */
	public void setLocation(Location location) {
		mLocation = location;
	}

	@Override
	public CatalogObjectOwner getAuthor() {
		return this.mAuthor;
	}

	/**
	 * One flag answers both isPro and isOnFreeAccess, and it is written as the last byte of the
	 * parcel.
	 */
	private boolean mIsPro;

	public void setPro(boolean pro) { mIsPro = pro; }
	public boolean isPro() { return mIsPro; }
	@Override
	public boolean isOnFreeAccess() { return mIsPro; }

	/**
	 * @param author the author to set
	 */
	public void setAuthor(CatalogObjectOwner author) {
		mAuthor = author;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setMainDuration(Long duration) {
		mMainDuration = duration;
	}
	/**
	 * @return the duration
	 */
	public Long getMainDuration() {
		return this.mMainDuration;
	}
    /**
     * @param difficulty the difficulty to set
     */
    public void setMainDifficulty(Integer difficulty) {
        mMainDifficulty = difficulty;
    }
	/**
	 * @return the difficulty
	 */
	public Integer getMainDifficulty() {
		return this.mMainDifficulty;
	}

	/**
	 * @param mainCategory the mainCategory to set
	 */
	public void setMainCategory(Category mainCategory) {
		mMainCategory = mainCategory;
	}

	/**
	 * @return the mainCategory
	 */
	public Category getMainCategory() {
		return mMainCategory;
	}

	public TrailDetails getDetails() {
		return mDetails;
	}
	
	public void setDetails(TrailDetails details) {
		mDetails = details;
	}

	@Override
	public Date getCreationDate() {
		// A creation date that was never set gives a Date for millisecond 0 rather than null.
		return new Date(mCreationDate);
	}
	
	public void setCreationDate(Date date) {
		// A null date is ignored and the previous value is kept.
		if (date==null) return;
		mCreationDate = date.getTime();
	}

	@Override
	public Date getEditionDate() {
		return new Date(mEditionDate);
	}
	
	public void setEditionDate(Date date) {
		if (date==null) return;
		mEditionDate = date.getTime();
	}

	public void setReviewCount(int reviewCount) {
		mReviewCount = reviewCount;
	}
	
	public int getReviewCount() {
		return mReviewCount;
	}
	
	public void setLocalizedInfoTitle(LocalizedInfo info) {
		mLITitle = info;
	}
	
	public LocalizedInfo getLocalizedInfoTitle() {
		return mLITitle;
	}
	
	public void setLocalizedInfoDescription(LocalizedInfo info) {
		mLIDescription = info;
	}
	
	public LocalizedInfo getLocalizedInfoDescription() {
		return mLIDescription;
	}

	@Override
	public String getName() {
		return getTitle();
	}

	@Override
	public String getType() {
		return "Trail";
	}

	@Override
	public boolean canBeSharedFor(User user) {
		// Sharing needs a positive ID plus either a public or paid_subscription visibility or
		// authorship by the given user; for example, ID 42 with visibility "public" gives true for
		// any user, while ID 0 gives false even for the author.
		boolean visible = getVisibility().equals("public") || getVisibility().equals("paid_subscription");
		boolean savedOnBelveria = mID > 0;
		// Authorship needs the author to be a User and the argument to be non-null; IDs are
		// compared, not references, so two User objects for the same account match.
		boolean isMine = (getAuthor() instanceof User) && user != null && ((User)getAuthor()).getID() == user.getID();
		return savedOnBelveria && (visible || isMine);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel has no field names, so this order must match Trail(Parcel) exactly; one
		// mismatch shifts every later read.
		dest.writeLong(mID);
		dest.writeString(mTitle);
		dest.writeString(mRegion);
		dest.writeString(mIconUrl);
		dest.writeString(mStatus);
		dest.writeParcelable(mLocation, 0);
		dest.writeParcelable(mDetails, 0);
		dest.writeParcelable(mAuthor, 0);
		dest.writeFloat(mRating);
		dest.writeInt(mReviewCount);
		// Long fields write the int sentinel widened to long, and the reader compares the read
		// value with that same number, so a null distance or duration survives the round trip.
		dest.writeLong(mDistance!=null ? mDistance : NULLVALUE);
		dest.writeLong(mMainDuration!=null ? mMainDuration : NULLVALUE);
		dest.writeInt(mMainDifficulty!=null ? mMainDifficulty : NULLVALUE);
		dest.writeInt(mAscent!=null ? mAscent : NULLVALUE);
        dest.writeInt(mDescent!=null ? mDescent : NULLVALUE);
        // Route mode travels as its getValue code (0 or 1), and the reader decodes that code back
        // into the enum.
        dest.writeInt(mRouteMode!=null ? mRouteMode.getValue() : NULLVALUE);
		dest.writeInt(mMEffort!=null ? mMEffort : NULLVALUE);
		dest.writeParcelable(mMainCategory, 0);
		dest.writeLong(mCreationDate);
		dest.writeLong(mEditionDate);
		// Each element is written through its own writeToParcel; the reader needs the matching
		// CREATOR for each list.
		dest.writeTypedList(mCategories);
		dest.writeTypedList(mActivities);
		dest.writeByte((byte) (mIsFavorite ? 1 : 0));
		dest.writeParcelable(mLITitle, 0);
		dest.writeParcelable(mLIDescription, 0);
		dest.writeByte((byte)(mIsPro ? 1 : 0));
	}
	
	public static final Creator<Trail> CREATOR = new Creator<Trail>() {
		@Override
		public Trail createFromParcel(Parcel in) {
			return new Trail(in);
		}

		@Override
		public Trail[] newArray(int size) {
			return new Trail[size];
		}
	};

	protected Trail(Parcel in) {
		mID = in.readLong();
		mTitle = in.readString();
		mRegion = in.readString();
		mIconUrl = in.readString();
		mStatus = in.readString();
		// Location comes from the framework and is read with the system class loader, while the
		// app's own Parcelable types below are read with the application's class loader.
		mLocation = in.readParcelable(ClassLoader.getSystemClassLoader());
		mDetails = in.readParcelable(App.getApplication().getClassLoader());
		mAuthor = in.readParcelable(App.getApplication().getClassLoader());
		mRating = in.readFloat();
		mReviewCount = in.readInt();
		mDistance = in.readLong(); if (mDistance==NULLVALUE) mDistance = null;
		mMainDuration = in.readLong(); if (mMainDuration==NULLVALUE) mMainDuration = null;
		mMainDifficulty = in.readInt(); if (mMainDifficulty == NULLVALUE) mMainDifficulty = null;
		mAscent = in.readInt(); if (mAscent == NULLVALUE) mAscent = null;
        mDescent = in.readInt(); if (mDescent == NULLVALUE) mDescent = null;
        // Every code other than the sentinel and 0 maps to Loop: 0 gives OneWay, 1 gives Loop, and
        // so would 5.
        int mode = in.readInt(); if (mode == NULLVALUE) mRouteMode = null; else if (mode==0) mRouteMode = TrailRouteMode.OneWay; else mRouteMode = TrailRouteMode.Loop;
		mMEffort = in.readInt(); if (mMEffort==NULLVALUE) mMEffort = null;
		mMainCategory = in.readParcelable(App.getApplication().getClassLoader());
		mCreationDate = in.readLong();
		mEditionDate = in.readLong();
		// New lists are created before readTypedList fills them, so both list fields are non-null
		// after unparcelling.
		mCategories = new ArrayList<>();
		in.readTypedList(mCategories, Category.CREATOR);
		mActivities = new ArrayList<>();
		in.readTypedList(mActivities, TrailActivity.CREATOR);
		mIsFavorite = in.readByte() != 0;
		mLITitle = in.readParcelable(App.getApplication().getClassLoader());
		mLIDescription = in.readParcelable(App.getApplication().getClassLoader());
		// Any non-zero byte reads as true.
		mIsPro = in.readByte() == 0 ? false : true;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone copies each field as it is, so the clone shares its lists, Location,
		// details and localized infos with the source, and changing one of them changes both.
		return super.clone();
	}
	
	/**
	 * Gives null, after printing the stack trace, when cloning throws CloneNotSupportedException.
	 */
	public static Trail clone(Trail trail) {
		try {
			return (Trail)trail.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getShareID() {
		// Decimal text of the ID; for example, ID 42 gives "42".
		return ""+getID();
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
