// Stand-in for MapLibre's org.maplibre.android.storage.FileSource (android-sdk 11.13.5), the Java peer
// of the native file source (tile and resource cache, network). Here it keeps the resource cache path
// (in MapLibre's shared preferences, as MapLibre does) and its on/off state; nothing is fetched or
// cached.
package org.maplibre.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.maplibre.android.MapLibre;
import org.maplibre.android.constants.MapLibreConstants;
import org.maplibre.android.util.TileServerOptions;

import java.io.File;

public class FileSource {

  private static final String MAPBOX_SHARED_PREFERENCE_RESOURCES_CACHE_PATH = "fileSourceResourcesCachePath";

  private static String resourcesCachePath;
  private static FileSource INSTANCE;

  public interface ResourcesCachePathChangeCallback {

    void onSuccess(String path);

    void onError(String message);
  }

  private boolean activated;

  private FileSource() {
  }

  public static synchronized FileSource getInstance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new FileSource();
    }
    return INSTANCE;
  }

  public static synchronized String getResourcesCachePath(Context context) {
    if (resourcesCachePath == null) {
      String path = preferences(context).getString(MAPBOX_SHARED_PREFERENCE_RESOURCES_CACHE_PATH, null);
      resourcesCachePath = isPathWritable(path) ? path : context.getFilesDir().getAbsolutePath();
    }
    return resourcesCachePath;
  }

  public static void initializeFileDirsPaths(Context context) {
    getResourcesCachePath(context);
  }

  /**
   * Calls back at once on the calling thread, while MapLibre moves the cache off the main thread
   * before it reports.
   */
  public static void setResourcesCachePath(String path, ResourcesCachePathChangeCallback callback) {
    Context context = MapLibre.getApplicationContext();
    if (path.equals(getResourcesCachePath(context))) {
      callback.onSuccess(path);
    } else if (!isPathWritable(path)) {
      callback.onError("Path is not writable: " + path);
    } else {
      preferences(context).edit().putString(MAPBOX_SHARED_PREFERENCE_RESOURCES_CACHE_PATH, path).apply();
      synchronized (FileSource.class) {
        resourcesCachePath = path;
      }
      callback.onSuccess(path);
    }
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(MapLibreConstants.MAPLIBRE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
  }

  private static boolean isPathWritable(String path) {
    return path != null && !path.isEmpty() && new File(path).canWrite();
  }

  public boolean isActivated() {
    return activated;
  }

  public void activate() {
    activated = true;
  }

  public void deactivate() {
    activated = false;
  }

  /**
   * Ignored here, while MapLibre passes the options on to the native file source.
   */
  public void setTileServerOptions(TileServerOptions tileServerOptions) {
  }

  public void setApiKey(String apiKey) {
  }
}
