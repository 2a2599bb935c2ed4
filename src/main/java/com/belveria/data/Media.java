package com.belveria.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.data.Sharable;

public class Media implements Parcelable, Sharable {

	private long mID;
	private String mMimeType;
	private String mUrl;
	private String mIconUrl;
	private Location mLocation;
	private Integer mTime;
	
	private String mCopyright;

	public Media() {}

	public long getID() {
		return mID;
	}

	public void setID(long id) {
		this.mID = id;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String mimeType) {
		mMimeType = mimeType;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	public Location getLocation() {
		return mLocation;
	}

	public void setLocation(Location location) {
		mLocation = location;
	}

	public Integer getTime() {
		return mTime;
	}

	public void setTime(Integer time) {
		mTime = time;
	}

	public String getCopyright() {
		return mCopyright;
	}

	public void setCopyright(String copyright) {
		mCopyright = copyright;
	}

	/**
	 * Type labels stored in mMimeType; they are single words, not type/subtype MIME strings.
	 */
	public static final String MIME_TYPE_PHOTO = "photo";
	public static final String MIME_TYPE_VIDEO_OFFLINE = "videoOffline";
	public static final String MIME_TYPE_VIDEO = "video";
    public static final String MIME_TYPE_SOUND = "sound";	
	
	
	/**
	 * Reads fields in the order writeToParcel writes them, starting with mID.
	 */
	protected Media(Parcel in) {
		mID = in.readLong();
		mMimeType = in.readString();
		mUrl = in.readString();
		mIconUrl = in.readString();
		// Location is written with writeParcelable, which also records null, so a missing location
		// reads back as null.
		mLocation = (Location) in.readParcelable(ClassLoader.getSystemClassLoader());

		mTime = in.readInt();
		// Undoes the sentinel. A null time is written as Integer.MAX_VALUE and turns back into
		// null here, so that value itself cannot be kept as a real time.
		if (mTime == NULLVALUE) mTime = null;
		mCopyright = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mID);
		dest.writeString(mMimeType);
		dest.writeString(mUrl);
		dest.writeString(mIconUrl);
		dest.writeParcelable(mLocation, 0);

		dest.writeInt(mTime != null? mTime : NULLVALUE);
		dest.writeString(mCopyright);
	}

	private static final int NULLVALUE = Integer.MAX_VALUE;
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Media> CREATOR = new Creator<Media>() {
		@Override
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		@Override
		public Media[] newArray(int size) {
			return new Media[size];
		}
	};

	@Override
	public String getShareID() {
		// Decimal text of the ID; for example, an ID of 42 becomes "42".
		return "" + getID();
	}
}
