/*
 * Mutable index entry for one stored place, trail or media item. It holds an id, four data
 * strings, a progress code, a retry count and two behavior strings. The progress field packs
 * download, upload and media upload states into one int, and the static helpers classify those
 * codes by range. canBypassSufficientConnection combines the progress code with the object
 * behavior as read by TrailDownloadBehavior.
 */
package com.belveria.data.entities;

public class ObjectIndex {
    public static final String TYPE_PLACE = "place";
    public static final String TYPE_TRAIL = "trail";
    public static final String TYPE_MEDIA = "media";

    private long mID;
    private String mType;
    private String mData;
    private String mData2;
    private String mData3;
    private String mData4;
    /**
     * Defaults to 0, which equals PROGRESS_STATUS_PREDOWNLOADED.
     */
    private int mProgress;
    /**
     * Boxed Integer, so it stays null until it is set.
     */
    private Integer mRetriesCount;
    private String objectBehavior;
    private String mapBehavior;

    // Progress status codes of download, upload or other operations on an object
    public static final int PROGRESS_STATUS_NONE = -3;
    public static final int PROGRESS_STATUS_WAITING_FOR_DOWNLOAD = -1;
    public static final int PROGRESS_STATUS_DOWNLOAD_ERROR = -2;
    public static final int PROGRESS_STATUS_WAITING_FOR_UPLOAD = -4;
    public static final int PROGRESS_STATUS_UPLOAD_ERROR = -5;
    public static final int PROGRESS_STATUS_UPLOAD_ERROR_MAX = -8;
    public static final int PROGRESS_STATUS_COMPLETE = 101;
    public static final int PROGRESS_STATUS_PREDOWNLOADED = 0;
    public static final int PROGRESS_STATUS_MEDIA_UPLOAD_FAILED = -12;
    public static final int PROGRESS_STATUS_NO_UPLOAD = -13;
    public static final int PROGRESS_STATUS_UPLOAD_FORBIDDEN = -14;
    public static final int PROGRESS_STATUS_WAITING_FOR_REPLACE = -15;
    public static final int PROGRESS_STATUS_WAITING_FOR_MEDIA_UPLOAD = 200;
    public static final int PROGRESS_STATUS_MEDIA_UPLOAD_COMPLETE = 301;
    public static final int REDIRECTS_TO = -10;

    /**
     * True for complete items, for anything waiting on upload or media upload, and for the
     * no-upload and forbidden codes. For example, -6 and 250 count as stored, while -2 (download
     * error) and 0 (predownloaded) do not.
     */
    static public boolean isStoredOnDevice(int status) {
        return (status == PROGRESS_STATUS_COMPLETE || ObjectIndex.isWaitingForUploadOrMediaUpload(status)
                || ObjectIndex.PROGRESS_STATUS_NO_UPLOAD == status
                || ObjectIndex.PROGRESS_STATUS_UPLOAD_FORBIDDEN == status
        );
    }

    /**
     * Covers the whole range 200 to 301, so the media-upload-complete code 301 also counts, as
     * does -12 for a failed media upload.
     */
    static public boolean isWaitingForMediaUpload(int status) {
        return (status >= PROGRESS_STATUS_WAITING_FOR_MEDIA_UPLOAD && status <= PROGRESS_STATUS_MEDIA_UPLOAD_COMPLETE) || status == PROGRESS_STATUS_MEDIA_UPLOAD_FAILED;
    }

    public static boolean isWaitingForUpload(int status) {
        // Range -8 to -4 inclusive: -4 is waiting, -5 is upload error and -8 is the upper error
        // limit, so -6 and -7, which have no named constant here, also fall inside.
        return (status <= PROGRESS_STATUS_WAITING_FOR_UPLOAD && status >= PROGRESS_STATUS_UPLOAD_ERROR_MAX);
    }

    public static boolean isWaitingForUploadOrMediaUpload(int status) {
        return ( isWaitingForUpload(status) || isWaitingForMediaUpload(status) );
    }

    /**
     * Defines if the trail can bypass the default sufficient conditions required for proper download
     *
     * @return true for a trail waiting for replace whose download behavior has no accuracy
     */
    public boolean canBypassSufficientConnection() {
        // The type must not be null here, or equals throws; only trails can qualify.
        if (getType().equals(TYPE_TRAIL)) {
            // A null behavior string becomes the disabled behavior, whose accuracy is -1. So a
            // trail waiting for replace with no behavior set can bypass, while one set to
            // "30m|..." cannot.
            TrailDownloadBehavior downloadBehavior =  TrailDownloadBehavior.fromText(getObjectBehavior());
            if (getProgress() == ObjectIndex.PROGRESS_STATUS_WAITING_FOR_REPLACE && TrailDownloadBehavior.accuracyOf(downloadBehavior) == -1) {
                return true;
            }
        }
        return false;
    }

    public ObjectIndex() {
    }

    public void setType(String p_type) {
        mType = p_type;
    }

    public String getType() {
        return mType;
    }

    public void setId(long p_id) {
        mID = p_id;
    }

    public long getId() {
        return mID;
    }

    public void setData(String p_data) {
        mData = p_data;
    }

    public String getData() {
        return mData;
    }

    public void setData2(String p_data) {
        this.mData2 = p_data;
    }

    public String getData2() {
        return mData2;
    }

    public void setData3(String p_data) {
        this.mData3 = p_data;
    }

    public String getData3() {
        return mData3;
    }

    public void setData4(String p_data) {
        this.mData4 = p_data;
    }

    public String getData4() {
        return mData4;
    }

    public void setProgress(int p_progress) {
        mProgress = p_progress;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setRetriesCount(Integer mRetriesCount) {
        this.mRetriesCount = mRetriesCount;
    }

    public Integer getRetriesCount() {
        return mRetriesCount;
    }

    public String getObjectBehavior() {
        return objectBehavior;
    }

    public void setObjectBehavior(String objectBehavior) {
        this.objectBehavior = objectBehavior;
    }

    public String getMapBehavior() {
        return mapBehavior;
    }

    public void setMapBehavior(String mapBehavior) {
        this.mapBehavior = mapBehavior;
    }
}
