/*
 * Mutable record for one downloadable map area: name, unique id, bounding box text, progress,
 * pending action, timestamp, and two JSON strings for request data and result. getDataMap and
 * getResultMap parse those strings on every call. If parsing throws, they log a warning and return
 * a new empty map instead.
 */
package com.belveria.data.entities;

import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.JsonUtils;

import java.util.HashMap;

public class MapIndex {
    private String mData;
    private String mBBOX;
    /**
     * Defaults to 0, which matches none of the PROGRESS_STATUS constants.
     */
    private int mProgress;
    private String mName;
    private String mUniqueID;
    private int mId;
    private String mResult;
    /**
     * Starts at ACTION_NONE until setAction is called.
     */
    private int mAction = 0;
    private long mLastModified;
    
    public static final int ACTION_NONE = 0;
    public static final int ACTION_DOWNLOAD = 1;
    public static final int ACTION_CLEAN = 2;
    public static final int ACTION_UPDATE = 3;
    public static final int ACTION_DELETE = 4;

    public static final int PROGRESS_STATUS_NONE = -3;
    public static final int PROGRESS_STATUS_WAITING = -1;
    public static final int PROGRESS_STATUS_ERROR = -2;
    public static final int PROGRESS_STATUS_COMPLETE = 101;
    
    public void setName(String p_name)
    {
        mName = p_name;
    }
    public String getName()
    {
        return mName;
    }
    public void setUniqueID(String p_uniqueID)
    {
        mUniqueID = p_uniqueID;
    }
    public String getUniqueID()
    {
        return mUniqueID;
    }
    public void setProgress(int p_progress)
    {
        mProgress = p_progress;
    }
    
    public int getProgress()
    {
        return mProgress;
    }
    public void setData(String p_data)
    {
        mData = p_data;
    }
    public String getData()
    {
        return mData;
    }
    /**
     * Each call parses mData afresh, so edits to the returned map are not written back to mData;
     * for example, {"zoom":12} gives a map with the single key zoom.
     */
    public HashMap<String, Object> getDataMap()
    {
        HashMap<String, Object> dataMap;
        try {
            dataMap = JsonUtils.getObjectMapper().readValue(mData, HashMap.class);
        } catch (Exception e) {
            GLog.w("AreaDownloadConverter", "Failed to convert JSON to hashmap", e);
            dataMap = new HashMap<String, Object>();
        }
        return dataMap;
    }
    
    public void setBBOX(String p_bbox)
    {
        mBBOX = p_bbox;
    }
    public String getBBOX()
    {
        return mBBOX;
    }

    public void setResult(String p_result)
    {
        mResult = p_result;
    }
    public String getResult()
    {
        return mResult;
    }
    /**
     * Same parsing and fallback as getDataMap, applied to mResult; the warning uses the same log
     * tag.
     */
    public HashMap<String, Object> getResultMap()
    {
        HashMap<String, Object> dataMap;
        try {
            dataMap = JsonUtils.getObjectMapper().readValue(mResult, HashMap.class);
        } catch (Exception e) {
            GLog.w("AreaDownloadConverter", "Failed to convert JSON to hashmap", e);
            dataMap = new HashMap<String, Object>();
        }
        return dataMap;
    }
    
    public void setAction(int p_action)
    {
        mAction = p_action;
    }
    public int getAction()
    {
        return mAction;
    }

    public void setLastModified(long p_lastModified)
    {
        mLastModified = p_lastModified;
    }
    public long getLastModified()
    {
        return mLastModified;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }
}
