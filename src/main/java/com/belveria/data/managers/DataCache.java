/*
 * Stores a Bundle on disk in a file named by the SHA-1 of a caller's key, along with a timestamp.
 * It returns the Bundle only if the entry is at most five minutes old. toCache writes the Bundle
 * and then the time into a Parcel, and fromCache reads them back in the same order, deleting
 * entries that have expired. After each write, if the directory holds more than ten files, the
 * file with the oldest modification time is deleted.
 */
package com.belveria.data.managers;

import android.os.Bundle;
import android.os.Parcel;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DataCache implements Serializable {
	/**
	 * 1000 ms × 60 × 5 = 300000 ms, which is five minutes.
	 */
	private static final long MILIS_UNTIL_INVALID=1000*60*5l;
	/**
	 * Checked after each write; at most one file is deleted per write.
	 */
	private static final int MAX_COUNT_CACHE_FILES=10;

	/**
	 * Set the first time toCache runs. While it is null, isValid returns false.
	 */
	private Date mDate;
	private Bundle mBundle;
	
	public DataCache(Bundle bundle){
		this.setBundle(bundle);
	}
	
	public DataCache() {
		this.mBundle = new Bundle();
	}

	public Bundle getBundle() {
		return mBundle;
	}

	public void setBundle(Bundle mBundle) {
		this.mBundle = mBundle;
	}
	
	public Date getDate() {
		return mDate;
	}


	/**
	 * Returns null when the file is missing, when any exception occurs, or when the entry has
	 * expired.
	 */
	public static DataCache fromCache(String key){
		try {
			String hashedKey=CryptoUtils.SHA1(key);
			
			String fileName=GLVStorageOptions.getCurrentCachePath()+File.separator+"datacache"+File.separator+hashedKey;
			try(FileInputStream fis=new FileInputStream(fileName);){
				int size=fis.available();
				byte[] data=new byte[size];
				fis.read(data);
				
				DataCache dc=new DataCache();
				Parcel p=Parcel.obtain();
				p.unmarshall(data, 0, size);
				p.setDataPosition(0);
				// The application class loader lets the Bundle unmarshal the app's own Parcelable
				// types.
				dc.mBundle=p.readBundle(App.getApplication().getClassLoader());
				// The timestamp follows the Bundle, matching the write order in toCache.
				dc.mDate=new Date(p.readLong());
				
				if(dc.isValid()){
					return dc;
				} else {
					// clearCache hashes the key itself
					clearCache(key);
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void toCache(String key){
		try {
			// An existing date is kept, so re-caching an entry that was loaded does not reset its
			// age.
			if(this.mDate==null){
				this.mDate=new Date();
			}
			
			key=CryptoUtils.SHA1(key);
			
			String baseCachePath=GLVStorageOptions.getCurrentCachePath();
			// With no cache path, the write is silently skipped.
			if(baseCachePath==null) return;
			File dirCache=new File(baseCachePath+File.separator+"datacache");
			if(!dirCache.exists()) dirCache.mkdirs();
			
			String fileName=baseCachePath+File.separator+"datacache"+File.separator+key;
			try(FileOutputStream fos=new FileOutputStream(fileName);){
				Parcel p=Parcel.obtain();
				p.writeBundle(this.mBundle);
				p.writeLong(this.mDate.getTime());
				fos.write(p.marshall());
				fos.flush();
			}
			
			manageCache();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void clearCache(String key){
		key=CryptoUtils.SHA1(key);
		
		String baseCachePath=GLVStorageOptions.getCurrentCachePath();
		if(baseCachePath==null) return;
		
		String fileName=baseCachePath+File.separator+"datacache"+File.separator+key;
		File f=new File(fileName);
		// The delete result is ignored, so clearing a key that was never cached is harmless.
		f.delete();
	}
	
	public boolean isValid(){
		if(this.mDate==null) return false;
		
		Date now=new Date();
		long deltaMillis=now.getTime()-this.mDate.getTime();
		// A negative delta, meaning a timestamp in the future, is invalid. An entry saved 4
		// minutes ago is valid; one saved 6 minutes ago is not.
		if(deltaMillis<=MILIS_UNTIL_INVALID && deltaMillis>=0) return true;
		return false;
	}
	
	
	private static void manageCache(){
		String cachePath=GLVStorageOptions.getCurrentCachePath()+File.separator+"datacache";
		File f=new File(cachePath);
		File[] cacheFiles=f.listFiles();
		if(cacheFiles.length>MAX_COUNT_CACHE_FILES){
			reorganizeCache(cacheFiles);
		}
	}
	
	/**
	 * supprime le fichier le plus ancien du dossier cache.
	 */
	public static void reorganizeCache(){
		String cachePath=GLVStorageOptions.getCurrentCachePath()+File.separator+"datacache";
		File f=new File(cachePath);
		File[] cacheFiles=f.listFiles();
		reorganizeCache(cacheFiles);
	}
	
	/**
	 * Sorts the files by lastModified in ascending order, so index 0 is the oldest. Arrays.asList
	 * wraps the array, which lets the sort work in place.
	 */
	private static void reorganizeCache(File[] cacheFiles){
		List<File> lCacheFiles=Arrays.asList(cacheFiles);
		Collections.sort(lCacheFiles, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				long delta=lhs.lastModified()-rhs.lastModified();
				if(delta>0) return 1;
				else if(delta<0) return -1;
				else return 0;
			}
		});
		lCacheFiles.get(0).delete();//on supprime le plus ancien.
	}
	
}
