/*
 * A criterion that carries an image URL together with an id, a name and a mandatory flag. It
 * parcels after type tag 6 and is rebuilt through either Criteria.CREATOR's switch or its own
 * CREATOR.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CriteriaImage extends Criteria {
	private long mID;
	private String mName;
	private String mImageUrl;
	private boolean mMandatory;

	static final int SUBCLASS_ID = 6;
	
	public CriteriaImage(long id, String name, String imageUrl, boolean mandatory) {
		mID = id;
		mName = name;
		mImageUrl= imageUrl;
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
	 * Starts after the tag, and its field order (id, public flag, name, image URL, mandatory) must
	 * match writeToParcel line for line. Otherwise the name and URL strings would trade places
	 * without any error.
	 */
	protected CriteriaImage(Parcel in) {
		mID = in.readLong();
		mIsPublic = in.readInt() != 0 ? true : false;
		mName = in.readString();
		mImageUrl = in.readString();
		mMandatory = in.readInt() != 0 ? true : false;
	}
	
	public static final Parcelable.Creator<CriteriaImage> CREATOR = new Parcelable.Creator<CriteriaImage>() {
		@Override
		public CriteriaImage createFromParcel(Parcel in) {
			in.readInt(); // skip the type tag written by Criteria.writeToParcel
			return new CriteriaImage(in);
		}

		@Override
		public CriteriaImage[] newArray(int size) {
			return new CriteriaImage[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(mID);
		// The public flag goes out as 1 or 0 because the Parcel constructor reads it back with
		// readInt.
		dest.writeInt(mIsPublic ? 1 : 0);
		dest.writeString(mName);
		dest.writeString(mImageUrl);
		dest.writeInt(mMandatory ? 1 : 0);
	}

}
