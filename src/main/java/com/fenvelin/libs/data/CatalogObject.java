/*
 * The contract for a catalogue entry that can be parcelled, shared, cloned and geolocated. It
 * exposes identity, author, icons, dates, an optional region restriction and a visibility string.
 */
package com.fenvelin.libs.data;

import android.location.Location;
import android.os.Parcelable;

import com.fenvelin.libs.util.Geolocalizable;

import java.util.Date;

public interface CatalogObject extends Parcelable, Browsable, Cloneable, Sharable, Geolocalizable {
    long getID();
    String getTitle();
    CatalogObjectOwner getAuthor();
    String getIconUrl();
    String getDefaultIconUrl();
    Location getLocation();
    Date getEditionDate();
    Date getCreationDate();
    String getRegion(); // null ou renseigné si l'objet ne peut être consulté que dans une région spécifique

    /**
     * The four visibility level strings, declared next to getVisibility.
     */
    static final String VISIBILITY_PRIVATE = "private";
    static final String VISIBILITY_COMMUNITY ="community";
    static final String VISIBILITY_PUBLIC ="public";
    static final String VISIBILITY_PAID_SUBSCRIPTION ="paid_subscription";
    String getVisibility();
}
