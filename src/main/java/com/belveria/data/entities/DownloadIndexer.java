/*
 * Deprecated mutable record that pairs a typed object id with a data string and an integer
 * progress value. The constants give the special progress codes: negative values for pending or
 * failed states, and 101 for completion.
 */
package com.belveria.data.entities;

@Deprecated
public class DownloadIndexer {
	private String mType;
	private long mID;
	private String mData;
	private int mProgress;
	
	public static final int PROGRESS_STATUS_NONE = -3;
	public static final int PROGRESS_STATUS_WAITING = -1;
	public static final int PROGRESS_STATUS_ERROR = -2;
	/**
	 * 101 lies outside 0 to 100, so it stays distinct from any value in that range.
	 */
	public static final int PROGRESS_STATUS_COMPLETE = 101;
	public static final int PROGRESS_STATUS_PREDOWNLOADED = 0;
	
	public void setType(String p_type)
	{
		mType = p_type;
	}
	public String getType()
	{
		return mType;
	}
	public void setId(long p_id)
	{
		mID = p_id;
	}
	
	public long getId()
	{
		return mID;
	}
	public void setData(String p_data)
	{
		mData = p_data;
	}
	public String getData()
	{
		return mData;
	}
	public void setProgress(int p_progress)
	{
		mProgress = p_progress;
	}
	
	public int getProgress()
	{
		return mProgress;
	}
}
