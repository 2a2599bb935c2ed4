/*
 * Lazily creates one shared MapDatabase and one shared DataDatabase on the application context,
 * each with a fixed name and number. Later calls return the cached object instead of building a
 * new one.
 */
package com.belveria.data.db;

import com.fenvelin.libs.app.App;

public class DatabaseHelper {

    private static MapDatabase __INSTANCE_MAP;
    private static DataDatabase __INSTANCE_DATA;

    /**
     * Returns a singleton of the MapDatabase.
     */
    public static MapDatabase getMapDatabase() {
        if ( __INSTANCE_MAP == null ) {
            __INSTANCE_MAP = new MapDatabase(App.getApplication(), "mapdb", null, 15);
        }
        return __INSTANCE_MAP;
    }

    /**
     * Returns a singleton of the DataDatabase.
     */
    public static DataDatabase getDataDatabase() {
        // Same lazy pattern as getMapDatabase, with a separate field, name and number.
        if (__INSTANCE_DATA == null){
            __INSTANCE_DATA = new DataDatabase(App.getApplication(),"datadb",null, 19);
        }
        return __INSTANCE_DATA;
    }

}
