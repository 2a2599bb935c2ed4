/*
 * Runs a SQL script stored as a raw resource against the given SQLite database, one statement at a
 * time. The script is read whole, split on semicolons and rebuilt into statements, and a lone end
 * is re-attached to the statement before it. The database name, taken from the last segment of the
 * database path, appears only in the error log.
 */
package com.fenvelin.libs.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.Scanner;

public class DatabaseCreator {

	private SQLiteDatabase mDB;
	private String mDBName;

	public DatabaseCreator(SQLiteDatabase db){
		mDB = db;
		Uri dbUri = Uri.parse(db.getPath());
		mDBName = dbUri.getLastPathSegment();
	}
	
	public void executeScript(int scriptResId){
		if (scriptResId == -1) return; // No SQL file.
		try {
			// Statements run in order. The first failure is logged and rethrown unchecked, and
			// statements already executed are not undone here.
			for (String line: execSQLFileResource(scriptResId)){
				mDB.execSQL(line);
			}
		} catch (Exception e) {
			GLog.e("DatabaseCreator", "Error on script execution " + mDBName, e);
			throw new RuntimeException(e);
		}
	}
	
    private String[] execSQLFileResource(int resource) {
        String toSplit = readSqlResource(resource);
        String[] array = toSplit.split(";");

        ArrayList<String> queries = new ArrayList<String>(array.length);

        for (String line : array) {
            // Only a fragment exactly equal to end matches. For example, "a;b;end;" splits into a,
            // b and end, and yields "a;" and "b;end;".
            if (line.equals("end")) {
                String last = queries.get(queries.size() - 1);
                last = last + "end;"; // the split removed the ';' that closed the previous statement's "end"
                queries.set(queries.size() - 1, last);
                continue;
            } else if (line.replace("\n", "").isEmpty()) {
                continue;
            }
            line = line + ";";
            queries.add(line);            
        }
      
        // drop any remaining empty queries
        for (int i = 0; i < queries.size(); i++) {
            if (queries.get(i).replace("\n", "").isEmpty()) {
                queries.remove(i);
                i--;
            }
        }

        String[] finalQueries = new String[queries.size()];
        queries.toArray(finalQueries);
        return finalQueries;
    }
    
    private static String readSqlResource(int resourceId) {
        // The start-of-input delimiter makes the whole stream one token. An empty resource yields
        // an empty string.
        try (Scanner scanner = new Scanner(App.getGlobalResources().openRawResource(resourceId)).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
