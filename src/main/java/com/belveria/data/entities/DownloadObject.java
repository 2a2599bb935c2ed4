/*
 * Describes one downloadable item by URL, optional true URL, size and status; areReady checks a
 * whole batch against STATUS_READY.
 */
package com.belveria.data.entities;

import java.util.Iterator;
import java.util.List;

public class DownloadObject {
    private String mUrl;
    private String mTrueUrl;
    private long mSize;
    /**
     * Defaults to 0, which equals STATUS_NONE, until setStatus is called.
     */
    private int mStatus;

    public static final int STATUS_NONE = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_CLEANUP = 2;
    public static final int STATUS_ERROR = -1;

    public DownloadObject() {
    }

    public DownloadObject(String url, long size) {
        this.mUrl = url;
        this.mSize = size;
    }

    public DownloadObject(String url, String trueUrl, long size) {
        this.mUrl = url;
        this.mTrueUrl = trueUrl;
        this.mSize = size;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setSize(long p_size) {
        mSize = p_size;
    }

    public long getSize() {
        return mSize;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setTrueUrl(String url) {
        this.mTrueUrl = url;
    }

    /**
     * Falls back to the plain URL while no true URL is set, for example after the two-argument
     * constructor; it returns null only when both are null.
     */
    public String getTrueUrl() {
        if (mTrueUrl == null) {
            return getUrl();
        }
        return mTrueUrl;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Returns true for an empty list and false at the first status other than STATUS_READY; for
     * example READY then ERROR gives false at the second item. A null list or a null element
     * throws.
     */
    public static boolean areReady(List<DownloadObject> list) {
        for (DownloadObject value : list) {
            if (value.getStatus() != STATUS_READY) {
                return false;
            }
        }
        return true;
    }


}
