package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of all criteria kinds; the shared CREATOR rebuilds the right subclass from a leading type
 * code.
 */
public abstract class Criteria implements Parcelable {
    protected boolean mIsPublic = true;

    // A mettre à jour si nouveau type de critère
    public static final Parcelable.Creator<Criteria> CREATOR = new Parcelable.Creator<Criteria>() {
        @Override
        public Criteria createFromParcel(Parcel in) {
            // The first int is the subclass code written by writeToParcel below; a new criteria
            // kind needs its own case here.
            int subclassId = in.readInt();
            switch (subclassId) {
                case CriteriaBoolean.SUBCLASS_ID:
                    return new CriteriaBoolean(in);
                case CriteriaMultipleText.SUBCLASS_ID:
                    return new CriteriaMultipleText(in);
                case CriteriaNumeric.SUBCLASS_ID:
                    return new CriteriaNumeric(in);
                case CriteriaText.SUBCLASS_ID:
                    return new CriteriaText(in);
                case CriteriaTextImage.SUBCLASS_ID:
                    return new CriteriaTextImage(in);
                case CriteriaImage.SUBCLASS_ID:
                    return new CriteriaImage(in);
            }
            // An unknown code yields null and leaves the rest of that entry unread in the parcel.
            return null;
        }

        @Override
        public Criteria[] newArray(int size) {
            return new Criteria[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // getSubclassId returns each subclass's SUBCLASS_ID, so this writes the type tag that
        // CREATOR switches on. Subclasses must call this before writing their own fields.
        dest.writeInt(getSubclassId());
    }

    /** The subclass's SUBCLASS_ID, written as the leading type tag. */
    protected abstract int getSubclassId();

    /**
     * 0: the system reads this as content flags, and an odd value would claim a file descriptor
     * and get an intent holding the criterion refused.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    public abstract long getID();
    public abstract String getName();

    public boolean isPublic() {
        return mIsPublic;
    }

    public void setIsPublic(boolean mIsPublic) {
        this.mIsPublic = mIsPublic;
    }
}
