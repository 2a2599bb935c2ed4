/*
 * Mutable record for one SRTM elevation tile file: its name, date, precision, status and retry
 * count. Constant codes cover tile precision, pending action and progress status.
 */
package com.belveria.data.entities;

public class HgtFile {
    /**
     * Precision values are the arc-second resolutions of the SRTM tile sets they name, 1 or 3.
     */
    public static final int SRTM1 = 1;
    public static final int SRTM3 = 3;

    /**
     * Action codes use the same values, 0 to 4, as MapIndex.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_DOWNLOAD = 1;
    public static final int ACTION_CLEAN = 2;
    public static final int ACTION_UPDATE = 3;
    public static final int ACTION_DELETE = 4;

    public static final int PROGRESS_STATUS_NONE = -3;
    public static final int PROGRESS_STATUS_WAITING = -1;
    public static final int PROGRESS_STATUS_ERROR = -2;
    public static final int PROGRESS_STATUS_COMPLETE = 101;

    private String mFileName;
    private long mFileDate;
    /**
     * Status is a plain int that the setter does not check. The PROGRESS_STATUS constants below
     * give its negative special codes and 101 for complete.
     */
    private int mStatus;
    private int mPrecision;
    private int mRetriesCount;

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public long getFileDate() {
        return mFileDate;
    }

    public void setFileDate(long mFileDate) {
        this.mFileDate = mFileDate;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public int getPrecision() {
        return mPrecision;
    }

    public void setPrecision(int mPrecision) {
        this.mPrecision = mPrecision;
    }

    public int getRetriesCount() {
        return mRetriesCount;
    }

    public void setRetriesCount(int mRetriesCount) {
        this.mRetriesCount = mRetriesCount;
    }
}
