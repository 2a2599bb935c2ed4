/*
 * Pairs an action label with a target Uri and carries both through Android Parcels. The name is
 * written first and the Uri second, and the Parcel constructor reads them back in that order.
 */
package com.belveria.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class NewsfeedAction implements Parcelable{
    private String mName;
    private Uri mUri;

    public NewsfeedAction(String name, Uri uri) {
        mName = name;
        mUri = uri;
    }

    protected NewsfeedAction(Parcel in) {
        mName = in.readString();
        // Uri's own class loader resolves the concrete Uri subclass that writeParcelable recorded;
        // a null Uri round-trips as null.
        mUri = (Uri) in.readParcelable(Uri.class.getClassLoader());
    }

    public String getName() {
        return mName;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeParcelable(mUri, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NewsfeedAction> CREATOR = new Creator<NewsfeedAction>() {
        @Override
        public NewsfeedAction createFromParcel(Parcel in) {
            return new NewsfeedAction(in);
        }

        @Override
        public NewsfeedAction[] newArray(int size) {
            return new NewsfeedAction[size];
        }
    };
}
