/*
 * Holds a place's fuller data: plain and HTML descriptions, a description locale, elevation,
 * criteria, media, folders, recent reviews, the user's own review, folder access and a minimap
 * URL. isFavorite and the folder helpers work on the folder list, which stays null until
 * setFolders is called. The Parcel form encodes a null locale as empty strings and a null
 * elevation as a sentinel int.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;

import java.util.ArrayList;
import java.util.Locale;

public class PlaceDetails implements Parcelable {

	/**
	 * Sentinel written in place of a null elevation. An actual elevation of Integer.MAX_VALUE
	 * would read back as null.
	 */
	private static final int NULLVALUE = Integer.MAX_VALUE;
	private String              mDescription;
	private String              mDescriptionHTML;
	private Locale              mDescriptionLocale;

	/**
	 * The default is Integer.MIN_VALUE, not null, so a fresh instance parcels and reads back
	 * MIN_VALUE.
	 */
	private Integer              mElevation = Integer.MIN_VALUE;
	private ArrayList<Criteria> mCriteria;
	private ArrayList<Media>    mMedia;
	private ArrayList<Folder>   mFolders;
	private ArrayList<Review>   mLastReviews;
	private Review              mUserReview;
	private boolean             mHasFolderAccess;
	private String              mMinimapUrl;

	    
	/**
	 * Only the criteria and media lists are created here. Folders and reviews stay null, so on a
	 * fresh instance addFolder and removeFolder do nothing and isFavorite returns null.
	 */
	public PlaceDetails() {
		mCriteria = new ArrayList<Criteria>();
		mMedia = new ArrayList<Media>();
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}
	
	public String getDescription() {
		return mDescription;
	}

	public void setDescriptionHTML(String description) {
		this.mDescriptionHTML = description;
	}
	
	public String getDescriptionHTML() {
		return mDescriptionHTML;
	}
	
	
	public void setDescriptionLocale(Locale descriptionLocale) {
		this.mDescriptionLocale = descriptionLocale;
	}
	
	public Locale getDescriptionLocale() {
		return mDescriptionLocale;
	}
	
	
	public ArrayList<Criteria> getCriteria() {
		return mCriteria;
	}

	public ArrayList<Media> getMedia() {
		return mMedia;
	}

	/**
	 * Appends a Media built from the MIME type and URL to the live media list.
	 */
	public void addMedia(String type, String url) {
		Media media = new Media();
		media.setMimeType(type);
		media.setUrl(url);
		mMedia.add(media);
	}
	
	public Integer getElevation() {
		return mElevation;
	}
	
	public void setElevation(Integer elevation) {
		mElevation = elevation;
	}

    public void setHasFolderAccess(boolean hasFolderAccess) {
        this.mHasFolderAccess = hasFolderAccess;
    }

    public boolean hasFolderAccess() {
        return mHasFolderAccess;
    }
	
	public void setMinimapUrl(String minimapUrl) {
		this.mMinimapUrl = minimapUrl;
	}
	
	public String getMinimapUrl() {
		return mMinimapUrl;
	}
	
	public ArrayList<Folder> getFolders() {
		return mFolders;
	}
	
	public void setFolders(ArrayList<Folder> folders) {
        mFolders = folders;
	}

    /**
     * Returns one of three results: null when the folder list was never set, true when any folder
     * has the alias "public_favorites", and false otherwise.
     */
    public Boolean isFavorite() {
        if (mFolders == null) return null;

        for (Folder folder : mFolders) {
            if (folder.getAlias() != null && folder.getAlias().equals("public_favorites")) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Ignored when folders are null. Duplicates are not checked.
	 */
	public void addFolder(Folder newFolder) {
		if (mFolders == null) return;
		mFolders.add(newFolder);
	}
	
	/**
	 * Matches by folder ID and removes only the first match, then stops.
	 */
	public void removeFolder(Folder folder) {
		if (mFolders == null) return;
		for (int i = 0; i < mFolders.size(); i++) {
			if (folder.getID() == mFolders.get(i).getID()) {
				mFolders.remove(i);
				return;
			}
		}		
	}
	
	public void setLastReviews(ArrayList<Review> reviews) {
		mLastReviews = reviews;
	}
	
	public ArrayList<Review> getLastReviews() {
		return mLastReviews;
	}
	

	public void setUserReview(Review review) {
		mUserReview = review;
	}
	
	public Review getUserReview() {
		return mUserReview;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them. The locale arrives as three
	 * strings, language first.
	 */
	protected PlaceDetails(Parcel in) {
		mDescription = in.readString();
		mDescriptionHTML = in.readString();
		String localeStr = in.readString();
		String countryStr = in.readString();
		String variantStr = in.readString();
		// An empty language string marks a missing locale. The locale is rebuilt from its
		// language, country and variant.
		mDescriptionLocale = localeStr.equals("") ? null : new Locale(localeStr, countryStr, variantStr);
		// The elevation is read as an int, and the NULLVALUE sentinel is turned back into null.
		// For example, null is written as 2147483647 and read back as null.
		mElevation = in.readInt();
		if (mElevation == NULLVALUE) mElevation = null;
		mCriteria = new ArrayList<>();
		in.readTypedList(mCriteria, Criteria.CREATOR);
		mMedia = new ArrayList<>();
		// Media is written with writeList rather than as a typed list, so each element carries its
		// class name. The application class loader is needed to resolve those classes.
		in.readList(mMedia, App.getApplication().getClassLoader());
		mFolders = new ArrayList<>();
		in.readTypedList(mFolders, Folder.CREATOR);
		mLastReviews = new ArrayList<>();
		in.readTypedList(mLastReviews, Review.CREATOR);
		// The user's review may be absent, in which case this reads back null.
		mUserReview = in.readParcelable(App.getApplication().getClassLoader());
		mHasFolderAccess = in.readByte() != 0;
		mMinimapUrl = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDescription);
		dest.writeString(mDescriptionHTML);
		// For example, Locale("fr", "CA", "") is written as "fr", "CA" and "", while a null locale
		// is written as three empty strings.
		dest.writeString(mDescriptionLocale == null ? "" : mDescriptionLocale.getLanguage());
		dest.writeString(mDescriptionLocale == null ? "" : mDescriptionLocale.getCountry());
		dest.writeString(mDescriptionLocale == null ? "" : mDescriptionLocale.getVariant());
		// A null elevation is written as the NULLVALUE sentinel so that it fits in an int.
		dest.writeInt(mElevation == null ? NULLVALUE : mElevation);
		dest.writeTypedList(mCriteria);
		dest.writeList(mMedia);
		dest.writeTypedList(mFolders);
		dest.writeTypedList(mLastReviews);
		dest.writeParcelable(mUserReview, 0);
		dest.writeByte((byte) (mHasFolderAccess ? 1 : 0));
		dest.writeString(mMinimapUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PlaceDetails> CREATOR = new Creator<PlaceDetails>() {
		@Override
		public PlaceDetails createFromParcel(Parcel in) {
			return new PlaceDetails(in);
		}

		@Override
		public PlaceDetails[] newArray(int size) {
			return new PlaceDetails[size];
		}
	};
}
