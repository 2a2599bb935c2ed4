/*
 * Builds directory paths under the storage root returned by GLVStorageOptions and creates the
 * directories when the class is first loaded. Each getter recomputes its path on every call;
 * captured photos and the share cache sit inside the resources directory.
 */
package com.belveria.storage;

import com.fenvelin.libs.storage.GLVStorageOptions;

import java.io.File;

/**
 * Paths where data is to be downloaded, stored or otherwise.
 */
public class StoragePaths {
	static {
		// Creates the directories if not existing
		if (!new File(getResourcesStoragePath()).exists()) {
			new File(getOriginalPhotosFallbackStoragePath()).mkdir();
			new File(getCapturedPhotosStoragePath()).mkdirs();
			new File(getResourcesStoragePath()).mkdirs();
		}
		// Each group is tested by one directory only: if it exists, the others in that group are
		// not created again.
		if (!new File(getGpxImportStoragePath()).exists()) {
			new File(getGpxExportStoragePath()).mkdirs();
			new File(getGpxImportStoragePath()).mkdirs();
		}
		if (!new File(getSharingCacheStoragePath()).exists()) {
			new File(getSharingCacheStoragePath()).mkdirs();
		}
	}

	/**
	 * Both photo-related paths below depend on this one, so they change with the storage root.
	 */
	public static String getResourcesStoragePath() {
		return GLVStorageOptions.getCurrentStoragePath() + File.separator + "ressources";
	}
	
	public static String getGpxImportStoragePath() {
		return GLVStorageOptions.getCurrentStoragePath() + File.separator + "gpx_import";
	}
	
	public static String getGpxExportStoragePath() {
		return GLVStorageOptions.getCurrentStoragePath() + File.separator + "gpx_export";
	}

	public static String getOriginalPhotosFallbackStoragePath() {
		return GLVStorageOptions.getCurrentStoragePath() + File.separator + "original_captured_photos";
	}
	
	public static String getCapturedPhotosStoragePath() {
		return getResourcesStoragePath() + File.separator + "captured_photos";
	}
		
	public static String getSharingCacheStoragePath() {
		return getResourcesStoragePath() + File.separator + "sharecache";
	}
}
