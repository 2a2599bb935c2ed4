/*
 * Parcelable holder for a group of map components that share a shop URL and subscription state,
 * including expiry and auto-renewal. Setters fill it, MapLayer and MapType reference it through
 * setGroup, and it travels inside their parcels. buildStoreDialog opens the purchase screen for
 * the whole group.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.abo.ui.screens.dialogs.StoreDialogFragment;
import com.belveria.ui.screens.dialogs.BelveriaStoreDialogFragment;

import java.util.Date;

public class MapComponentGroup implements Parcelable {
    private String mGroupId;
    private String mName;
    private String mMobileShopUrl;
    private boolean mSubscribed;
    /**
     * Null means no expiration is known. In a parcel this is encoded as -1.
     */
    private Date mExpirationDate;
    private boolean mAutoRenew;

    public MapComponentGroup() {
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setMobileShopUrl(String mobileShopUrl) {
        mMobileShopUrl = mobileShopUrl;
    }

    public String getMobileShopUrl() {
        return mMobileShopUrl;
    }

    public void setSubscribed(boolean subscribed) {
        mSubscribed = subscribed;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    public void setExpirationDate(Date expirationDate) {
        mExpirationDate = expirationDate;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public void setAutoRenew(boolean autoRenew) {
        mAutoRenew = autoRenew;
    }

    public boolean isAutoRenew() {
        return mAutoRenew;
    }

    // Parcelable
    protected MapComponentGroup(Parcel in) {
        // The read order must mirror writeToParcel exactly: name, id, shop URL, subscribed byte,
        // expiration long, then auto-renew byte. Note that the name is read before the id here,
        // unlike the field declaration order.
        mName = in.readString();
        mGroupId = in.readString();
        mMobileShopUrl = in.readString();
        mSubscribed = in.readByte() != 0;
        // -1 is the sentinel for "no date", so a Date whose getTime() is exactly -1 also comes
        // back as null.
        long expiration = in.readLong();
        if(expiration != -1) {
            mExpirationDate = new Date(expiration);
        } else {
            mExpirationDate = null;
        }
        mAutoRenew = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mGroupId);
        dest.writeString(mMobileShopUrl);
        // Booleans travel as one byte, 1 or 0, and are read back as "not 0".
        dest.writeByte((byte) (mSubscribed ? 1 : 0));
        if(mExpirationDate != null) {
            dest.writeLong(mExpirationDate.getTime());
        } else {
            // Writes the same -1 sentinel that the Parcel constructor turns back into null.
            dest.writeLong(-1);
        }
        dest.writeByte((byte) (mAutoRenew ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MapComponentGroup> CREATOR = new Creator<MapComponentGroup>() {
        @Override
        public MapComponentGroup createFromParcel(Parcel in) {
            return new MapComponentGroup(in);
        }

        @Override
        public MapComponentGroup[] newArray(int size) {
            return new MapComponentGroup[size];
        }
    };

    /**
     * Passes mMobileShopUrl unchanged to the store dialog, with no debug or dev-mode substitution.
     */
    public StoreDialogFragment buildStoreDialog(int requestCode) {
        StoreDialogFragment dialog = BelveriaStoreDialogFragment.newInstanceWithUrl(requestCode, mMobileShopUrl);
        return dialog;
    }
}
