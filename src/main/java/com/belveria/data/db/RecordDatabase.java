/*
 * Stores one recording session in SQLite: GPS fixes, timestamped measures tagged with their value
 * type, media entries with an optional position, and a key/value metadata table. Writes go
 * straight to the database, and the location path and the latest value of each measure are also
 * kept in memory caches. Each cache is built on first use from the tables and then updated by
 * every later store call. The location path is also used to flag gaps in the track, unless the
 * metadata says the recording was paused. The whole session can be exported to a pipe-separated
 * text file.
 */
package com.belveria.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.db.DatabaseCreator;
import com.fenvelin.libs.db.SQLBuilder;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.maps.LocationPathIntegrityChecker;
import com.fenvelin.libs.recorder.Measure;
import com.fenvelin.libs.recorder.RecorderMedia;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.GeoUtils;
import com.fenvelin.universal.R;
import com.belveria.data.measure.GraphQueriable;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Public methods that touch the caches or the database are synchronized on this instance, so
 * stores and reads from different threads run one at a time.
 */
@SuppressWarnings("deprecation")
public class RecordDatabase extends SQLiteOpenHelper implements GraphQueriable{
	public static final int DATABASE_VERSION = 2;
	/**
	 * Limit checked by isTooBig against the number of cached location points.
	 */
	public static final int MAX_NUM_OF_POINTS = 18000;
	
	/**
	 * Latest measure per identifier; null until getLastMeasures first loads it from the measures
	 * table.
	 */
	private Map<String, Measure> mCachedMeasures;
	/**
	 * Whole location track in insertion order; null until generateCachedLocationPath builds it,
	 * after which storeLocation appends to it.
	 */
	private LocationPath mCachedPath;
	/**
	 * Point count kept alongside mCachedPath; reset from the path when it is rebuilt and
	 * incremented on each stored location.
	 */
	private int mCachedNumOfPoints;
	private static final String TABLE_LOCATIONS = "locations";
	private static final String TABLE_MEASURES = "measures";
	private static final String TABLE_MEDIAS = "medias";
	private static final String TABLE_METADATA = "metadata";
	/**
	 * Sticky flag: once a gap is found it stays true, and both integrity checks are skipped from
	 * then on.
	 */
	private boolean mEmptySpacesDetected;
	
