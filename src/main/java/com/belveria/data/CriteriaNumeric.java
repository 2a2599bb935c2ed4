/*
 * A number-valued criterion with a name and a mandatory flag, parcelled after type tag 3 with its
 * value written as a double.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CriteriaNumeric extends Criteria {
	private long mID;
	private String mName;
	private double mValue;
	private boolean mMandatory;
	static final int SUBCLASS_ID = 3;
	
	/**
	 * Takes no id, so mID stays 0 for objects built here. Only an object read from a parcel can
	 * carry another id.
	 */
	public CriteriaNumeric(String name, double value, boolean mandatory) {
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
	
	public double getValue() {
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

	protected CriteriaNumeric(Parcel in) {
		mID = in.readLong();
		mIsPublic = in.readInt() != 0 ? true : false;
		mName = in.readString();
		// The value is read as a double between the name string and the mandatory int, matching
		// writeDouble in writeToParcel.
		mValue = in.readDouble();
		mMandatory = in.readInt() != 0 ? true : false;
	}
	
	public static final Parcelable.Creator<CriteriaNumeric> CREATOR = new Parcelable.Creator<CriteriaNumeric>() {
		@Override
		public CriteriaNumeric createFromParcel(Parcel in) {
			in.readInt(); // type tag written by super.writeToParcel
			return new CriteriaNumeric(in);
		}

		@Override
		public CriteriaNumeric[] newArray(int size) {
			return new CriteriaNumeric[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The tag is written first, so both readers find it before the fields.
		super.writeToParcel(dest, flags);
		dest.writeLong(mID);
		dest.writeInt(mIsPublic ? 1 : 0);
		dest.writeString(mName);
		dest.writeDouble(mValue);
		dest.writeInt(mMandatory ? 1 : 0);
	}

}
