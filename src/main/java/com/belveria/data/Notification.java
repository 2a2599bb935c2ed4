/*
 * Holds one in-app notification's data and can turn it into an Android system notification. It
 * also writes itself to a Parcel and reads itself back. generateSystemNotification builds on the
 * Compat builder and uses only the title, content, resource icon, importance and fire date. The
 * Parcel constructor and writeToParcel must handle the fields in the same order.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.fenvelin.libs.app.App;

import java.util.Date;

public class Notification implements Parcelable {
    private String mID;
    private int mImportance;
    private String mIconUrl;
    private String mType;
    private String mCategory;
    private String mTitle;
    private String mContent;
    private int mResIcon;
    private Date mFireDate;
    /**
     * A new notification starts unread. The Parcel constructor overwrites this with the stored
     * flag.
     */
    private boolean mUnread = true;
    private String mAppUri;

    public Notification() {
    }

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        this.mID = id;
    }

    public void setImportance(int importance) {
        this.mImportance = importance;
    }

    public int getImportance() {
        return mImportance;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public String getContent() {
        return mContent;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getType() {
        return mType;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setResIcon(int resIcon) {
        this.mResIcon = resIcon;
    }

    public int getmResIcon() {
        return mResIcon;
    }

    public void setFireDate(Date fireDate) {
        this.mFireDate = fireDate;
    }

    public Date getFireDate() {
        return mFireDate;
    }

    public void markRead() {
        mUnread = false;
    }

    public void markUnread() {
        mUnread = true;
    }

    public boolean isUnread() {
        return mUnread;
    }

    public void setAppUri(String appUri) {
        this.mAppUri = appUri;
    }

    public String getAppUri() {
        return mAppUri;
    }

    /**
     * mImportance is clamped to the Compat priority range, so 5 becomes PRIORITY_MAX (2) and -7
     * becomes PRIORITY_MIN (-2). mFireDate must be set, because its getTime() supplies the
     * notification's timestamp. The ID, icon URL, type, category, app URI and unread flag are not
     * passed to the system notification.
     */
    public android.app.Notification generateSystemNotification() {
        // Clamp the importance into the system priority range
        int sysImportance = StrictMath.max(NotificationCompat.PRIORITY_MIN, StrictMath.min(NotificationCompat.PRIORITY_MAX, mImportance));

        // The builder takes the application object from App as its Context, so it can be called
        // without an Activity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getApplication())
                .setSmallIcon(mResIcon)
                .setContentTitle(mTitle)
                .setContentText(mContent)
                .setPriority(sysImportance)
                .setWhen(mFireDate.getTime());

        return builder.build();
    }


    /**
     * Fields are read in exactly the order writeToParcel writes them, so a change to either side
     * must be mirrored in the other. mFireDate always comes back as a non-null Date.
     */
    protected Notification(Parcel in) {
        mID = in.readString();
        mImportance = in.readInt();
        mIconUrl = in.readString();

        mType = in.readString();
        mCategory = in.readString();

        mTitle = in.readString();
        mContent = in.readString();
        mResIcon = in.readInt();
        mFireDate = new Date(in.readLong());

        // The unread flag travels as one byte, and any nonzero value reads as true.
        mUnread = in.readByte() != 0;

        mAppUri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeInt(mImportance);
        dest.writeString(mIconUrl);
        dest.writeString(mType);
        dest.writeString(mCategory);
        dest.writeString(mTitle);
        dest.writeString(mContent);
        dest.writeInt(mResIcon);
        // The fire date is stored as epoch milliseconds, so mFireDate must be non-null before the
        // object is parcelled.
        dest.writeLong(mFireDate.getTime());
        dest.writeByte((byte) (mUnread ? 1 : 0));
        dest.writeString(mAppUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild Notification instances and arrays from
     * a Parcel.
     */
    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
