/*
 * Measures free space in megabytes on the current storage path through StatFs. It keeps a static
 * cached value that repeated callers can reuse. Any successful measurement, even of a path other
 * than the current one, replaces the cached value and resets the request counter.
 */
package com.fenvelin.libs.storage;

import android.os.StatFs;

public class GLVStorageManager {
	
	public static final int MAX_REQUESTS_BEFORE_DISK_CHECK = 20;

	public static final int MINAVAILABLESIZE_FOR_LAUNCH = 5;

	public static final int MINAVAILABLESIZE_FOR_DOWNLOAD = 10;
	
	private static double lastavailabledisksize = -1;
	
	/**
	 * we will check the available disk space every MAX_REQUESTS_BEFORE_DISK_CHECK requests. otherwise we just return the
	 * last known available disk size
	 **/
	private static int nrequests = 0;

	public static double getFreeStorageSpace(boolean cached) {
		if(cached){
			nrequests++;
			// The disk is measured again when nothing has been measured yet, or on the 21st cached
			// call after the last measurement.
			if(lastavailabledisksize==-1 || (nrequests > MAX_REQUESTS_BEFORE_DISK_CHECK)){
				getFreeStorageSpace();
			}
			return lastavailabledisksize;
		} else {
			return getFreeStorageSpace();
		}
	}

	public static double getFreeStorageSpace() {
		return getFreeStorageSpace(GLVStorageOptions.getCurrentStoragePath());
	}
	
	public static double getFreeStorageSpace(String storage) {
		try {
			StatFs fs = new StatFs(storage);
			// Block size and block count are cast to long before multiplying so large volumes
			// cannot overflow int. For example, 4096-byte blocks × 256 available blocks is
			// 1,048,576 bytes, which gives 1.0 MB.
			double avail = (1.d * ((long) fs.getBlockSize() * (long) fs.getAvailableBlocks())) / (1024 * 1024);
			
			lastavailabledisksize = avail;
			nrequests = 0;
			
			return avail;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the result is 0 and the cache is left as it was.
			return 0;
		}
	}
	
	public static boolean isFreeSpaceFor(int nrOfMBs){
		try {
			StatFs fs = new StatFs(GLVStorageOptions.getCurrentStoragePath());
			double avail = (1.d * ((long) fs.getBlockSize() * (long) fs.getAvailableBlocks())) / (1024 * 1024);
			if(avail > nrOfMBs) return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
