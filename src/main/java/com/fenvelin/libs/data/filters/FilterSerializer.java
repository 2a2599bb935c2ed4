/*
 * Persists lists of filter elements with Java object serialization, one file per id named
 * storagePath/id.dat. For example, id "home" maps to storagePath/home.dat.
 */
package com.fenvelin.libs.data.filters;

import com.fenvelin.libs.util.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class FilterSerializer{

	private String mStoragePath;

	public FilterSerializer(String storagePath) {
		mStoragePath = storagePath;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<FilterCriteriaElement> restoreFilters(String id){
		JsonUtils.getObjectMapper();

		// Any failure, such as a missing file or an incompatible stored class, returns an empty
		// list instead of throwing.
		try {
			File myObjFile = new File(mStoragePath + "/" + id + ".dat");
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(myObjFile))) {
				return (ArrayList<FilterCriteriaElement>) in.readObject();
			}
		} catch (Exception e) {
			return new ArrayList<FilterCriteriaElement>();
		}
	}

	public void saveFilters(ArrayList<FilterCriteriaElement> filtre, String id){
		try {
			File myObjFile = new File(mStoragePath + "/" + id + ".dat");

			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(myObjFile));
			out.writeObject(filtre);
			out.close();

		} catch(Exception e) {
			// Save errors are only printed, so callers cannot tell a failed write from a
			// successful one.
			e.printStackTrace();
		}
		return;
	}
}
