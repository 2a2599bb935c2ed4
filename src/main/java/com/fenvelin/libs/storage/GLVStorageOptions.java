/*
 * Finds the app-specific storage directories and builds parallel label and path arrays for a
 * storage picker. It tracks the chosen storage path in a static field backed by the
 * SharedPreferences key "storagepath". When no path is chosen, it falls back to the primary
 * external files directory. A replaceable listener is notified before each path change. The picker
 * helpers that read paths expect determineStorageOptions to have filled it first. Recommendation
 * and reset logic use GLVStorageManager free-space readings.
 */
package com.fenvelin.libs.storage;

import android.content.SharedPreferences;
import android.os.Environment;

import com.fenvelin.libs.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class GLVStorageOptions {
	/**
	 * Parallel arrays: labels[i] names paths[i]. Both stay null until determineStorageOptions or
	 * setProperties fills them.
	 */
	public static String[] labels;
	public static String[] paths;

	/**
	 * Scratch lists for the mount-table helpers. compareMountsWithVold empties mVold, and
	 * setProperties empties mMounts.
	 */
	private static ArrayList<String> mMounts = new ArrayList<String>();
	private static ArrayList<String> mVold = new ArrayList<String>();

	public static int count=0;
	
	public interface OnStorageLocationChangeListener{
		public void onStorageLocationChange(String oldPath, String newPath);
	}

	/**
	 * A null value means the path has not yet been loaded from preferences.
	 */
	private static String currentstoragepath = null;

	/**
	 * The default listener does nothing, so setCurrentStoragePath can call it without a check. A
	 * replacement listener must also be non-null.
	 */
	private static OnStorageLocationChangeListener onStorageLocationChangeListener = new OnStorageLocationChangeListener() {
		
		@Override
		public void onStorageLocationChange(String oldPath, String newPath) {
		}
	};

	/**
	 * Fills both labels and paths attributes
	 */
	public static void determineStorageOptions() throws GLVStorageException{
		// The first directory is labelled internal and every later one external. For example, two
		// directories give [internal, external].
		File[] files = getAvailableStorages();
		if(files.length == 0){
			throw new GLVStorageException("Cannot get external files dirs");
		} 
		
		count = files.length;
		labels = new String[count];
		paths = new String[count];
		
		for(int i=0;i<count;i++){
			files[i].getAbsolutePath();
			paths[i] = files[i].getAbsolutePath();
			if(i > 0) labels[i] = App.getGlobalResources().getString(R.string.word_external_drive);
			else labels[i] = App.getGlobalResources().getString(R.string.word_internal_drive);
		}		
		
	}

	public static void setOnStorageLocationChangeListener(OnStorageLocationChangeListener listener){
		onStorageLocationChangeListener = listener;
	}

	public static OnStorageLocationChangeListener getOnStorageLocationChangeListener(){
		return onStorageLocationChangeListener;
	}

	private static void readMountsFile() {
		/*
		 * Scan the /proc/mounts file for lines starting with /dev/block/vold/ and add the mount point
		 * (second element of the line) to the list.
		 */
		mMounts.add("/mnt/sdcard");
		
		// If reading fails, the error is printed and the list keeps only the "/mnt/sdcard" entry
		// added first.
		try(Scanner scanner = new Scanner(new File("/proc/mounts"))){
			while(scanner.hasNext()){
				String line = scanner.nextLine();
				if(line.startsWith("/dev/block/vold/")){
					String[] lineElements = line.split(" ");
					String element = lineElements[1];
					// The default entry was added up front, so it is skipped here to avoid a
					// duplicate.
					if(element.equals("/mnt/sdcard")==false) mMounts.add(element);
				} 
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private static void readVoldFile() {
		/*
		 * Scan the /system/etc/vold.fstab file for lines starting with dev_mount and add the mount point
		 * (third element of the line, without any ":" suffix) to the list.
		 */
		mVold.add("/mnt/sdcard");
		try(Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"))){
			while(scanner.hasNext()){
				String line = scanner.nextLine();
				if(line.startsWith("dev_mount")){
					String[] lineElements = line.split(" ");
					String element = lineElements[2];
					// The mount point token is cut at its first colon, so a token like
					// "/mnt/ext:x" becomes "/mnt/ext".
					if(element.contains(":")) element = element.substring(0, element.indexOf(":"));
					if(element.equals("/mnt/sdcard") == false) mVold.add(element);
				} 
			}			
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Keeps only the mounts that vold also lists. After each removal i steps back, so the element
	 * that shifts into slot i is still checked.
	 */
	private static void compareMountsWithVold(){
		for(int i=0; i<mMounts.size(); i++){
			String mount = mMounts.get(i);
			if(mVold.contains(mount) == false){
				mMounts.remove(i);
				i--;
			}
		}
		mVold.clear();
	}
	
	/**
	 * Drops mounts that are missing, are not directories, or fail canWrite or the FileUtils
	 * real-write test. It uses the same index step-back after each removal.
	 */
	private static void testAndCleanMountsList(){
		for(int i=0; i<mMounts.size(); i++){
			String mount = mMounts.get(i);
			File root = new File(mount);
			if(root.exists()==false || root.isDirectory() == false || root.canWrite() == false || FileUtils.isPathReallyWritable(root) == false){
				mMounts.remove(i);
				i--;
			}
		}
	}

	/**
	 * Labels are numbered from the mount order. If external storage is removable and not emulated,
	 * the first mount becomes "external 1" and the offset shifts later numbers. Three mounts give
	 * external 1/2/3 in that case, and internal, external 1, external 2 otherwise. count takes the
	 * shorter of the two arrays.
	 */
	private static void setProperties(){
		ArrayList<String> Labels = new ArrayList<String>();
		String path = getCurrentStoragePath();
		if(mMounts.size()>0){
			int iteration=1;
			int offset=0;
			boolean externalIsInternal = GLVExternalStorageProperties.isExternalStorageRemovable() && GLVExternalStorageProperties.isExternalStorageEmulated() == false;
			if(externalIsInternal){
				Labels.add(App.getGlobalResources().getString(R.string.word_external_drive) + " " + 1);
				offset = 1;
			} else {
				Labels.add(App.getGlobalResources().getString(R.string.word_internal_drive));
			}			
			if(mMounts.size()>1){				
				for(;iteration<mMounts.size();iteration++){
					Labels.add(App.getGlobalResources().getString(R.string.word_external_drive) + " " + (iteration + offset));
				}
			}
		}
		labels = new String[Labels.size()];
		Labels.toArray(labels);
		paths = new String[mMounts.size()];
		mMounts.toArray(paths);
		count = Math.min(labels.length, paths.length);
		mMounts.clear();
	}
	
	public static boolean isStoragePathDefined()
	{
		return currentstoragepath != null;
	}

	/**
	 * Resolution order is the in-memory field, then the saved preference, then the primary
	 * directory, which is then saved.
	 */
	public static String getCurrentStoragePath() {
		if(currentstoragepath == null){
			currentstoragepath = App.getPreferences().getSharedPreferences().getString("storagepath", null);
		}
		
		if(currentstoragepath == null)
		{
			// The field is set before setCurrentStoragePath runs because that method calls back
			// into this one. The field already being set ends the lookup there, so the listener
			// receives the same old and new path.
			currentstoragepath = getMainStoragePath();
			setCurrentStoragePath(currentstoragepath);
		}
		
		return currentstoragepath;
	}
	
	public static String getCurrentCachePath()
	{
		String s = getCurrentStoragePath();
		// Because && binds tighter than ||, this means "(not the main path and ends with /files)
		// or ends with /files/". Every "/files" occurrence is then replaced, so "/x/files" becomes
		// "/x/cache".
		if(s.equals(getMainStoragePath()) == false && s.endsWith(File.separator + "files") || s.endsWith(File.separator + "files" + File.separator))
		{
			s = s.replace(File.separator + "files", File.separator + "cache");
			return s;
		}
		else
		{
			return getMainCachePath();
		}
	}

	/**
	 * The listener fires before the field and the preference change, so it can still read the old
	 * path. Saving null removes the key, and the next read falls back to the primary directory.
	 * commit() writes synchronously.
	 */
	public static void setCurrentStoragePath(String storagepath) {
		String oldstoragepath = getCurrentStoragePath();
		getOnStorageLocationChangeListener().onStorageLocationChange(oldstoragepath, storagepath);
		currentstoragepath = storagepath;

		SharedPreferences.Editor editor = App.getPreferences().getSharedPreferences().edit();
		editor.putString("storagepath", storagepath);
		editor.commit();
	}

	public static boolean isStoragePathValid(String path) {
		// Before the paths are determined, any path is accepted. After that, only an exact string
		// match passes.
		if (GLVStorageOptions.paths == null)
			return true;
		int length = GLVStorageOptions.paths.length;
		for (int i = 0; i < length; i++) {
			if (GLVStorageOptions.paths[i].equals(path))
				return true;
		}
		return false;
	}

	/**
	 * The returned array is one longer than the input. The label for the current path gets " (X)",
	 * and a custom-location entry is added at the end. For example, [Internal, External] with
	 * current equal to paths[1] gives [Internal, External (X), custom]. paths must hold at least
	 * brutlabels.length entries.
	 */
	public static String[] prepareLabels(String[] brutlabels) {
		String current = getCurrentStoragePath();
		int length = brutlabels.length;
		String[] newlabels = new String[length + 1];
		for (int i = 0; i < length; i++) {
			if (current != null && GLVStorageOptions.paths[i].equals(current) || current == null && GLVStorageOptions.paths[i].equals(GLVStorageOptions.getMainStoragePath()))
				newlabels[i] = brutlabels[i] + " (X)";
			else
				newlabels[i] = brutlabels[i];
		}
		newlabels[length] = App.getGlobalResources().getString(R.string.word_custom_storage_location);
		return newlabels;
	}

	/**
	 * Uses the same matching rule as prepareLabels, returning the matching index or -1.
	 */
	public static int getSelectedIndexOnLabels(String[] brutlabels) {
		String current = getCurrentStoragePath();
		int length = brutlabels.length;
		String[] newlabels = new String[length + 1];
		for (int i = 0; i < length; i++) {
			if (current != null && GLVStorageOptions.paths[i].equals(current) || current == null && GLVStorageOptions.paths[i].equals(GLVStorageOptions.getMainStoragePath()))
				return i;
		}
		return -1;
	}

	/**
	 * Returns null when no path matches or when the arrays have not been filled, because the
	 * resulting exception is caught.
	 */
	public static String getCurrentStorageString() {
		try {
			for (int i = 0; i < labels.length; i++) {
				if (paths[i].equals(getCurrentStoragePath()))
					return labels[i];
			}
		} catch (Exception ex){
			return null;
		}
		return null;
	}

	
	/**
	 * Throws unless external storage reports "mounted". The current path is kept only if it
	 * exists, is readable, passes both write checks, and has at least 5 MB free. Otherwise the
	 * path is cleared so the next read falls back to the primary directory.
	 */
	public static void checkAndResetStorageIfNeeded() throws GLVStorageException{
		
		if(Environment.getExternalStorageState().equals("mounted") == false) throw new GLVStorageException("No storage is mounted");
		
		String storagepath = GLVStorageOptions.getCurrentStoragePath();
		
		boolean needtoreset = true;
		if (storagepath != null) {
			File storagefolder = new File(storagepath);
			GLog.i("storageoptions", "a storage path is defined : " + storagepath);
			if (storagefolder.exists() && storagefolder.canWrite() && storagefolder.canRead() && FileUtils.isPathReallyWritable(storagefolder) && GLVStorageManager.getFreeStorageSpace() >= GLVStorageManager.MINAVAILABLESIZE_FOR_LAUNCH) {
				
				needtoreset = false;
			} else
				GLog.i("storageoptions", "the storage path is invalid - ignoring it");
		}
		if (needtoreset) {
			GLog.i("storageoptions", "setting storage path to default drive");
			GLVStorageOptions.setCurrentStoragePath(null);
		}
	}
	
	public static boolean shouldRecommendOtherStoragePath(){
		return getRecommendedStoragePath().equals(getCurrentStoragePath()) == false;
	}

	/**
	 * Primary app-specific directory on external storage.
	 */
	public static String getMainStoragePath() {
		String res = App.getApplication().getExternalFilesDir(null).getAbsolutePath();
		return res;
	}
	
	/**
	 * Null entries and entries with a null absolute path are skipped. The result is null only when
	 * the platform returns no array at all.
	 */
	public static File[] getAvailableStorages() {
		File[] files;
		ArrayList<File> list = new ArrayList<>();
    	files = App.getApplication().getExternalFilesDirs(null);
    	if(files == null){
    		return null;
    	}
    	for(int i=0;i<files.length;i++){
    		File file = files[i];
    		if(file == null) {
    			GLog.i("storageoptions", "skipping null file at position " + i);
    		} else if(file.getAbsolutePath() == null){
    			GLog.i("storageoptions", "skipping null file path at position " + i);
    		} else {
    			list.add(file);
    		}
    	}
    	File[] output = new File[list.size()];
    	return list.toArray(output);
	}
	
	/**
	 * Returns null when the platform reports no external cache directory.
	 */
	private static String getMainCachePath(){
		File f = App.getApplication().getExternalCacheDir();
		if(f == null) return null;
		return f.getAbsolutePath();
	}
	
	/**
	 * A path the user chose other than the primary one is returned unchanged. Otherwise the first
	 * secondary directory with strictly more free space wins: primary 500 MB and secondary 800 MB
	 * returns the secondary. As side effects, this overwrites count and refreshes the
	 * GLVStorageManager cache.
	 */
	public static String getRecommendedStoragePath(){
		GLog.i("storageoptions", "determining recommended storage");
		String defaultpath = getMainStoragePath();
		String currentpath = getCurrentStoragePath();
		if(currentpath.equals(defaultpath) == false) return currentpath;
		
		double spaceleft_on_primary = GLVStorageManager.getFreeStorageSpace(defaultpath);
		
		GLog.i("storageoptions", "remaining space on primary storage = " + spaceleft_on_primary);
	
		GLog.i("storageoptions", "Android version >= 4.4 - obtaining list of directories");
		File[] files = getAvailableStorages();
		if(files.length == 0){
			GLog.i("storageoption", "Cannot get external files dirs - returning primary storage");
			return defaultpath;
		} 
		
		
		count = files.length;
		for(int i=0;i<count;i++){
			String path = files[i].getAbsolutePath();
			if(path.equals(defaultpath) == false){
				double spaceleft = GLVStorageManager.getFreeStorageSpace(path);
				GLog.i("storageoptions", "remaining space on secondary storage at path " + path + " = " + spaceleft);
				if(spaceleft > spaceleft_on_primary){
					GLog.i("storageoptions", "returning recommended storage " + path);
					return path;
				}
			}
		}
		
		GLog.i("storageoptions", "no better storage found - returning primary storage");
		return defaultpath;
	}
	
	/**
	 * A missing directory counts as empty. Entries whose path ends with "logs" are ignored. If
	 * listFiles returns null, the storage counts as not empty.
	 */
	public static boolean isStorageEmpty(){
		File current = new File(getCurrentStoragePath());
		if(current.exists()==false) return true;
		
		File[] files = current.listFiles();
		if(files == null) return false;
		
		List<File> toptrack = new ArrayList<>();
		for(int i=0;i<files.length;i++){
			if(files[i].getAbsolutePath().endsWith("logs")) continue;
			toptrack.add(files[i]);
		}
		if(toptrack.size() > 0) return false;
		return true;
	}
}
