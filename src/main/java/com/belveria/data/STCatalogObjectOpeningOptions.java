/*
 * Bundles what is needed to open a catalog object: the object itself, whether to start it at once,
 * and how its map and trail should be downloaded. mustRedownload compares the trail behavior with
 * the one stored in the data database's index. The whole bundle is Parcelable so it can cross
 * Android component boundaries.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.MapDownloadBehavior;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.data.entities.TrailDownloadBehavior;

public class STCatalogObjectOpeningOptions implements Parcelable {

    private STCatalogObject mData;
    private boolean mRun;
    private MapDownloadBehavior mapDownloadBehavior;
    private TrailDownloadBehavior trailDownloadBehavior;

    public STCatalogObjectOpeningOptions(STCatalogObject data, boolean run, MapDownloadBehavior mapDownloadBehavior, TrailDownloadBehavior trailDownloadBehavior) {
        mData = data;
        mRun = run;
        this.mapDownloadBehavior = mapDownloadBehavior;
        this.trailDownloadBehavior = trailDownloadBehavior;
    }

    public void setMapDownloadBehavior(MapDownloadBehavior mapDownloadBehavior) {
        this.mapDownloadBehavior = mapDownloadBehavior;
    }

    public void setTrailDownloadBehavior(TrailDownloadBehavior trailDownloadBehavior) {
        this.trailDownloadBehavior = trailDownloadBehavior;
    }

    public MapDownloadBehavior getMapDownloadBehavior() {
        return mapDownloadBehavior;
    }

    public TrailDownloadBehavior getTrailDownloadBehavior() {
        return trailDownloadBehavior;
    }

    public boolean mustAskForMapDownload() {
        // Only MAP_DOWNLOAD_BEHAVIOR_DEFAULT yields true; a null behavior yields false.
        return mapDownloadBehavior == MapDownloadBehavior.MAP_DOWNLOAD_BEHAVIOR_DEFAULT;
    }

    public STCatalogObject getData() {
        return mData;
    }

    public boolean mustRunImmediatly() {
        return mRun;
    }

    public boolean mustRedownload() {
        // Looks up the stored "trail" index row for this object's ID and returns false when there
        // is none. Otherwise it returns true whenever the stored behavior text parses to something
        // different from the current behavior, including when the current one is null.
        ObjectIndex index = DatabaseHelper.getDataDatabase().getIndexForObject(mData.getID(), "trail");
        if (index == null) return false; // Nothing provoking a download now
        TrailDownloadBehavior previous = TrailDownloadBehavior.fromText(index.getObjectBehavior());
        if (previous.equals(getTrailDownloadBehavior())) return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mData, flags);
        dest.writeByte((byte) (mRun ? 1 : 0));
        // Behaviors travel as strings, with null kept as null; the map behavior is read back by
        // valueOf and the trail behavior by fromText, so each toString must produce text its
        // reader accepts.
        dest.writeString(mapDownloadBehavior == null ? null: mapDownloadBehavior.toString());
        dest.writeString(trailDownloadBehavior == null ? null : trailDownloadBehavior.toString());
    }

    protected STCatalogObjectOpeningOptions(Parcel in) {
        // The nested object was written first and is loaded with the App class loader.
        mData = in.readParcelable(App.class.getClassLoader());
        mRun = in.readByte() != 0;
        String mapBehavior = in.readString();
        mapDownloadBehavior = mapBehavior == null ? null : MapDownloadBehavior.valueOf(mapBehavior);
        String trailBehavior = in.readString();
        trailDownloadBehavior = trailBehavior == null ? null : TrailDownloadBehavior.fromText(trailBehavior);
    }

    public static final Creator<STCatalogObjectOpeningOptions> CREATOR = new Creator<STCatalogObjectOpeningOptions>() {
        @Override
        public STCatalogObjectOpeningOptions createFromParcel(Parcel in) {
            return new STCatalogObjectOpeningOptions(in);
        }

        @Override
        public STCatalogObjectOpeningOptions[] newArray(int size) {
            return new STCatalogObjectOpeningOptions[size];
        }
    };
}
