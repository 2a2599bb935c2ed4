/*
 * Holds a trail's longer data (texts, description locale, elevation figures, criteria, media,
 * places, folders, reviews, minimap URL and a recorded trace) and moves it through a Parcel. The
 * constructor creates the lists empty, and the Parcel constructor creates them anew before filling
 * them. The trace is not written into the parcel: writeToParcel hands it to TraceStore and writes
 * the returned int key, and the Parcel constructor looks the trace up again by that key. Folder
 * membership also drives a three-way favorite answer.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;
import com.belveria.data.support.TraceStore;

import java.util.ArrayList;
import java.util.Locale;

public class TrailDetails implements Parcelable {
	/**
	 * Stands for a null Integer in the parcel, so a stored Integer.MAX_VALUE reads back as null.
	 */
	private static final int NULLVALUE = Integer.MAX_VALUE;
	
	private String mAbout;
	private String mDescription;
	private String mDescriptionHTML;
	private Locale mDescriptionLocale;
	/**
	 * Starts at Integer.MIN_VALUE rather than null, so an elevation never set is parcelled as that
	 * number and comes back as it, while an explicit null comes back null.
	 */
	private Integer mElevation = Integer.MIN_VALUE;
	private ArrayList<Criteria> mCriteria;
	private ArrayList<Media> mMedia;
	private ArrayList<Place> mPlaces;
	private ArrayList<Folder> mFolders;
	private Integer mMinAltitude;
	private Integer mMaxAltitude;
	private Trace mTrace;
	private ArrayList<Review> mLastReviews;
	private Review mUserReview;
	private String mMinimapUrl;
	/**
	 * Key returned by TraceStore when parcelling, or -1 when there is no trace; every
	 * writeToParcel overwrites it.
	 */
	private int mTraceKey;
	private boolean mHasFolderAccess;

	public TrailDetails() {
		mCriteria = new ArrayList<>();
		mMedia = new ArrayList<>();
		mPlaces = new ArrayList<>();
		mFolders = new ArrayList<>();
		mHasFolderAccess = false;
	}
	
	public void setAbout(String about) {
		mAbout = about;
	}
	
	public String getAbout() {
		return mAbout;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setDescriptionHTML(String descriptionHTML) {
		mDescriptionHTML = descriptionHTML;
	}
	
	public String getDescriptionHTML() {
		return mDescriptionHTML;
	}
	
	public void setDescriptionLocale(Locale locale) {
		mDescriptionLocale = locale;
	}
	
	public Locale getDescriptionLocale() {
		return mDescriptionLocale;
	}
	
	public ArrayList<Criteria> getCriteria() {
		return this.mCriteria;
	}

	public ArrayList<Media> getMedia() {
		return this.mMedia;
	}
	
	public ArrayList<Place> getPlaces() {
		return this.mPlaces;
	}
	/**
	 * Replaces the list itself, so callers holding the old list no longer see changes.
	 */
	public void setPlaces(ArrayList<Place> places) { mPlaces = places; }
	
	public void addPlace(Place place) {
		getPlaces().add(place);
	}
	
	public void addMedia(String mimeType, String url) {
		Media media = new Media();
		media.setMimeType(mimeType);
		media.setUrl(url);
		mMedia.add(media);
	}
	
	public Integer getElevation() {
		return mElevation;
	}
	
	public void setElevation(Integer elevation) {
		mElevation = elevation;
	}
	
	public Integer getMaxAltitude() {
		return mMaxAltitude;
	}
	
	public void setMaxAltitude(Integer altitude) {
		mMaxAltitude = altitude;
	}
	
	public Integer getMinAltitude() {
		return mMinAltitude;
	}
	
	public void setMinAltitude(Integer altitude) {
		mMinAltitude = altitude;
	}

	public void setTrace(Trace trace) {
		mTrace = trace;
	}
	
	public Trace getTrace() {
		return mTrace;
	}

	public void setHasFolderAccess(boolean b) { mHasFolderAccess = b; }
	public boolean hasFolderAccess() { return mHasFolderAccess; }

	public void setMinimapUrl(String url) {	mMinimapUrl = url; }
	public String getMinimapUrl() { return mMinimapUrl; }

	public ArrayList<Folder> getFolders() { return mFolders; }
	/**
	 * After setFolders(null), addFolder and removeFolder return without doing anything.
	 */
	public void setFolders(ArrayList<Folder> folders) {	mFolders = folders; }
	/**
	 * Removes an equal folder (by equals) before appending, so a folder already present moves to
	 * the end instead of appearing twice.
	 */
	public void addFolder(Folder folder) { if (mFolders == null) return; mFolders.remove(folder); mFolders.add(folder); }
	/**
	 * Matches by getID rather than equals, and removes only the first folder with that ID.
	 */
	public void removeFolder(Folder folder) { if (mFolders == null) return; for (int i = 0; i < mFolders.size(); i++) if (folder.getID() == mFolders.get(i).getID()) { mFolders.remove(i); break; } }

	/**
	 * Gives null when hasFolderAccess is false, true when any folder has the alias
	 * "public_favorites", and false otherwise.
	 */
	public Boolean isFavorite() {
		if (!mHasFolderAccess) return null;
		for (Folder folder : mFolders) if (folder.getAlias() != null && folder.getAlias().equals("public_favorites")) return true;
		return false;
	}

	public void setLastReviews(ArrayList<Review> lastReviews) { mLastReviews = lastReviews; }
	public ArrayList<Review> getLastReviews() {	return mLastReviews; }

	public void setUserReview(Review userReview) { mUserReview = userReview; }
	public Review getUserReview() {	return mUserReview; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAbout);
		dest.writeString(mDescription);
		dest.writeString(mDescriptionHTML);
		// Only the three-letter ISO language code is written, with an empty string for no locale;
		// for example, a French locale becomes "fra". Country and variant are lost.
		dest.writeString(mDescriptionLocale==null ? "" : mDescriptionLocale.getISO3Language());
		dest.writeInt(mElevation!=null ? mElevation : NULLVALUE);
		dest.writeInt(mMinAltitude!=null ? mMinAltitude : NULLVALUE);
		dest.writeInt(mMaxAltitude!=null ? mMaxAltitude : NULLVALUE);
		dest.writeTypedList(mCriteria);
		// writeList records each element's class, so the reader passes a class loader instead of a
		// CREATOR.
		dest.writeList(mMedia);
		dest.writeList(mPlaces);
		dest.writeTypedList(mFolders);
		// The reader always builds a new list, so a null review list comes back empty; the user
		// review is not written at all and is null after unparcelling.
		dest.writeTypedList(mLastReviews);
		dest.writeByte((byte)(mHasFolderAccess ? 1 : 0));
		dest.writeString(mMinimapUrl);
		// Writing has side effects: the trace goes into TraceStore, and mTraceKey takes the key
		// that travels in its place.
		mTraceKey = mTrace==null ? -1 : TraceStore.instance().storeTrace(mTrace);
		dest.writeInt(mTraceKey);
	}

	protected TrailDetails(Parcel in) {
		mAbout = in.readString();
		mDescription = in.readString();
		mDescriptionHTML = in.readString();
		String locale = in.readString();
		// An empty string means no locale was set; otherwise the Locale is rebuilt from the
		// language code alone.
		mDescriptionLocale = locale.equals("") ? null : new Locale(locale);
		mElevation = in.readInt(); if (mElevation==NULLVALUE) mElevation = null;
		mMinAltitude = in.readInt(); if (mMinAltitude==NULLVALUE) mMinAltitude = null;
		mMaxAltitude = in.readInt(); if (mMaxAltitude==NULLVALUE) mMaxAltitude = null;
		mCriteria = new ArrayList<>();
		in.readTypedList(mCriteria, Criteria.CREATOR);
		mMedia = new ArrayList<>();
		in.readList(mMedia, App.getApplication().getClassLoader());
		mPlaces = new ArrayList<>();
		in.readList(mPlaces, App.getApplication().getClassLoader());
		mFolders = new ArrayList<>();
		in.readTypedList(mFolders, Folder.CREATOR);
		mLastReviews = new ArrayList<>();
		in.readTypedList(mLastReviews, Review.CREATOR);
		mHasFolderAccess = in.readByte() != 0;
		mMinimapUrl = in.readString();
		mTraceKey = in.readInt();
		// -1 means no trace; any other key is looked up again in TraceStore.
		mTrace = (mTraceKey == -1) ? null : TraceStore.instance().retrieveTrace(mTraceKey);
	}

	public static final Creator<TrailDetails> CREATOR = new Creator<TrailDetails>() {
		@Override
		public TrailDetails createFromParcel(Parcel in) {
			return new TrailDetails(in);
		}

		@Override
		public TrailDetails[] newArray(int size) {
			return new TrailDetails[size];
		}
	};
}
