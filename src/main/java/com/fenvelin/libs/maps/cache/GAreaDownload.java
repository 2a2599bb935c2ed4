/*
 * Holds one downloaded map area and maps it to a row of the Downloads table. persist inserts a new
 * row, update rewrites the row that matches the id, and build and feed read a row back from a
 * cursor. The bounding box must be set before writing, because both write methods read its four
 * edges.
 */
package com.fenvelin.libs.maps.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvelin.libs.maps.BBOX;

/*
  Purpose : Represent a downloaded area in the database
 */
public class GAreaDownload {
	private BBOX mBBOX;
	private int mID;
	private String mName;
	private long mDate;
	private boolean mLocked;
	private boolean mCompleted;

	/**
	 * No id column is written, so the table must assign one; this object's mID is not updated.
	 * insertOrThrow throws SQLException when the insert fails.
	 */
	public void persist(SQLiteDatabase db) {
		ContentValues update = new ContentValues();
		update.put("name", getName());
		update.put("x1", getBBOX().xmin);
		update.put("y1", getBBOX().ymin);
		update.put("x2", getBBOX().xmax);
		update.put("y2", getBBOX().ymax);
		update.put("downloaddate", getDate());
		update.put("completed", isCompleted());
		update.put("locked", isLocked());

		db.insertOrThrow("Downloads", "", update);
	}

	public void update(SQLiteDatabase db) {

		ContentValues update = new ContentValues();
		update.put("name", getName());
		update.put("x1", getBBOX().xmin);
		update.put("y1", getBBOX().ymin);
		update.put("x2", getBBOX().xmax);
		update.put("y2", getBBOX().ymax);
		update.put("downloaddate", getDate());
		update.put("completed", isCompleted());
		update.put("locked", isLocked());
		// The row is chosen by the id joined into the where clause; if no row has that id, nothing
		// changes.
		db.update("Downloads", update, "id = " + getID(), null);
	}

	public static GAreaDownload build(Cursor cursor) {
		GAreaDownload result = new GAreaDownload();
		result.feed(cursor);
		return result;
	}

	public void feed(Cursor cursor) {
		// The cursor must sit on a row that has all these columns; getColumnIndex returns -1 for a
		// missing column.
		setID(cursor.getInt(cursor.getColumnIndex("id")));
		setName(cursor.getString(cursor.getColumnIndex("name")));
		double x1 = cursor.getDouble(cursor.getColumnIndex("x1"));
		double y1 = cursor.getDouble(cursor.getColumnIndex("y1"));
		double x2 = cursor.getDouble(cursor.getColumnIndex("x2"));
		double y2 = cursor.getDouble(cursor.getColumnIndex("y2"));
		// The values are passed in the order x1, x2, y1, y2, where persist filled x1, x2, y1 and
		// y2 from xmin, xmax, ymin and ymax.
		BBOX nBBOX = new BBOX(x1, x2, y1, y2);
		setBBOX(nBBOX);
		// The locked and completed flags are stored as 1/0.
		setLocked(cursor.getInt(cursor.getColumnIndex("locked")) != 0);
		setCompleted(cursor.getInt(cursor.getColumnIndex("completed")) != 0);
		setDate(cursor.getLong(cursor.getColumnIndex("downloaddate")));
	}

	public int getID() {
		return mID;
	}

	public void setID(int mID) {
		this.mID = mID;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}


	public BBOX getBBOX() {
		return mBBOX;
	}

	public void setBBOX(BBOX mBBOX) {
		this.mBBOX = mBBOX;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long mDate) {
		this.mDate = mDate;
	}

	public boolean isLocked() {
		return mLocked;
	}

	public void setLocked(boolean mLocked) {
		this.mLocked = mLocked;
	}

	public boolean isCompleted() {
		return mCompleted;
	}

	public void setCompleted(boolean mCompleted) {
		this.mCompleted = mCompleted;
	}
}
