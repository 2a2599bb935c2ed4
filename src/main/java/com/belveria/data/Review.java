/*
 * Holds one review of an item: its author, an optional numeric note and progress, a comment and
 * the last edit time. It is passed between Android components as a Parcelable.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Review implements Parcelable {
    private int mID;
    private User mAuthor;
    private Integer mNote;
    private String mComment;
    /**
     * Epoch milliseconds, with -1 meaning no date; a new Review starts at 0, so getEditionDate
     * returns a time-zero Date rather than null until setEditionDate is called.
     */
    private long mEditionDate;
    private Integer mProgress;

    public Review() {

    }

    public void setID(int id) {
        mID = id;
    }

    public int getID() {
        return mID;
    }

    public void setAuthor(User author) {
        mAuthor = author;
    }

    public User getAuthor() {
        return mAuthor;
    }

    public void setNote(Integer note) {
        mNote = note;
    }

    public Integer getNote() {
        return mNote;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public String getComment() {
        return mComment;
    }

    public void setProgress(Integer progress) {
        mProgress = progress;
    }

    public Integer getProgress() {
        return mProgress;
    }

    public Date getEditionDate() {
        if (mEditionDate == -1) return null;
        return new Date(mEditionDate);
    }

    public void setEditionDate(Date date) {
        if (date == null) {
            mEditionDate = -1l;
            return;
        }
        mEditionDate = date.getTime();
    }

    // Parcelable

    protected Review(Parcel in) {
        mID = in.readInt();
        // Uses this class's loader to resolve the author's Parcelable class.
        mAuthor = in.readParcelable(getClass().getClassLoader());
        // Reads mirror writeToParcel field by field; the nullable Integers travel as -1 when
        // absent, so a real note or progress of -1 comes back as null.
        mNote = in.readInt();
        if (mNote == -1) mNote = null;
        mComment = in.readString();
        mEditionDate = in.readLong();
        mProgress = in.readInt();
        if (mProgress == -1) mProgress = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mID);
        dest.writeParcelable(mAuthor, flags);
        if (mNote == null) {
            dest.writeInt(-1);
        } else dest.writeInt(mNote);
        dest.writeString(mComment);
        // Written raw, so the -1 no-date marker survives the round trip.
        dest.writeLong(mEditionDate);
        if (mProgress == null) {
            dest.writeInt(-1);
        } else dest.writeInt(mProgress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };
}
