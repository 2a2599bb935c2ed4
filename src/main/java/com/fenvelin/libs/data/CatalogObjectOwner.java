/*
 * A parcelable, browsable owner of catalogue objects, with an ID, a display name and an icon URL.
 */
package com.fenvelin.libs.data;

import android.os.Parcelable;

public interface CatalogObjectOwner extends Parcelable, Browsable {
    long getID();
    String getName();
    String getIconUrl();
}