	public RecordDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DatabaseCreator dc = new DatabaseCreator(db);
		dc.executeScript(R.raw.sql_install_recorddb);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DatabaseCreator dc = new DatabaseCreator(db);
		if(oldVersion == 1 && newVersion == 2){
			dc.executeScript(R.raw.sql_upgrade_recorddb_001);
		}
	}
	
	public boolean areEmptySpacesDetected(){
		return mEmptySpacesDetected;
	}
	
	public File getDatabaseFile(){
		// Built from a fixed app-private path, the package name and the helper's database name
		// rather than asked from the Context.
		return new File("/data/data/" + App.getApplication().getPackageName() + "/databases/" + this.getDatabaseName());
	}
		
	/**
	 * Inserts the fix with the wall-clock insert time as runtime, then updates the cached path and
	 * the gap flag.
	 */
	public synchronized void storeLocation(GPSLocation l){
		GLog.v(this, "Storing location to record database : " + l.toString());
		ContentValues values = new ContentValues();
		values.put("time", l.getTime());
		values.put("runtime", System.currentTimeMillis());
		values.put("latitude", l.getLatitude());
		values.put("longitude", l.getLongitude());
		values.put("altitude", l.getElevation());
		values.put("speed", l.getSpeed());
		values.put("bearing", l.getBearing());
		values.put("accuracyH", l.getAccuracyH());
		values.put("accuracyV", l.getAccuracyV());
		values.put("provider", l.getProvider());
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE_LOCATIONS, null, values);
		
		// Loading the cache here reads every stored row, including the row just inserted above.
		if(mCachedPath == null){
			generateCachedLocationPath();
		}
		
		// Gap checks start only once the path holds more than five points.
		if(mCachedPath.getCountOfPoints() > 5){
			// Saves the record size to preferences once per 100 points, e.g. at 100, 200 and 300.
			if(mCachedPath.getCountOfPoints() % 100 == 0){
				App.getPreferences().putInt("app.logic.recordSize", mCachedPath.getCountOfPoints());
			}
			Location previousLocation = mCachedPath.getLocationAtIndex(mCachedPath.getCountOfPoints() - 1);
			// A jump of more than 200, as measured by GeoUtils.distanceBetween, from the last
			// cached point triggers a full integrity check, unless the metadata flag wasPaused
			// parses as true. A missing wasPaused key parses as false, so the check runs. Each
			// call re-reads the metadata table.
			if(Boolean.parseBoolean(getMetadata().get("wasPaused")) == false && GeoUtils.distanceBetween(l.getLatitude(), l.getLongitude(), previousLocation.getLatitude(), previousLocation.getLongitude()) > 200){
				if(mEmptySpacesDetected == false){ //If we already detected a an empty space, going on checking would just waste computing resources
					mEmptySpacesDetected = !new LocationPathIntegrityChecker(1).isIntegrityPreserved(mCachedPath);
				}
			}			
		}
		mCachedPath.addLocation(l);
		mCachedNumOfPoints++;

	}
		
	/**
	 * Rebuilds the path from every row of the locations table, then runs one integrity check on
	 * the result unless the session was paused or a gap is already known.
	 */
	private synchronized void generateCachedLocationPath(){
		final LocationPath p = new LocationPath();
		
		// No ORDER BY, so points come back in whatever order SQLite returns the rows.
		String query = new SQLBuilder().select("*").from(TABLE_LOCATIONS).toSQL();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		while(c.moveToNext()){
			long time = c.getLong(c.getColumnIndex("time"));
			// runtime is read but not passed to the builder, so cached points carry only the fix
			// time.
			long runtime = c.getLong(c.getColumnIndex("runtime"));
			double latitude = c.getDouble(c.getColumnIndex("latitude"));
			double longitude = c.getDouble(c.getColumnIndex("longitude"));
			double altitude = c.getDouble(c.getColumnIndex("altitude"));
			double speed = c.getDouble(c.getColumnIndex("speed"));
			double bearing = c.getDouble(c.getColumnIndex("bearing"));
			int accuracyH = c.getInt(c.getColumnIndex("accuracyH"));
			int accuracyV = c.getInt(c.getColumnIndex("accuracyV"));
			String provider = c.getString(c.getColumnIndex("provider"));
			
			p.addLocation(new GPSLocation.Builder(latitude, longitude).setTime(time).setAltitude(altitude).setSpeed(speed).setBearing(bearing).setAccuracyH(accuracyH).setAccuracyV(accuracyV).setProvider(provider).build());
		}
		c.close();
		if(Boolean.parseBoolean(getMetadata().get("wasPaused")) == false){
			if(mEmptySpacesDetected == false){ //If we already detected a an empty space, going on checking would just waste computing resources
				mEmptySpacesDetected = !new LocationPathIntegrityChecker(1).isIntegrityPreserved(p);
			}
		}
			
		mCachedPath = p;
		mCachedNumOfPoints = p.getCountOfPoints();
	}
	
	/**
	 * Returns the shared cached instance, so points stored later show up in a path a caller
	 * already holds.
	 */
	public synchronized LocationPath getLocationPath(){
		if(mCachedPath != null)
			return mCachedPath;
		else{
			generateCachedLocationPath();
			return mCachedPath;
		}
	}
	
	
	/**
	 * The value column holds the value and the type column its Java type as a tag. Values that are
	 * not Integer, Long, Double or String are stored without type or value, and they read back as
	 * a plain Object.
	 */
	public synchronized void storeMeasure(long time, String identifier, Object value){
		ContentValues values = new ContentValues();
		values.put("time", time);
		values.put("runtime", System.currentTimeMillis());
		values.put("identifier", identifier);
		
		if(value instanceof Integer){
			values.put("type", "int");
			values.put("value", (Integer)value);
		}else if(value instanceof Long){
			values.put("type", "long");
			values.put("value", (Long)value);
		}else if(value instanceof Double){
			values.put("type", "double");
			values.put("value", (Double)value);
		}else if(value instanceof String){
			values.put("type", "string");
			values.put("value", (String)value);
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE_MEASURES, null, values);
		
		// Loads existing measures before adding this one, so the cache keeps the latest value of
		// every identifier seen in earlier writes.
		if(mCachedMeasures == null){
			getLastMeasures();
		}
		// Replaces any cached entry for the identifier, even one with a later time.
		mCachedMeasures.put(identifier, new Measure(time, value));
	}
		
	/**
	 * Returns the cache itself, not a copy, so changes a caller makes to the map also change later
	 * results.
	 */
	public synchronized Map<String, Measure> getLastMeasures(){
		if(mCachedMeasures != null){
			return mCachedMeasures;
		}else{
			Map<String, Measure> measures = new HashMap<String, Measure>();
			
			
			// One query lists the identifiers, then one more query per identifier fetches its
			// newest row, so ten identifiers cost eleven queries.
			String query = new SQLBuilder().select("DISTINCT identifier").from(TABLE_MEASURES).toSQL();
			SQLiteDatabase db = this.getReadableDatabase();
			ArrayList<String> identifiers = new ArrayList<String>();
			Cursor c = db.rawQuery(query, null);
			while(c.moveToNext()){
				String identifier = c.getString(c.getColumnIndex("identifier"));
				identifiers.add(identifier);
			}
			c.close();
			for(int i = 0; i < identifiers.size(); i++){
				String identifier = identifiers.get(i);
				String q2 = new SQLBuilder().select("*").from(TABLE_MEASURES).where("identifier = '" + escapeSqlLiteral(identifier) + "'").orderBy("TIME DESC").limit(1).toSQL();
				SQLiteDatabase db2 = this.getReadableDatabase();
				Cursor c2 = db2.rawQuery(q2, null);
				
				if(c2.moveToNext()){
					long time = c2.getLong(c2.getColumnIndex("time"));
					String type = c2.getString(c2.getColumnIndex("type"));
					// A missing type tag becomes an empty string, so the row falls to the plain
					// Object branch instead of failing on equals.
					if(type == null) type = "";
					Object value = null;
					if(type.equals("int")){
						value = Integer.parseInt(c2.getString(c2.getColumnIndex("value")));
					}else if(type.equals("long")){
						value = Long.parseLong(c2.getString(c2.getColumnIndex("value")));
					}else if(type.equals("double")){
						String v = c2.getString(c2.getColumnIndex("value"));
						// Text holding "Inf", as in Infinity or -Infinity, and a null value both
						// become 0.0 instead of being parsed.
						if(v != null && !v.contains("Inf")){
							value = Double.parseDouble(c2.getString(c2.getColumnIndex("value")));
						}else{
							value = new Double(0);
						}
					}else if(type.equals("string")){
						value = c2.getString(c2.getColumnIndex("value"));
					}else{
						value = new Object();
					}
					
					measures.put(identifier, new Measure(time, value));
				}
				c2.close();
			}
			
			mCachedMeasures = measures;
			return measures;
		}
	}		
	
	public synchronized Measure getLastMeasure(String identifier){
		return getLastMeasures().get(identifier);
	}

	@Override
	public synchronized LinkedHashMap<Long, Object> getMeasureOnTime(String identifier, long startTime, long endTime){
		Cursor c = null;
		try {
			// The identifier goes through escapeSqlLiteral, so a quote in it cannot end the SQL
			// string literal early.
			String SQL = new SQLBuilder().select("*").from(TABLE_MEASURES).where("time >= " + startTime + " AND time <= " + endTime + " AND identifier = '" + escapeSqlLiteral(identifier) + "'").orderBy("time ASC").toSQL();
			LinkedHashMap<Long, Object> values = new LinkedHashMap<Long, Object>();
			
			SQLiteDatabase db = this.getReadableDatabase();
			c = db.rawQuery(SQL, null);
			while(c.moveToNext()){
				long time = c.getLong(c.getColumnIndex("time"));
				String type = c.getString(c.getColumnIndex("type"));
				if(type == null) type = "";
				Object value = null;
				if(type.equals("int")){
					value = Integer.parseInt(c.getString(c.getColumnIndex("value")));
				}else if(type.equals("long")){
					value = Long.parseLong(c.getString(c.getColumnIndex("value")));
				}else if(type.equals("double")){
					String v = c.getString(c.getColumnIndex("value"));
					if(v != null && !v.contains("Inf")){
						value = Double.parseDouble(c.getString(c.getColumnIndex("value")));
					}else{
						value = new Double(0);
					}
				}else if(type.equals("string")){
					value = c.getString(c.getColumnIndex("value"));
				}else{
					value = new Object();
				}
				
				values.put(time, value);
			}
			
			c.close();
			c = null;
			return values;
		} catch (SQLiteDiskIOException e) {
			e.printStackTrace();
			if(c != null){
				c.close();
				c = null;
			}
			return null;
		}
	}	

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSqlLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	public synchronized LinkedHashMap<Long, Object> getMeasures(String identifier){
		// Starting at 0 leaves out rows with a negative time.
		return getMeasureOnTime(identifier, 0, Long.MAX_VALUE);
	}
	
	@Deprecated
	public synchronized Date getRecorderStartDate() {
		String query = new SQLBuilder().select("*").from(TABLE_LOCATIONS).orderBy("time ASC").limit(1).toSQL();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		
		if(c.moveToNext()){
			long time = c.getLong(c.getColumnIndex("time"));
			c.close();
			return new Date(time);
		}
		c.close();
		return null;
	}
	
	@Deprecated
	public synchronized Date getRecorderEndDate() {
		String query = new SQLBuilder().select("*").from(TABLE_LOCATIONS).orderBy("time DESC").limit(1).toSQL();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		
		if(c.moveToNext()){
			long time = c.getLong(c.getColumnIndex("time"));
			c.close();
			return new Date(time);
		}
		c.close();
		return null;
	}
	
	/**
	 * Writes a "#LOCATIONS" section and then a "#MEASURES" section, one pipe-separated row per
	 * line, to recorder_logs under the current storage path. The file is named after the database,
	 * so each export overwrites the last. Any exception returns null instead of the file.
	 */
	public synchronized File generateFlatFile(){
		try {
			File flatFile;
			FileWriter fw;
			new File(GLVStorageOptions.getCurrentStoragePath() + "/recorder_logs").mkdirs();
			flatFile = new File(GLVStorageOptions.getCurrentStoragePath() + "/recorder_logs/flatfile_" + this.getDatabaseName() + ".txt");
			fw = new FileWriter(flatFile);
			
			
			fw.write("#LOCATIONS");
			fw.write("\n");
			
			String query1 = new SQLBuilder().select("*").from(TABLE_LOCATIONS).toSQL();
			SQLiteDatabase db1 = this.getReadableDatabase();
			Cursor c1 = db1.rawQuery(query1, null);
			while(c1.moveToNext()){
				long time = c1.getLong(c1.getColumnIndex("time"));
				long runtime = c1.getLong(c1.getColumnIndex("runtime"));
				double latitude = c1.getDouble(c1.getColumnIndex("latitude"));
				double longitude = c1.getDouble(c1.getColumnIndex("longitude"));
				double altitude = c1.getDouble(c1.getColumnIndex("altitude"));
				double speed = c1.getDouble(c1.getColumnIndex("speed"));
				double bearing = c1.getDouble(c1.getColumnIndex("bearing"));
				int accuracyH = c1.getInt(c1.getColumnIndex("accuracyH"));
				int accuracyV = c1.getInt(c1.getColumnIndex("accuracyV"));
				String provider = c1.getString(c1.getColumnIndex("provider"));
				// Column order follows the order the values are read above; a null provider is
				// written as the text null.
				fw.write(time + "|" + runtime + "|" + latitude + "|" + longitude + "|" + altitude + "|" + speed + "|" + bearing + "|" + accuracyH + "|" + accuracyV + "|" + provider);
				
				fw.write("\n");
			}
			
			c1.close();
			
			fw.write("#MEASURES");
			fw.write("\n");
			
			String query2 = new SQLBuilder().select("*").from(TABLE_MEASURES).toSQL();
			SQLiteDatabase db2 = this.getReadableDatabase();
			Cursor c2 = db2.rawQuery(query2, null);
			while(c2.moveToNext()){
				long time = c2.getLong(c2.getColumnIndex("time"));
				long runtime = c2.getLong(c2.getColumnIndex("runtime"));
				String identifier = c2.getString(c2.getColumnIndex("identifier"));
				String type = c2.getString(c2.getColumnIndex("type"));
				// The value is read as text whatever its type tag, so numbers come out in SQLite's
				// text form.
				String value = c2.getString(c2.getColumnIndex("value"));
				fw.write(time + "|" + runtime + "|" + identifier + "|" + type + "|" + value);
				fw.write("\n");
			}
			
			c2.close();
			
			fw.close();
			
			return flatFile;
			
		} catch (Exception e) {
			return null;
		}
	}
		
	/**
	 * Reads the table fresh on every call with no caching, which is why the per-location checks
	 * above each cost a query.
	 */
	public synchronized Map<String, String> getMetadata(){
		final Map<String, String> map = new HashMap<String, String>();

		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c;
		c= db.rawQuery("SELECT * FROM " + TABLE_METADATA, null);
		while(c.moveToNext()){
			// If a key appears in more than one row, the last row read wins.
			map.put(c.getString(c.getColumnIndex("metaKey")), c.getString(c.getColumnIndex("metaValue")));
		}
		
		
		c.close();
		return map;
	}
	
	/**
	 * Replaces the whole table: any key not in the given map is gone afterwards.
	 */
	public synchronized void putMetadata(Map<String, String> metadata){
		this.getWritableDatabase().delete(TABLE_METADATA, null, null);
		
		for (String key : metadata.keySet()) {
			String value = metadata.get(key);
			ContentValues values = new ContentValues();
			values.put("metaKey", key);
			values.put("metaValue", value);
			this.getWritableDatabase().insert(TABLE_METADATA, null, values);
		}
	}
	
	/**
	 * Position columns are written only when the media has a location, so a null latitude in a row
	 * means the media had no position.
	 */
	public synchronized void storeMedia(RecorderMedia m){		
		ContentValues values = new ContentValues();
		values.put("filename", m.getFilename());
		values.put("type", m.getType());
		values.put("runtime", System.currentTimeMillis());
		if(m.getLocation() != null){
			values.put("latitude", m.getLocation().getLatitude());
			values.put("longitude", m.getLocation().getLongitude());
			values.put("altitude", m.getLocation().getElevation());
			values.put("accuracyH", m.getLocation().getAccuracyH());
			values.put("accuracyV", m.getLocation().getAccuracyV());
		}
		this.getWritableDatabase().insert(TABLE_MEDIAS, null, values);
			
	}
	
	public synchronized ArrayList<RecorderMedia> getMedias(){
		String query = new SQLBuilder(32).select("*").from(TABLE_MEDIAS).toSQL();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(query, null);		
		
		ArrayList<RecorderMedia> medias = new ArrayList<RecorderMedia>();
		while(c.moveToNext()){
			medias.add(getMediaFromCursor(c));
		}
		c.close();
		
		return medias;
	}
	
	/**
	 * Builds a location only when latitude is present, and sets altitude and accuracy on it only
	 * when their columns are not null.
	 */
	private synchronized RecorderMedia getMediaFromCursor(Cursor c){
		GPSLocation location = null;
		Double latitude = null, longitude = null, altitude = null;
		Integer accuracyH = null, accuracyV = null;
		
		String type = c.getString(c.getColumnIndex("type"));
		String filename = c.getString(c.getColumnIndex("filename"));
		long runtime = c.getLong(c.getColumnIndex("runtime"));		
		if(c.isNull(c.getColumnIndex("latitude")) == false){//Location is set
			latitude = c.getDouble(c.getColumnIndex("latitude"));
			longitude = c.getDouble(c.getColumnIndex("longitude"));
			if(c.isNull(c.getColumnIndex("altitude")) == false)
				altitude = c.getDouble(c.getColumnIndex("altitude"));
			
			if(c.isNull(c.getColumnIndex("accuracyH")) == false)
				accuracyH = c.getInt(c.getColumnIndex("accuracyH"));

			// The accuracyV value is read only when the accuracyH column is not null.
			if(c.isNull(c.getColumnIndex("accuracyH")) == false)
				accuracyV = c.getInt(c.getColumnIndex("accuracyV"));
		}
		
		
		if(latitude != null && longitude != null){
			GPSLocation.Builder lbuilder = new GPSLocation.Builder(latitude, longitude);
			if(altitude != null)
				lbuilder = lbuilder.setAltitude(altitude);

			if(accuracyH != null)
				lbuilder = lbuilder.setAccuracyH(accuracyH);

			if(accuracyV != null)
				lbuilder = lbuilder.setAccuracyV(accuracyV);
			
			location = lbuilder.build();
		}
			
		return new RecorderMedia(filename, type, runtime, location);
	}
	
	
	public boolean isTooBig(){
		// Calling getLocationPath first builds the cache if needed, so the count compared with
		// 18000 reflects the stored rows.
		return (getLocationPath() != null && mCachedNumOfPoints > MAX_NUM_OF_POINTS);
	}
}
