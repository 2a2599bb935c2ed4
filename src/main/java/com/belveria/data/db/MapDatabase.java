package com.belveria.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.db.DatabaseCreator;
import com.fenvelin.libs.db.SQLBuilder;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.stylejson.Style;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.libs.util.android.HttpUtils;
import com.fenvelin.maps.entities.Maptypes;
import com.fenvelin.maps.entities.MaptypesGroups;
import com.belveria.data.entities.HgtFile;
import com.belveria.data.entities.MapIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Database holding the map indexing state and the available maptypes, with following tables :
 * <ul>
 * <li><b>indexer</b> : the maps and index slots created on the phone.
 * <li><b>hgtfiles</b> : the hgt files used during the indexing process and their download status.
 * <li><b>area_hgt</b> : which hgt files each index uses.
 * <li><b>maptypes</b> : the maptypes and their display informations.
 * <li><b>maptypegroups</b> : the groups the maptypes belong to.
 * </ul>
 */
public class MapDatabase extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "mapdb";
	public static final int DATABASE_VERSION = 15;
	public static final int MAX_RETRIES = 10;

	public MapDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh install runs only the install script, so that script must already hold the full
		// current schema rather than rely on the upgrade scripts.
		DatabaseCreator dbCreator = new DatabaseCreator(db);
		dbCreator.executeScript(R.raw.sql_install_mapdb);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DatabaseCreator dbCreator = new DatabaseCreator(db);
		// Each script takes the database from that one old version straight to DATABASE_VERSION. A
		// version pair that is not listed here runs no script, so raising DATABASE_VERSION means
		// every branch must still lead to the new schema.
		if(oldVersion == 1 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_001);
		} else if(oldVersion == 2 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_002);
		} else if(oldVersion == 3 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_003);
		} else if(oldVersion == 4 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_004);
		} else if(oldVersion == 5 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_005);		
		} else if(oldVersion == 6 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_006);		
		} else if(oldVersion == 7 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_007);		
		} else if(oldVersion == 8 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_008);	
		} else if(oldVersion == 9 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_009);	
		} else if(oldVersion == 10 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_010);	
		} else if(oldVersion == 11 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_011);	
		} else if(oldVersion == 12 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_012);	
		} else if(oldVersion == 13 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_013);	
		} else if(oldVersion == 14 && newVersion == DATABASE_VERSION) {
			dbCreator.executeScript(R.raw.sql_upgrade_mapdb_014);	
		}
	}
	
	/**
	 * get the list of all indexes
	 * @return ArrayList of all MapIndex objects
	 */
	@Deprecated
	public ArrayList<MapIndex> getAreaIndexes() {
		List<MapIndex> indices = getMapIndices();

		// The result is a separate ArrayList built from getMapIndices.
		return new ArrayList<MapIndex>(indices);
	}	
	
	/**
	 * add a new index in database, unless an index with the same unique reference already exists
	 * @param uniqueID
	 * 		The unique reference to be given to this index. This uniqueID must be unique for this index.
	 * @param friendlyName
	 * 		A friendly name displayed to the user to tell him what is behind this index.
	 * @param percent
	 * 		An integer containing the percent of indexing done.
	 * @param bbox
	 * 		A BBOX object that gap the index.
	 * @param params
	 * 		An hashmap of params, saved as JSON in the data column.
	 * @param priority
	 * 		An optional priority; indexes are processed by ascending priority.
	 */
	public void addIndex(String uniqueID, String friendlyName, int percent, BBOX bbox, HashMap<String, Object> params, Integer priority) {
		// Adding is idempotent per uniqueID: a second call with an existing map value returns
		// without changing the stored row, even if the other arguments differ.
		if(getIndexForName(uniqueID) != null) {
			return;
		}
		
		String jsonParams="";
		
		// If serialization fails, the data column is stored as an empty string instead of the
		// insert being aborted.
		try {
			jsonParams = JsonUtils.getObjectMapper().writeValueAsString(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ContentValues cv = new ContentValues();
		cv.put("friendly_name", friendlyName);
		cv.put("percent", percent);
		cv.put("map", uniqueID);
		cv.put("bbox", bbox.toString());
		cv.put("data", jsonParams);
		cv.put("action", 1);
		// The timestamp is stored in seconds, not milliseconds, for example 12345678 ms becomes
		// 12345.
		cv.put("lastModified", new Date().getTime()/1000);

		if(priority != null) {
			cv.put("priority", priority);
		}
		
		getWritableDatabase().insertOrThrow("indexer", "", cv);
	}
	
	/**
	 * remove data about an index from the database
	 * @param indexUniqueID
	 * 		The unique reference previously used in addIndex to check the index
	 */
	public void removeIndex(String indexUniqueID) {
		getWritableDatabase().delete("indexer", "map = ?", new String[]{indexUniqueID});
	}
	
	
	/**
	 * save the progress percent during or after the index process. It is also used to save where the indexer has failed.
	 * @param indexUniqueID
	 * 		The unique reference previously used in addIndex to check the index
	 * @param percent
	 * 		The percent to be saved during index process.
	 * @param result
	 * 		A text containing informations about the indexing process. Usually the error message thrown by the indexer during the process.
	 */
	@Deprecated
	public void updateIndex(String indexUniqueID, Integer percent, String result) {
		// Unlike the four-argument overload, a null percent here is still put into the values, so
		// the column is written as null.
		ContentValues cv = new ContentValues();
		cv.put("percent", percent);
		if(result != null) {
			cv.put("result", result);
		}
		getWritableDatabase().update("indexer", cv, "map = ?", new String[]{indexUniqueID});
	}

	public void updateIndex(String indexUniqueID, Integer percent, HashMap<String, Object> result) {
		updateIndex(indexUniqueID, percent, null, result);
	}
	

	/**
	 * A null percent, action or result leaves that column unchanged, because only non-null values
	 * go into the update. If result cannot be serialized, an empty string is written in its place.
	 */
	public void updateIndex(String indexUniqueID, Integer percent, Integer action, HashMap<String, Object> result) {
		String json = "";
		try {
			json = JsonUtils.getObjectMapper().writeValueAsString(result);
		} catch (Exception e) {
			GLog.e(this, "Error while converting HashMap into result string");
		}
		
		ContentValues cv = new ContentValues();
		if(percent != null) {
			cv.put("percent", percent);
		}
		if(action != null) {
			cv.put("action", action);
		}
		if(result != null) {
			cv.put("result", json);
		}
		getWritableDatabase().update("indexer", cv, "map = ?", new String[]{indexUniqueID});
	}	
	
	
	@Deprecated
	/**
	 * Update the action for the given indexer
	 * @param indexUniqueID
	 * @param action
	 */
	public void updateIndexerAction(String indexUniqueID, int action) {
		ContentValues cv = new ContentValues();
		cv.put("action", action);
		// Changing the action also refreshes lastModified, in seconds, which the other updateIndex
		// overloads do not do.
		cv.put("lastModified", new Date().getTime()/1000);
		getWritableDatabase().update("indexer", cv, "map = ?", new String[]{indexUniqueID});
	}

	/**
	 * Return a MapIndex object with all the saved informations regarding this index.
	 * @param indexUniqueID
	 * 		The unique reference previously used in addIndex to check the index
	 * @return A map index object for this unique reference, or null if none exists
	 */
	public MapIndex getIndexForName(String indexUniqueID) {
		// At most the first matching row is read. Uniqueness of map relies on addIndex checking
		// for an existing row before it inserts.
		Cursor cursor = getWritableDatabase().query("indexer", null, "map = ?", new String[]{indexUniqueID}, null, null, null);
		MapIndex ai = null;
		if(cursor.getCount()==0) {
			cursor.close();
			return null;
		} else {
			cursor.moveToFirst();
			ai = new MapIndex();
			ai.setId(cursor.getInt(cursor.getColumnIndex("id")));
			ai.setName(cursor.getString(cursor.getColumnIndex("friendly_name")));
			ai.setUniqueID(cursor.getString(cursor.getColumnIndex("map")));
			ai.setProgress(cursor.getInt(cursor.getColumnIndex("percent")));
			ai.setData(cursor.getString(cursor.getColumnIndex("data")));
			ai.setBBOX(cursor.getString(cursor.getColumnIndex("bbox")));
			ai.setResult(cursor.getString(cursor.getColumnIndex("result")));
			ai.setAction(cursor.getInt(cursor.getColumnIndex("action")));
			ai.setLastModified(cursor.getLong(cursor.getColumnIndex("lastModified")));
			cursor.close();
			return ai;
		}
	}

	/**
	 * Get the next HgtFile to be downloaded
	 * @return
	 * 		The HgtFile object to be downloaded.
	 */
	public HgtFile nextHgtFileToProcess() {
		// Retrieve the hgt files still to download or failed, with less than MAX_RETRIES retries
		Cursor cursor = getWritableDatabase().query("hgtfiles", null, "status in (-1,-2,-3) and retries_count<" + MAX_RETRIES, null, null, null, "filedate ASC", null);
		HgtFile hgt = null;
		if(cursor.getCount()==0) {
			cursor.close();
			return null;
		} else {
			cursor.moveToFirst();
			hgt = new HgtFile();
			hgt.setFileName(cursor.getString(cursor.getColumnIndex("filename")));
			hgt.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			hgt.setPrecision(cursor.getInt(cursor.getColumnIndex("precision")));
			hgt.setFileDate(cursor.getLong(cursor.getColumnIndex("filedate")));
			hgt.setRetriesCount(cursor.getInt(cursor.getColumnIndex("retries_count")));
			cursor.close();
			return hgt;
		}
	}

	
	/**
	 * save the progress percent during or after the index process.
	 * @param indexUniqueID
	 * 		The unique reference previously used in addIndex to check the index
	 * @param percent
	 * 		The percent to be saved during index process.
	 */
	public void updateIndex(String indexUniqueID, Integer percent) {
		ContentValues cv = new ContentValues();
		cv.put("percent", percent);
		getWritableDatabase().update("indexer", cv, "map = ?", new String[]{indexUniqueID});
	}
	
	/**
	 * Record the new status for the given hgt file
	 * @param indexUniqueID
	 * 		The name of the hgt file
	 * @param status
	 * 		The new status to apply to this HGT file
	 */
	public void updateHgtFile(String indexUniqueID, int status) {
		GLog.i("hgtdownload", "setting status to " + status +  " for file " + indexUniqueID);
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		getWritableDatabase().update("hgtfiles", cv, "filename = ?", new String[]{indexUniqueID});
	}	

	/**
	 * Record the new status and their new retries count for the given hgt file
	 * @param indexUniqueID
	 * 		The name of the hgt file
	 * @param status
	 * 		The new status to apply to this HGT file
	 * @param retries
	 * 		The new retries count
	 */
	public void updateHgtFile(String indexUniqueID, int status, int retries) {
		GLog.i("hgtdownload", "setting status to " + status +  " for file " + indexUniqueID);
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		cv.put("retries_count", retries);

		getWritableDatabase().update("hgtfiles", cv, "filename = ?", new String[]{indexUniqueID});
	}

	
	/**
	 * Reset the failed HGT files with less than MAX_RETRIES retries so they are downloaded once again,
	 * incrementing their retries count.
	 */
	public void updateHgtFilesToRetry() {
		GLog.i("hgtdownload", "updating HGT files to retry");
		// This moves statuses -2, -3 and -4 back to -1 and adds one retry per call. With
		// MAX_RETRIES at 10, a file that fails every round becomes ineligible after ten calls,
		// because both this update and nextHgtFileToProcess filter on retries_count < 10.
		getWritableDatabase().execSQL("update hgtfiles set status = -1, retries_count=retries_count+1 where status in (-2, -3, -4) and retries_count<"+MAX_RETRIES);
	}
	
	

	/**
	 * Get the next MapIndex to be processed
	 * @return The next MapIndex to be processed, or null if there is none
	 */
	public MapIndex nextIndexToProcess() {
		// Eligible rows have action 1 and a percent from -1 to 100 inclusive, so a row at 101 or
		// below -1 is skipped. Rows are taken by ascending priority, and rows added without a
		// priority keep whatever the column holds by default.
		Cursor cursor = getWritableDatabase().query("indexer", null, "percent >= -1 and percent < 101 and action = 1", null, null, null, "priority ASC", null);
		MapIndex mi = null;
		if(cursor.getCount()==0) {
			cursor.close();
			return null;
		} else {
			cursor.moveToFirst();
			mi = new MapIndex();
			mi.setId(cursor.getInt(cursor.getColumnIndex("id")));
			mi.setName(cursor.getString(cursor.getColumnIndex("friendly_name")));
			mi.setUniqueID(cursor.getString(cursor.getColumnIndex("map")));
			mi.setProgress(cursor.getInt(cursor.getColumnIndex("percent")));
			mi.setData(cursor.getString(cursor.getColumnIndex("data")));
			mi.setBBOX(cursor.getString(cursor.getColumnIndex("bbox")));
			mi.setResult(cursor.getString(cursor.getColumnIndex("result")));
			mi.setAction(cursor.getInt(cursor.getColumnIndex("action")));
			mi.setLastModified(cursor.getLong(cursor.getColumnIndex("lastModified")));
			cursor.close();
			return mi;
		}
	}

	public MapIndex nextIndexToDelete() {
		// Retrieve the next MapIndex that should be deleted
		Cursor cursor = getReadableDatabase().query("indexer", null, "((percent >= -1 and percent < 101) OR percent =-2) and (action = 2 OR action = 4)", null, null, null, null);
		MapIndex mi = null;
		if(cursor.getCount()==0) {
			cursor.close();
			return null;
		} else {
			try {
				cursor.moveToFirst();
				mi = new MapIndex();
				mi.setId(cursor.getInt(cursor.getColumnIndex("id")));
				mi.setName(cursor.getString(cursor.getColumnIndex("friendly_name")));
				mi.setUniqueID(cursor.getString(cursor.getColumnIndex("map")));
				mi.setProgress(cursor.getInt(cursor.getColumnIndex("percent")));
				mi.setData(cursor.getString(cursor.getColumnIndex("data")));
				mi.setBBOX(cursor.getString(cursor.getColumnIndex("bbox")));
				mi.setResult(cursor.getString(cursor.getColumnIndex("result")));
				mi.setAction(cursor.getInt(cursor.getColumnIndex("action")));
				cursor.close();
				return mi;
			} catch(Exception e) {
				return null;
			}
		}	
	}
	
	/**
	 * Get a map index based on its unique id
	 * @param indexUniqueID
	 * @return The map index, or null if none exists or on error
	 */
	public MapIndex getMapIndex(String indexUniqueID) {
		try {
			String sql = new SQLBuilder().select("*").from("indexer").where("map = ?").toSQL();
			Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(indexUniqueID)});
			MapIndex mi = null;
			if(cursor.moveToNext()) {
				mi = buildMapIndex(cursor);
			}
			cursor.close();
			return mi;
		} catch (Exception e) {
			GLog.e("MapDatabase", "Error while retrieving map index for unique id = " + indexUniqueID, e);
			return null;
		}
	}
	
	
	/**
	 * Get a list of map indices
	 * @return The map indices, newest first, or null on error
	 */
	public List<MapIndex> getMapIndices() {
		try {
			// The list is ordered newest first by descending id. It is null, not empty, when the
			// query fails.
			String sql = new SQLBuilder().select("*").from("indexer").orderBy("id DESC").toSQL();
			Cursor cursor = getReadableDatabase().rawQuery(sql, null);
			ArrayList<MapIndex> mapIndices = new ArrayList<MapIndex>();
			while(cursor.moveToNext()) {
				MapIndex mi = buildMapIndex(cursor);
				mapIndices.add(mi);
			}
			cursor.close();
			return mapIndices;
		} catch (Exception e) {
			GLog.e("MapDatabase", "Error while retreiving the list of map indices", e);
			return null;
		}
	}

	
	public double getTotalUsedAreaKm2() {
		double result = 0;
		List<MapIndex> mapIndices = getMapIndices();
		
		for(MapIndex mi : mapIndices) {
			// Indexes with action 2 do not count toward the used area. Action 4, which
			// nextIndexToDelete also treats as a deletion, is still counted.
			if(mi.getAction() == 2) {
				continue;
			}
			BBOX box = BBOX.parseBBOX(mi.getBBOX());
			result += box.getAreaKm2();
		}
		return result;
	}

	public boolean isCleaned() {
		String sql = new SQLBuilder(64).select("*").from("indexer").toSQL();
		Cursor cursor = getWritableDatabase().rawQuery(sql, null);
		boolean res = cursor.getCount() == 0;
		cursor.close();
		return res;
	}
	
	public void clearIndexer() {
		getWritableDatabase().delete("indexer", null, null);
		// The relation rows are removed together with the indexes so that no area_hgt row points
		// at a deleted index.
		getWritableDatabase().delete("area_hgt", null, null);
	}
	
	public void clearHgtFiles() {
		getWritableDatabase().delete("area_hgt", null, null);
		getWritableDatabase().delete("hgtfiles", null, null);
	}

	public void clear() {
		// area_hgt is cleared in both steps. The second delete simply finds nothing left to
		// remove.
		clearIndexer();
		clearHgtFiles();
	}

	
	public boolean isHgtFileEntryExisting(String fileName, boolean haveToBeSniffed) {
		String where = "filename = ?";
		// With haveToBeSniffed the row must also be in status 101, so a file that exists but is
		// still pending or failed counts as absent.
		if(haveToBeSniffed) {
			where += " AND status = 101";
		}
		
		Cursor cursor = getWritableDatabase().query("hgtfiles", null, where, new String[]{fileName}, null, null, null);
		boolean res = cursor.getCount() != 0;
		cursor.close();
        return res;
	}
	
	/**
	 * Create an hgt file and potentially a relation to an index slot.<br/>
	 * Don't try to avoid to create a double hgt file entry, this is automatically handled by this method.
	 * @param mapId
	 * 		The unique id of the index in the database
	 * @param fileName
	 * 		The hgt file to create in database
	 */
	public void addHgtFile(Integer mapId, String fileName) {
		// First check if the hgt file already exists in database
		if(isHgtFileEntryExisting(fileName, false)) {
			GLog.i("hgtdownload", fileName + " already existing");
		} else {
			GLog.i("hgtdownload", fileName + " not existing");
			ContentValues cv = new ContentValues();
			cv.put("filename", fileName);
			cv.put("filedate", new Date().getTime()/1000);
			cv.put("precision", 1);
			cv.put("status", -1);
			cv.put("retries_count", 0);
			getWritableDatabase().insertOrThrow("hgtfiles", "", cv);
		}

		// If needed, create a relation between a map index and the hgt file
		if(mapId != null) {
			GLog.i("hgtdownload", "creating relation in database");
			ContentValues cv = new ContentValues();
			cv.put("id_area", mapId);
			cv.put("filename", fileName);
			getWritableDatabase().insertOrThrow("area_hgt", "", cv);
		}
	}
	
	/**
	 * Delete the relation between an hgt file and an index slot.<br />
	 * Be careful : only the relation is removed, the hgt file will remain in database.
	 * @param areaId
	 * 		The unique id of the index in the database
	 */
	public void removeAreaHgt(int areaId) {
		// Only the links are removed. The hgt rows they pointed to become orphans until
		// removeOrphanHgtFiles runs.
		getWritableDatabase().delete("area_hgt", "id_area = ?", new String[]{""+areaId});
	}

	public void resetFailedHgtFiles() {
		ContentValues cv = new ContentValues();
		cv.put("status", -1);
		cv.put("retries_count", 0);
		// This only revives status -2 rows that have already used up their retries, and it sets
		// their counter back to 0. Rows stuck in -3 or -4 at the cap are left as they are.
		int rows = getWritableDatabase().update("hgtfiles", cv, "status = -2 AND retries_count >= " + MAX_RETRIES, null);
		System.out.println("Resetting works with " + rows + " rows modified!");
	}	
	

	

	public ArrayList<String> getOrphanHgtFiles() {
		GLog.i("hgtdownload", "obtaining orphan HGT filenames");
		// Files still linked to any index are excluded. Call this before removeOrphanHgtFiles,
		// which deletes the same set of rows from the database.
		Cursor cursor = getWritableDatabase().rawQuery("SELECT filename FROM hgtfiles EXCEPT SELECT filename FROM area_hgt", null);
		ArrayList<String> res = new ArrayList<String>();
		while(cursor.moveToNext()) {
			String filename = cursor.getString(0);
			GLog.i("hgtdownload", "found " + filename + " to delete");
			res.add(filename);
		}
		cursor.close();
		return res;
	}
	
	public void removeOrphanHgtFiles() {
		GLog.i("hgtdownload", "deleting orphan HGT files from database");
		getWritableDatabase().execSQL("DELETE FROM hgtfiles WHERE filename NOT IN (SELECT filename FROM area_hgt)");
	}

	public ArrayList<Maptypes> getMaptypes() {
		String sql = new SQLBuilder(32).select("*").from("maptypes").toSQL();
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		ArrayList<Maptypes> maptypes = new ArrayList<Maptypes>();
		while(c.moveToNext()) {
			maptypes.add(getMaptypeFromCursor(c));
		}
		c.close();
		return maptypes;
	}

	public ArrayList<MaptypesGroups> getMaptypeGroups() {
		String sql = new SQLBuilder(64).select("*").from("maptypegroups").toSQL();
		ArrayList<MaptypesGroups> groups = new ArrayList<MaptypesGroups>();
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		while(c.moveToNext()) {
			groups.add(getMaptypeGroupFromCursor(c));
		}
		c.close();
		// Then we need all maptypes of each group
		for(MaptypesGroups group : groups) {
			String sqlMaps = new SQLBuilder(64).select("*").from("maptypes").where("group_id = ?").toSQL();
			Cursor cm = getReadableDatabase().rawQuery(sqlMaps, new String[]{String.valueOf(group.getMaptypegroupId())});
			ArrayList<Maptypes> maptypes = new ArrayList<Maptypes>();
			while(cm.moveToNext()) {
				maptypes.add(getMaptypeFromCursor(cm));
			}
			group.setMapsMaptypesCollection(maptypes);
			cm.close();
		}
		return groups;
	}
	
	/**
	 * Return the subscribed base maptype with the highest weight, or a default OSM maptype when there is none.
	 * @return The maptype to be used by default
	 */
	public Maptypes getDefaultMaptype() {
		// Only base maps (is_layer = 0) that are subscribed are considered, and the one with the
		// highest weight wins.
		String sql = new SQLBuilder(200).select("*").from("maptypes").where("is_layer = 0 and subscribed = 1").orderBy("weight desc").toSQL();
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		Maptypes selectedMaptype = null;
	
		if(cursor.moveToNext()) {
			selectedMaptype = getMaptypeFromCursor(cursor);
		}
		cursor.close();
		
		// Fallback when no subscribed base map is stored
		if(selectedMaptype == null) {
			selectedMaptype = new Maptypes();
			selectedMaptype.setMaptypeId("geolivesosm");
			selectedMaptype.setAllowDeepDownload(false);
			selectedMaptype.setIsLayer(false);
			selectedMaptype.setMinzoom(4);
			selectedMaptype.setMaxzoom(18);
			selectedMaptype.setType("TMS");
			selectedMaptype.setNameFr("Default OSM Base Map");
			selectedMaptype.setNameEn("Default OSM Base Map");
			selectedMaptype.setNameNl("Default OSM Base Map");
			selectedMaptype.setNameEs("Default OSM Base Map");
			selectedMaptype.setNameDe("Default OSM Base Map");
			selectedMaptype.setNameIt("Default OSM Base Map");
			selectedMaptype.setUrl("https://tiles.example/getmap/osm_tiles/DYN_Z/DYN_X/DYN_Y.png");
		}
		
		return selectedMaptype;
	}

	public Maptypes getMaptype(String maptypeId) {
		String sql = new SQLBuilder(64).select("*").from("maptypes").where("maptype_id = ?").toSQL();
		Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(maptypeId)});
		Maptypes mt = null;
		if(c.moveToNext()) {
			mt = getMaptypeFromCursor(c);
		}
		c.close();
		return mt;
	}
	
	public MaptypesGroups getMaptypeGroup(String maptypegroupId) {
		String sql = new SQLBuilder(64).select("*").from("maptypegroups").where("maptypegroup_id = ?").toSQL();
		Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(maptypegroupId)});
		MaptypesGroups mtg = null;
		if(c.moveToNext()) {
			mtg = getMaptypeGroupFromCursor(c);
		}
		c.close();
		if(mtg != null) {
			ArrayList<Maptypes> maptypes = new ArrayList<Maptypes>();
			// Then we need all maptypes of this group
			String sqlMaps = new SQLBuilder(64).select("*").from("maptypes").where("group_id = ?").toSQL();
			c = getReadableDatabase().rawQuery(sqlMaps, new String[]{String.valueOf(maptypegroupId)});
			while(c.moveToNext()) {
				Maptypes mt = getMaptypeFromCursor(c);
				maptypes.add(mt);
			}
			c.close();
			mtg.setMapsMaptypesCollection(maptypes);
		}
		return mtg;
	}

	
	/**
	 * Returns a maptype built from the given cursor
	 * @param cursor
	 * @return The maptype read from the current row
	 */
	private Maptypes getMaptypeFromCursor(Cursor cursor) {
		Maptypes mt = new Maptypes();
		mt.setMaptypeId(cursor.getString(cursor.getColumnIndex("maptype_id")));
		mt.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		mt.setType(cursor.getString(cursor.getColumnIndex("type")));
		mt.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		mt.setMinzoom(cursor.getInt(cursor.getColumnIndex("minzoom")));
		mt.setMaxzoom(cursor.getInt(cursor.getColumnIndex("maxzoom")));
		mt.setNameFr(cursor.getString(cursor.getColumnIndex("name_fr")));
		mt.setNameEn(cursor.getString(cursor.getColumnIndex("name_en")));
		mt.setNameNl(cursor.getString(cursor.getColumnIndex("name_nl")));
		mt.setNameDe(cursor.getString(cursor.getColumnIndex("name_de")));
		mt.setNameEs(cursor.getString(cursor.getColumnIndex("name_es")));
		mt.setNameIt(cursor.getString(cursor.getColumnIndex("name_it")));
		mt.setIsLayer(cursor.getInt(cursor.getColumnIndex("is_layer")) == 0 ? false : true);
		mt.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
		mt.setSubscribed(cursor.getInt(cursor.getColumnIndex("subscribed")) == 0 ? false : true);
		mt.setStylesData(cursor.getString(cursor.getColumnIndex("styles")));
		mt.setStylesHash(cursor.getString(cursor.getColumnIndex("styles_hash")));
		
		// A null downloadable column leaves the maptype's value unset instead of forcing it to
		// false.
		if(!cursor.isNull(cursor.getColumnIndex("downloadable"))) {
			mt.setIsDownloadable(cursor.getInt(cursor.getColumnIndex("downloadable")) == 0 ? false : true);
		}
		
		// Any error while reading the expiry is ignored and leaves the field unset.
		try {
			mt.setSubscriptionExpiration(new Date(cursor.getLong(cursor.getColumnIndex("subscription_expiration"))));
		} catch (Exception e) {
		}
		
		mt.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
		mt.setCopyright(cursor.getString(cursor.getColumnIndex("copyright")));
		mt.setCopyrightUrl(cursor.getString(cursor.getColumnIndex("copyright_url")));
		mt.setRoutingEngine(cursor.getString(cursor.getColumnIndex("routing_engine")));
		mt.setMobileShopUrl(cursor.getString(cursor.getColumnIndex("mobile_shop_url")));
		
		return mt;
	}
	
	private MaptypesGroups getMaptypeGroupFromCursor(Cursor cursor) {
		MaptypesGroups mtg = new MaptypesGroups();
		mtg.setMaptypegroupId(cursor.getString(cursor.getColumnIndex("maptypegroup_id")));
		mtg.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		mtg.setNameFr(cursor.getString(cursor.getColumnIndex("name_fr")));
		mtg.setNameEn(cursor.getString(cursor.getColumnIndex("name_en")));
		mtg.setNameNl(cursor.getString(cursor.getColumnIndex("name_nl")));
		mtg.setNameDe(cursor.getString(cursor.getColumnIndex("name_de")));
		mtg.setNameEs(cursor.getString(cursor.getColumnIndex("name_es")));
		mtg.setNameIt(cursor.getString(cursor.getColumnIndex("name_it")));
		mtg.setSubscribed(cursor.getInt(cursor.getColumnIndex("subscribed")) == 0 ? false : true);

		// For groups the expiry is set only when the column is not null.
		if(!cursor.isNull(cursor.getColumnIndex("subscription_expiration"))) {
			mtg.setSubscriptionExpiration(new Date(cursor.getLong(cursor.getColumnIndex("subscription_expiration"))));
		}
		return mtg;
	}
	
	

	public void addIntoMaptypeGroups(ArrayList<MaptypesGroups> groups) {
		for(MaptypesGroups group : groups) {
			addIntoMaptypeGroup(group);
		}
	}
	
	public void addIntoMaptypes(Maptypes maptype, MaptypesGroups maptypegroup) {
		ContentValues cv = new ContentValues();
		cv.put("maptype_id", maptype.getMaptypeId());
		cv.put("url", maptype.getUrl());
		cv.put("type", maptype.getType());
		cv.put("status", maptype.getStatus());
		cv.put("minzoom", maptype.getMinzoom());
		cv.put("maxzoom", maptype.getMaxzoom());
		cv.put("name_fr", maptype.getNameFr());
		cv.put("name_en", maptype.getNameEn());
		cv.put("name_nl", maptype.getNameNl());
		cv.put("name_de", maptype.getNameDe());
		cv.put("name_es", maptype.getNameEs());
		cv.put("name_it", maptype.getNameIt());
		cv.put("is_layer", maptype.isLayer());
		cv.put("weight", maptype.getWeight());
		
		// downloadable is written only when it is known, so a null value stays null in the
		// database.
		if(maptype.isDownloadable() != null) {
			cv.put("downloadable", maptype.isDownloadable() ? 1 : 0);
		}
		
		cv.put("subscribed", maptype.isSubscribed() ? 1 : 0);
		if(maptype.getSubscriptionExpiration() != null) {
			cv.put("subscription_expiration", maptype.getSubscriptionExpiration().getTime());
		}
		cv.put("thumbnail_url", maptype.getThumbnailUrl());
		cv.put("copyright", maptype.getCopyright());
		cv.put("copyright_url", maptype.getCopyrightUrl());
		
		if(maptypegroup != null) {
			cv.put("group_id", maptypegroup.getMaptypegroupId());
		}
		
		cv.put("routing_engine", maptype.getRoutingEngine());
		cv.put("styles", maptype.getStylesData());
		cv.put("styles_hash", maptype.getStylesHash());
		cv.put("mobile_shop_url", maptype.getMobileShopUrl());
		
		getWritableDatabase().insertOrThrow("maptypes", "", cv);
	}
	
	public void addIntoMaptypeGroup(MaptypesGroups maptypegroup) {
		ContentValues cv = new ContentValues();
		cv.put("maptypegroup_id", maptypegroup.getMaptypegroupId());
		cv.put("status", maptypegroup.getStatus());
		cv.put("name_fr", maptypegroup.getNameFr());
		cv.put("name_en", maptypegroup.getNameEn());
		cv.put("name_nl", maptypegroup.getNameNl());
		cv.put("name_de", maptypegroup.getNameDe());
		cv.put("name_es", maptypegroup.getNameEs());
		cv.put("name_it", maptypegroup.getNameIt());
		cv.put("subscribed", maptypegroup.isSubscribed() ? 1 : 0);

		if(maptypegroup.getSubscriptionExpiration() != null) {
			cv.put("subscription_expiration", maptypegroup.getSubscriptionExpiration().getTime());
		}
		// The group row is inserted before its maptypes, and each of those maptypes stores this
		// group's id in group_id. insertOrThrow makes a failed insert raise an exception instead
		// of being skipped silently.
		getWritableDatabase().insertOrThrow("maptypegroups", "", cv);
		
		for(Maptypes mt : maptypegroup.getMapsMaptypesCollection()) {
			addIntoMaptypes(mt, maptypegroup);
		}
	}
	
	
	public void removeFromMaptypes(String maptypeId) {
		getWritableDatabase().delete("maptypes", "maptype_id = ?", new String[]{maptypeId});
	}


	/**
	 * Delete all saved map choices from database
	 */
	public void clearMapChoices() {
		getWritableDatabase().delete("maptypegroups", null, null);
		getWritableDatabase().delete("maptypes", null, null);
	}


	public void fillInMaptypesGroupsStyles(List<MaptypesGroups> groupsList) {
		for(MaptypesGroups group : groupsList) {
			fillInMaptypesStyles(new ArrayList<Maptypes>(group.getMaptypesCollection()));
		}
	}


	public void fillInMaptypesStyles(List<Maptypes> mapsList) {
		for(Maptypes map : mapsList) {
			// The stored copy is read through DatabaseHelper.getMapDatabase(), not through this
			// instance. When its styles hash matches, the cached styles are reused with no
			// download.
			Maptypes maptypeFromDB = DatabaseHelper.getMapDatabase().getMaptype(map.getMaptypeId());
			
			if(maptypeFromDB != null
					&& maptypeFromDB.getStylesHash() != null
					&& maptypeFromDB.getStylesHash().equals(map.getStylesHash())) {
				map.setStylesData(maptypeFromDB.getStylesData());
			} else {
				// Styles are fetched only for .json URLs that carry no styles yet. A hash that is
				// already set is kept, and toHash is used only when the hash is missing.
				if(map.getUrl() != null
				   && map.getUrl().endsWith(".json")
				   && map.getStylesData() == null) {
					try {
						String styles = HttpUtils.get(map.getUrl()).asString();
						Style style = Style.fromJson(styles);
						
						if(style != null) {
							map.setStylesData(styles);
							if(map.getStylesHash() == null) {
								map.setStylesHash(style.toHash());
							}
						}
					} catch (IOException e) {
						// A download failure stops the whole loop, so maptypes later in the list
						// are left unfilled.
						throw new RuntimeException("Can't download styles for maptype " + map.getMaptypeId(), e);
					}
				}
			}
		}
	}

	public void updateIndexerDataParams(String uniqueID, HashMap<String, Object> params) {
		String jsonParams="";
		
		try {
			// As in addIndex, a serialization failure stores an empty string in data.
			jsonParams = JsonUtils.getObjectMapper().writeValueAsString(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ContentValues cv = new ContentValues();
		cv.put("data", jsonParams);
		getWritableDatabase().update("indexer", cv, "map = ?", new String[]{uniqueID});
	}


	/**
	 * This is the shared row-to-MapIndex mapping and expects every indexer column to be present in
	 * the cursor.
	 */
	private MapIndex buildMapIndex(Cursor cursor) {
		MapIndex mi = new MapIndex();
		mi.setId(cursor.getInt(cursor.getColumnIndex("id")));
		mi.setName(cursor.getString(cursor.getColumnIndex("friendly_name")));
		mi.setUniqueID(cursor.getString(cursor.getColumnIndex("map")));
		mi.setProgress(cursor.getInt(cursor.getColumnIndex("percent")));
		mi.setBBOX(cursor.getString(cursor.getColumnIndex("bbox")));
		mi.setAction(cursor.getInt(cursor.getColumnIndex("action")));
		mi.setData(cursor.getString(cursor.getColumnIndex("data")));
		mi.setResult(cursor.getString(cursor.getColumnIndex("result")));
		mi.setLastModified(cursor.getLong(cursor.getColumnIndex("lastModified")));
		return mi;
	}
}
