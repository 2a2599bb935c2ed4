/*
 * A criterion holding text, an image URL, an id, a name and a mandatory flag, parcelled after type
 * tag 5. Unlike the other criteria, its CREATOR hands the whole read to Criteria.CREATOR.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CriteriaTextImage extends Criteria {
	private long mID;
	private String mName;
	private String mValue;
	private String mImageUrl;
	private boolean mMandatory;
	static final int SUBCLASS_ID = 5;
	
	public CriteriaTextImage(long id, String name, String value, String imageUrl, boolean mandatory) {
		mID = id;
		mName = name;
		mImageUrl = imageUrl;
		mValue = value;
		mMandatory = mandatory;
	}

	@Override
	public long getID() {
		return mID;
	}

	@Override
	public String getName() {
		return mName;
	}
	
	public String getValue() {
		return mValue;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public boolean isMandatory() {
		return mMandatory;
	}
	
	

	/***********************************************************
	 *******************   AUTO-PARCELABLE *********************
	 ***********************************************************/

	@Override
	protected int getSubclassId() {
		return SUBCLASS_ID;
	}

	/**
	 * The parcel puts the image URL before the value, the reverse of the constructor's argument
	 * order. This order matches writeToParcel and must stay in step with it.
	 */
	protected CriteriaTextImage(Parcel in) {
		mID = in.readLong();
		mIsPublic = in.readInt() != 0 ? true : false;
		mName = in.readString();
		mImageUrl = in.readString();
		mValue = in.readString();
		mMandatory = in.readInt() != 0 ? true : false;
	}
	
	public static final Parcelable.Creator<CriteriaTextImage> CREATOR = new Parcelable.Creator<CriteriaTextImage>() {
		@Override
		public CriteriaTextImage createFromParcel(Parcel in) {
			// Criteria.CREATOR reads the tag and picks the class to build, and tag 5 yields this
			// class. An unknown tag yields null, which passes through the cast. Another criteria
			// tag fails the cast with ClassCastException.
			return (CriteriaTextImage) Criteria.CREATOR.createFromParcel(in);
		}

		@Override
		public CriteriaTextImage[] newArray(int size) {
			return new CriteriaTextImage[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(mID);
		dest.writeInt(mIsPublic ? 1 : 0);
		dest.writeString(mName);
		dest.writeString(mImageUrl);
		dest.writeString(mValue);
		dest.writeInt(mMandatory ? 1 : 0);
	}

}
