/*
 * Holds one text value for each of six language codes and lets callers read or write them by key
 * through reflection. The key is passed through StringUtils.capitalize and prefixed with "m" to
 * name the field, so a key of "fr" reaches mFr. The six fields also round-trip through a Parcel,
 * and getLocaleCountSupported reports how many of them hold text.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.util.StringUtils;

public class LocalizedInfo implements Parcelable {

    public LocalizedInfo() {
    }

    /**
     * Any reflection failure, such as a key with no matching field, is printed and swallowed, so
     * the object is left unchanged.
     */
    public void set(String key, String value) {
        try {
            LocalizedInfo.class.getDeclaredField("m" + StringUtils.capitalize(key)).set(this, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both for a key that matches no field and for a language that was never set, so
     * callers cannot tell the two apart.
     */
    public String get(String key) {
        try {
            return (String) LocalizedInfo.class.getDeclaredField("m" + StringUtils.capitalize(key)).get(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String mFr;
    private String mEn;
    private String mNl;
    private String mDe;
    private String mEs;
    private String mIt;


    /**
     * Must read the six strings in the same order that writeToParcel writes them, or the values
     * land in the wrong languages.
     */
    protected LocalizedInfo(Parcel in) {
        mFr = in.readString();
        mEn = in.readString();
        mNl = in.readString();
        mDe = in.readString();
        mEs = in.readString();
        mIt = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFr);
        dest.writeString(mEn);
        dest.writeString(mNl);
        dest.writeString(mDe);
        dest.writeString(mEs);
        dest.writeString(mIt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LocalizedInfo> CREATOR = new Parcelable.Creator<LocalizedInfo>() {
        @Override
        public LocalizedInfo createFromParcel(Parcel in) {
            return new LocalizedInfo(in);
        }

        @Override
        public LocalizedInfo[] newArray(int size) {
            return new LocalizedInfo[size];
        }
    };

    /**
     * A language counts only when its value is non-null and not "". For example, mFr = "Carte",
     * mEn = "" and the rest null gives 1.
     */
    public int getLocaleCountSupported() {
        int count = 0;
        if(mFr != null && !mFr.equals("")) {
            count++;
        }
        if(mEn != null && !mEn.equals("")) {
            count++;
        }
        if(mNl != null && !mNl.equals("")) {
            count++;
        }
        if(mDe != null && !mDe.equals("")) {
            count++;
        }
        if(mEs != null && !mEs.equals("")) {
            count++;
        }
        if(mIt != null && !mIt.equals("")) {
            count++;
        }

        return count;
    }
}
