package com.belveria.data;

import android.os.Parcelable;

import com.fenvelin.libs.maps.libs.MapIdentifiableOfPersistentProvider;

public abstract class MapComponent implements Parcelable, MapIdentifiableOfPersistentProvider {
    public abstract String getStatus() ;

    public abstract void setStatus(String status) ;

    public abstract String getName();

    public abstract String getBuyUrl();

    public abstract boolean isSubscribed();

    public abstract boolean isDownloadable() ;

    public abstract String getCopyright() ;

    public abstract String getCopyrightUrl() ;

    public abstract String getThumbnailUrl() ;

    /**
     * MapLayer answers this with its layerId, so either subclass can be keyed by the same id.
     */
    public abstract String getMaptypeId();

    public abstract void setGroup(MapComponentGroup group) ;

    public abstract MapComponentGroup getGroup() ;
}
