package com.fenvelin.libs.maps;

import android.content.Context;

import com.fenvelin.libs.maps.cache.GMapCacheCleanerFactory;
import com.fenvelin.libs.maps.cache.GMapCacheDownloaderFactory;
import com.fenvelin.libs.maps.markers.GMarkerFactory;
import com.fenvelin.libs.util.GLog;

/**
 * Plugin manager
 * Class to manage drivers implementing FenvelinMapFragmentInterface
 */
public class DriverManager {

    /**
     * Static, so one driver is shared by the whole process and must be set before first use.
     */
    private static String DRIVER_CLASS_NAME;

    /**
     * Sets the name (using full path) of the driver to use
     * This must be called before creating any GMapFragment or GPlacesFinder
     * @param driverClassName
     */
    public static void setDriver(String driverClassName) {
        DRIVER_CLASS_NAME = driverClassName;
    }

    /**
     * Returns a new map fragment created by the driver's map factory
     */
    /* package */ static GMapFragment getMapFragmentInstance(Context context){
        return getMapFactory(context).newMapFragment();
    }

    /**
     * Returns a new instance of a map-factory class
     * @param context : android context (activity or fragment context)
     */
    public static GMapFactory getMapFactory(Context context){
        // Each call builds a fresh factory instance by reflection; nothing is reused.
        if(DRIVER_CLASS_NAME == null){
            throw new IllegalStateException("Set the driver name before creating any views, by calling DriverManager.setDriver() method.");
        }
        Object obj;
        try {
            Class<?> driverClass = Class.forName(DRIVER_CLASS_NAME);
            GLog.d("DriverManager", "Try to build object "+driverClass.toString());
            // The driver class needs a public no-argument constructor; any reflection failure
            // surfaces as IllegalStateException.
            obj = driverClass.newInstance();
        } catch(Exception e){
            throw new IllegalStateException(e);
        }
        if(obj instanceof GMapFactory){
            GMapFactory mapFactory = (GMapFactory)obj;
            mapFactory.setupWithContext(context);
            return mapFactory;
        } else {
            throw new IllegalStateException("The driver name must extends Fragment class and implements GMapFragment interface");
        }
    }

    /**
     * Returns a new gmarker factory, which is used to set up the provider which
     * will add the markers on the maps
     * @param ctx
     */
    public static GMarkerFactory getMarkerFactory(Context ctx) {
        // Builds a whole map fragment just to reach its factory; the driver's fragment must
        // implement FenvelinMapFragmentInterface or the cast fails.
        return ((FenvelinMapFragmentInterface)getMapFragmentInstance(ctx)).getMarkerFactory();
    }

    /**
     * Returns a new gmap cache downloader factory, which is used to set up the provider which
     * will download the caches for other domains
     * @param ctx
     */
    public static GMapCacheDownloaderFactory getDownloaderFactory(Context ctx){
        return ((FenvelinMapFragmentInterface)getMapFragmentInstance(ctx)).getDownloaderFactory();
    }

    /**
     * Returns a new gmap cache cleanner factory, which is used to set up the provider which
     * will clean the caches for other domains
     * @param ctx
     */
    public static GMapCacheCleanerFactory getCleanerFactory(Context ctx){
        return ((FenvelinMapFragmentInterface)getMapFragmentInstance(ctx)).getCleanerFactory();
    }


}
