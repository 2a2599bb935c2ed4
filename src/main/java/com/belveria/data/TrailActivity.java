/*
 * Pairs a category with a duration, a difficulty and a flag, and carries them across a Parcel.
 * writeToParcel and the Parcel constructor must keep the same four-field order.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TrailActivity implements Parcelable {
	/**
	 * A new activity's difficulty starts at 0, not at this value, until setDifficulty stores one.
	 */
	public static final int DIFFICULTY_UNKNOWN				= -1;
	
	private Category		mCategory;
	private long		mDuration;
	private int			mDifficulty;
	private boolean		mNeverRecomputeValues;

	public TrailActivity() {
		
	}
	
	public Category getCategory() {
		return mCategory;
	}

	public void setCategory(Category category) {
		mCategory = category;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public int getDifficulty() {
		return mDifficulty;
	}

	public void setDifficulty(int difficulty) {
		mDifficulty = difficulty;
	}
	
	public boolean isNeverRecomputeValues() {
		return mNeverRecomputeValues;
	}

	public void setNeverRecomputeValues(boolean neverRecomputeValues) {
		mNeverRecomputeValues = neverRecomputeValues;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The incoming flags are passed on to the category's own writeToParcel.
		dest.writeParcelable(mCategory, flags);
		dest.writeLong(mDuration);
		dest.writeInt(mDifficulty);
		dest.writeByte((byte) (mNeverRecomputeValues ? 1 : 0));
	}
	
	protected TrailActivity(Parcel in) {
		// The category is read with Category's own class loader, and a null category written above
		// reads back as null.
		mCategory = in.readParcelable(Category.class.getClassLoader());
		mDuration = in.readLong();
		mDifficulty = in.readInt();
		// Any non-zero byte reads as true.
		mNeverRecomputeValues = in.readByte() != 0;
	}

	public static final Creator<TrailActivity> CREATOR = new Creator<TrailActivity>() {
		@Override
		public TrailActivity createFromParcel(Parcel in) {
			return new TrailActivity(in);
		}

		@Override
		public TrailActivity[] newArray(int size) {
			return new TrailActivity[size];
		}
	};
}
