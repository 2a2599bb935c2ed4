/*
 * Reads a named column from the cursor's current row and returns null for SQL NULL rather than a
 * primitive default. The cursor must already be positioned on a row.
 */
package com.fenvelin.libs.db;

import android.database.Cursor;

public class GLVDBUtils {

    public static Integer getInteger(Cursor db, String column) {
        if (db.isNull(db.getColumnIndex(column))) return null;
        else {
            return db.getInt(db.getColumnIndex(column));
        }
    }

    public static Double getDouble(Cursor db, String column) {
        if (db.isNull(db.getColumnIndex(column))) return null;
        return db.getDouble(db.getColumnIndex(column));
    }

    public static Boolean getBoolean(Cursor db, String column) {
        if (db.isNull(db.getColumnIndex(column))) return null;
        else {
            // Only 1 maps to true; any other non-null value, such as 0 or 2, gives false.
            return (db.getInt(db.getColumnIndex(column)) == 1) ? true : false;
        }
    }
    
    public static String getString(Cursor db, String column) {
        return db.getString(db.getColumnIndex(column));
    }
    
}
