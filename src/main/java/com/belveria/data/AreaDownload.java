/*
 * Describes one map-area download as an Android Parcelable: a name, identifier, bounding box,
 * creation and modification dates, an action code, a progress value, and two string-keyed maps,
 * one for request data and one for results. Instances start empty and are filled through setters,
 * or are rebuilt by CREATOR from a Parcel. writeToParcel and the Parcel constructor must handle
 * fields in the same order, because Parcel values carry no names. That order is the strings, then
 * the ints, then both maps via Java serialization, then the box as text, then the two dates as
 * epoch milliseconds.
 */
package com.belveria.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.maps.BBOX;

import java.util.Date;
import java.util.HashMap;

public class AreaDownload implements Parcelable {
    public static final String DATA_FIELD_MAP = "map";
    public static final String DATA_FIELD_MAXZOOM = "maxzoom";
    public static final String DATA_FIELD_OVERWRITE = "overwrite";

    // Download result fields
    public static final String RESULT_FIELD_SUCCESS_TILES = "successTiles";
    public static final String RESULT_FIELD_FAILED_TILES = "failedTiles";
    public static final String RESULT_FIELD_ESTIMATED_SIZE = "estimatedSize";
    public static final String RESULT_FIELD_LAST_TILE = "lastTile";

    private String mName;
    private String mIdentifier;
    private BBOX mBBOX;
    private Date mCreationDate;
    private Date mLastModified;
    private int mAction;
    private int mProgress;
    /**
     * Both maps start empty, so a download built with the no-argument constructor can take put
     * calls without a null check. setResult and setData replace the map object itself.
     */
    private HashMap<String, Object> mResultDetails = new HashMap<>();
    private HashMap<String, Object> mDataDetails = new HashMap<>();
    public static final Creator<AreaDownload> CREATOR = new Creator<AreaDownload>() {
        @Override
        public AreaDownload createFromParcel(Parcel in) {
            return new AreaDownload(in);
        }

        @Override
        public AreaDownload[] newArray(int size) {
            return new AreaDownload[size];
        }
    };
    public static final float MINIMUM_FAILED_PERCENTAGE_WARNING = 0.02f;

    public AreaDownload() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reading one out of order shifts
     * every later value.
     */
    protected AreaDownload(Parcel in) {
        mName = in.readString();
        mIdentifier = in.readString();
        mAction = in.readInt();
        mProgress = in.readInt();
        // readSerializable returns Object, so this unchecked cast fails with ClassCastException if
        // the stored object is not a HashMap.
        mDataDetails = (HashMap<String, Object>)in.readSerializable();
        mResultDetails = (HashMap<String, Object>)in.readSerializable();
        mBBOX = BBOX.parseBBOX(in.readString());
        long ctimestamp = in.readLong();
        // -1 is the marker writeToParcel uses for an absent date, so it reads back as null.
        if (ctimestamp != -1){
            mCreationDate = new Date(ctimestamp);
        }
        long mtimestamp = in.readLong();
        if (mtimestamp != -1){
            mLastModified = new Date(mtimestamp);
        }
    }

    public String getName(){
        return mName;
    }
    public void setName(String name){
        mName = name;
    }
    public String getIdentifier(){
        return mIdentifier;
    }
    public void setIdentifier(String id){
        mIdentifier = id;
    }
    public BBOX getBBOX(){
        return mBBOX;
    }
    public void setBBOX(BBOX bBox){
        mBBOX = bBox;
    }
    public Date getCreationDate(){
        return mCreationDate;
    }
    public void setCreationDate(Date date){
        mCreationDate = date;
    }
    /**
     * Returns the live map, so entries put into it change this download directly.
     */
    public HashMap<String, Object> getResult(){
        return mResultDetails;
    }
    public void setResult(HashMap<String,Object> details){
        mResultDetails = details;
    }
    public HashMap<String, Object> getData(){
        return mDataDetails;
    }
    public void setData(HashMap<String,Object> details){
        mDataDetails = details;
    }

    /**
     * Alias of getResult: reads and writes the same result map.
     */
    @Deprecated
    public HashMap<String, Object> getDetails(){
        return mResultDetails;
    }

    @Deprecated
    public void setDetails(HashMap<String,Object> details){
        mResultDetails = details;
    }

    public void setAction(int action){
        mAction = action;
    }
    public int getAction(){
        return mAction;
    }
    public void setProgress(int progress){
        mProgress = progress;
    }
    public int getProgress(){
        return mProgress;
    }
    public void setLastModified(Date date){
        mLastModified = date;
    }
    public Date getLastModified(){
        return mLastModified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mIdentifier);
        dest.writeInt(mAction);
        dest.writeInt(mProgress);
        dest.writeSerializable(mDataDetails);
        dest.writeSerializable(mResultDetails);
        // The box travels as its text form and is rebuilt with BBOX.parseBBOX on the reading side.
        dest.writeString(mBBOX.toString());
        // A null date is written as -1, so a Date whose time is exactly -1 ms would read back as
        // null.
        dest.writeLong(mCreationDate != null ? mCreationDate.getTime() : -1);
        dest.writeLong(mLastModified != null ? mLastModified.getTime() : -1);
    }




}
