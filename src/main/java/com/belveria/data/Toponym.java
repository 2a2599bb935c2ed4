/*
 * A named place returned by search, with coordinates, an importance, an optional bounding box and
 * the fixed type "Toponym". It can be parceled.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.maps.BBOX;

/**
 * Une location sous forme de lieu-dit
 */
public class Toponym implements Parcelable, SearchResult {

	/**
	 * Stored as given with no range check; the value is 0 when never set.
	 */
	private double mLatitude;
    private double mLongitude;
    private int mImportance;
    
    private String mName;
    /**
     * Null until setBbox is called; it is not written to the parcel, so an unparceled Toponym
     * always has a null box.
     */
    private BBOX mBBOX = null;
    
	public Toponym() {
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double pLatitude) {
		mLatitude = pLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double pLongitude) {
		mLongitude = pLongitude;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String pName) {
		mName = pName;
	}
	
	public void setBbox(BBOX pBbox) {
		mBBOX = pBbox;
	}
	
	public BBOX getBbox() {
		return mBBOX;
	}

	public int getImportance() {
		return mImportance;
	}

	public void setImportance(int mImportance) {
		this.mImportance = mImportance;
	}

    public String getType() {
        // A constant tag that separates toponyms from other SearchResult types.
        return "Toponym";
    }

    // Parcelable

    protected Toponym(Parcel in) {
        // The read order must match writeToParcel: latitude, longitude, name, importance.
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mName = in.readString();
        mImportance = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mName);
        dest.writeInt(mImportance);
    }

    public static final Creator<Toponym> CREATOR = new Creator<Toponym>() {
        @Override
        public Toponym createFromParcel(Parcel in) {
            return new Toponym(in);
        }

        @Override
        public Toponym[] newArray(int size) {
            return new Toponym[size];
        }
    };
}
