/*
 * A folder of trails and places with an id, a name, a visibility status, an alias, a sync flag,
 * item counts and an owner. It can serve as a search result, a shareable object and a catalog
 * container, and it passes through Parcel. The alias separates fixed default folders from
 * user-made ones. setName always resets the alias to "", and isSharable refuses three of the fixed
 * aliases.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.CatalogObjectOwner;
import com.fenvelin.libs.data.SharableWithStatus;

/*
Certains dossiers "par défaut" ont un ALIAS fixe (favorites, offline, community_folder, public_favorites).
Les autres dossiers (custom par l'utilisateur) ont un ALIAS = "", défini lorsque le nom est choisi.
 */

public class Folder implements Parcelable, SearchResult, SharableWithStatus, CatalogObjectContainer {
    public static final String ALIAS_FAVORITES = "favorites";
    public static final String ALIAS_OFFLINE_AVAILABLE = "offline";
    public static final int OFFLINE_AVAILABLE = -1;
    public static final String ALIAS_PUBLIC_FAVORITES = "public_favorites";


    private long mID;
    private String mName;
    private String mStatus;
    private String mAlias;
	private boolean mSynced;
    private int mTrailCount;
    private int mPlaceCount;

    private CatalogObjectOwner mOwner;


    public Folder() {
    }


    @Override
    public long getID() {
        return mID;
    }

    public void setID(long id) {
        mID = id;
    }

    @Override
    public String getType() {
        return "Folder";
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        // Resetting the alias turns any renamed folder into a custom one. To keep a fixed alias,
        // call setAlias after setName.
        mName = name;
        setAlias("");
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    /**
     * Returns true for a null alias, for the empty custom alias and for "public_favorites". It
     * returns false only for "favorites", "community_folder" and "offline".
     */
    public boolean isSharable() {
        // Alias vide
        if (getAlias() == null) return true;
        if (getAlias().equals(ALIAS_FAVORITES)) return false;
        if (getAlias().equals("community_folder")) return false;
        if (getAlias().equals(ALIAS_OFFLINE_AVAILABLE)) return false;
        // Personnalisé
        return true;
    }

    public boolean isSynced() {
        return mSynced;
    }

    public void setSynced(boolean synced) {
        this.mSynced = synced;
    }

    public void setTrailCount(int trailCount) {
        this.mTrailCount = trailCount;
    }

    public int getTrailCount() {
        return mTrailCount;
    }

    public void setPlaceCount(int placeCount) {
        this.mPlaceCount = placeCount;
    }

    public int getPlaceCount() {
        return mPlaceCount;
    }

    public void setOwner(CatalogObjectOwner owner) {
        mOwner = owner;
    }

    public CatalogObjectOwner getOwner() {
        return mOwner;
    }

    /**
     * Visibility is stored in mStatus, the field that is parcelled as the status string.
     */
    public String getVisibility() {
        return mStatus;
    }

    public void setVisibility(String visibility) {
        mStatus = visibility;
    }



    /***********************************************************
     ******************     AUTO-PARCELABLE     ******************
     ***********************************************************/

    protected Folder(Parcel in) {
        mID = in.readLong();
        mName = in.readString();
        mStatus = in.readString();
        mAlias = in.readString();
        // The sync flag travels as a byte, 1 or 0, and any nonzero byte reads back as true.
        mSynced = (in.readByte() != 0);
        mTrailCount = in.readInt();
        mPlaceCount = in.readInt();

        // The owner is rebuilt with the application's class loader, so its concrete class must be
        // loadable there. A null owner written by writeParcelable comes back as null.
        mOwner = in.readParcelable(App.getApplication().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mID);
        dest.writeString(mName);
        dest.writeString(mStatus);
        dest.writeString(mAlias);
        dest.writeByte((byte) (mSynced ? 1 : 0));
        dest.writeInt(mTrailCount);
        dest.writeInt(mPlaceCount);

        dest.writeParcelable(mOwner, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };

    @Override
    public String getShareID() {
        // The share id is the numeric id as text, so id 42 gives "42".
        return ""+getID();
    }
}
