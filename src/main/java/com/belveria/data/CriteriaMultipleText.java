/*
 * A criterion whose several text values are joined into one newline-separated string at
 * construction. Only that single string is kept, returned by getValue and parcelled after type tag
 * 2.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CriteriaMultipleText extends Criteria {
	private long mID;
	private String mName;
	private String mValue;
	private boolean mMandatory;

	static final int SUBCLASS_ID = 2;
	
	public CriteriaMultipleText(long id, String name, ArrayList<String> value, boolean mandatory) {
		mID = id;
		mName = name;
		mValue = empileArrayString(value);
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
	
	/**
	 * Starts from the first element and adds "\n" before each following one:
	 * ["red","green","blue"] gives "red\ngreen\nblue", and ["red"] gives "red". The list must hold
	 * at least one element, since get(0) throws IndexOutOfBoundsException on an empty list. A null
	 * element becomes the text "null" through string concatenation.
	 */
	private String empileArrayString(ArrayList<String> list) {
		String res = "" + list.get(0);
		for (int i=1; i<list.size(); i++) {
			res += "\n" + list.get(i);
		}
		return res;
	}
	
	/***********************************************************
	 *******************   AUTO-PARCELABLE *********************
	 ***********************************************************/

	@Override
	protected int getSubclassId() {
		return SUBCLASS_ID;
	}

	/**
	 * The joined string is read back as it was written, and the values are not split again.
	 */
	protected CriteriaMultipleText(Parcel in) {
		mID = in.readLong();
		mIsPublic = in.readInt() != 0 ? true : false;
		mName = in.readString();
		mValue = in.readString();
		mMandatory = in.readInt() != 0 ? true : false;
	}
	
	public static final Parcelable.Creator<CriteriaMultipleText> CREATOR = new Parcelable.Creator<CriteriaMultipleText>() {
		@Override
		public CriteriaMultipleText createFromParcel(Parcel in) {
			in.readInt();
			return new CriteriaMultipleText(in);
		}

		@Override
		public CriteriaMultipleText[] newArray(int size) {
			return new CriteriaMultipleText[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(mID);
		dest.writeInt(mIsPublic ? 1 : 0);
		dest.writeString(mName);
		dest.writeString(mValue);
		dest.writeInt(mMandatory ? 1 : 0);
	}

}
