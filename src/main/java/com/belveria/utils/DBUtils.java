/*
 * Small SQLite helpers: insert a row only when no row with the given id exists yet, and find a
 * column's index in a cursor by name.
 */
package com.belveria.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBUtils {

    public static void insertIfNeeded(SQLiteDatabase db, String table, ContentValues values, long id) {
        insertIfNeeded(db, table, values, "id", id);
    }

    public static void insertIfNeeded(SQLiteDatabase db, String table, ContentValues values, String idName, long id) {
        Cursor c = db.query(table, new String[]{idName}, idName + " = " + id, null, null, null, null);
        boolean isPresent = c.moveToFirst();
        c.close();

        if (!isPresent) {
            // insertOrThrow raises SQLException on failure instead of returning -1.
            db.insertOrThrow(table, "", values);
        }
    }

    public static int getFirstColumnIndex(Cursor c, String name) {
        int index = -1;
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (c.getColumnName(i).equals(name)) {
                return i;
            }
        }

        // Returns the first exact, case-sensitive name match, or -1 when no column matches.
        return index;
    }

}
