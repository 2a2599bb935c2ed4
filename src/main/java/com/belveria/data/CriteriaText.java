/*
 * A single-text criterion with an id, a name, a value and a mandatory flag. It parcels after type
 * tag 4 and is rebuilt by Criteria.CREATOR's switch or by its own CREATOR.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CriteriaText extends Criteria {
	private long mID;
	private String mName;
	private String mValue;
	private boolean mMandatory;
	static final int SUBCLASS_ID = 4;
	
	public CriteriaText(long id, String name, String value, boolean mandatory) {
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
	
	public String getValue() {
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
	 * Reads after the tag in writeToParcel's order: id, public flag as an int, name, value, then
	 * mandatory as an int, where any nonzero int becomes true. Name and value are both strings, so
	 * a swapped pair would not fail but would exchange their texts.
	 */
	protected CriteriaText(Parcel in) {
		mID = in.readLong();
		mIsPublic = in.readInt() != 0 ? true : false;
		mName = in.readString();
		mValue = in.readString();
		mMandatory = in.readInt() != 0 ? true : false;
	}
	
	public static final Parcelable.Creator<CriteriaText> CREATOR = new Parcelable.Creator<CriteriaText>() {
		@Override
		public CriteriaText createFromParcel(Parcel in) {
			in.readInt(); // type tag written by Criteria.writeToParcel
			return new CriteriaText(in);
		}

		@Override
		public CriteriaText[] newArray(int size) {
			return new CriteriaText[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes tag 4 before any field.
		super.writeToParcel(dest, flags);
		dest.writeLong(mID);
		dest.writeInt(mIsPublic ? 1 : 0);
		dest.writeString(mName);
		dest.writeString(mValue);
		dest.writeInt(mMandatory ? 1 : 0);
	}

}
