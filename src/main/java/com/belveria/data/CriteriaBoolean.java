/*
 * A yes/no criterion with an id, a name, its value and a mandatory flag. It parcels its fields
 * after the type tag 1 that Criteria writes, so that either Criteria.CREATOR's switch or its own
 * CREATOR can rebuild it.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CriteriaBoolean extends Criteria {
	private long mID;
	private String mName;
	private boolean mValue;
	private boolean mMandatory;

	static final int SUBCLASS_ID = 1;
	
	public CriteriaBoolean(long id, String name, boolean value, boolean mandatory) {
		mID = id;
		mName = name;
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
	
	public boolean getValue() {
		return mValue;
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
	 * Expects the caller to have read the type tag already, then reads fields in writeToParcel's
	 * order. Booleans arrive as ints, and any nonzero value means true. This also overwrites the
	 * isPublic default of true inherited from Criteria.
	 */
	protected CriteriaBoolean(Parcel in) {
		mID = in.readLong();
		mIsPublic = in.readInt() != 0 ? true : false;
		mName = in.readString();
		mValue = in.readInt() != 0 ? true : false;
		mMandatory = in.readInt() != 0 ? true : false;
	}
	
	public static final Parcelable.Creator<CriteriaBoolean> CREATOR = new Parcelable.Creator<CriteriaBoolean>() {
		@Override
		public CriteriaBoolean createFromParcel(Parcel in) {
			// Consume the type tag written by the parent before reading the fields.
			in.readInt();
			return new CriteriaBoolean(in);
		}

		@Override
		public CriteriaBoolean[] newArray(int size) {
			return new CriteriaBoolean[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must run first so the tag comes before the fields that both readers expect.
		super.writeToParcel(dest, flags);
		dest.writeLong(mID);
		dest.writeInt(mIsPublic ? 1 : 0);
		dest.writeString(mName);
		dest.writeInt(mValue ? 1 : 0);
		dest.writeInt(mMandatory ? 1 : 0);
	}

}
