// Stand-in for MapLibre's org.maplibre.android.offline.OfflineManager (android-sdk 11.13.5), whose
// regions live in the native offline database. Here the regions are kept in memory for the process;
// results come back on the main thread, as MapLibre delivers them. No tile is fetched or stored.
package org.maplibre.android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class OfflineManager {

  public static final Companion Companion = new Companion();

  private static OfflineManager instance;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<OfflineRegion> regions = new ArrayList<>();
  private long nextId = 1;
  private long tileCountLimit = 6000;

  public interface ListOfflineRegionsCallback {
    void onList(OfflineRegion[] offlineRegions);

    void onError(String error);
  }

  public interface CreateOfflineRegionCallback {
    void onCreate(OfflineRegion offlineRegion);

    void onError(String error);
  }

  public interface FileSourceCallback {
    void onSuccess();

    void onError(String message);
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * The context is not used in this stub, unlike MapLibre, whose manager keeps the application
     * context and gets the file source from it.
     */
    public synchronized OfflineManager getInstance(Context context) {
      if (instance == null) {
        instance = new OfflineManager();
      }
      return instance;
    }
  }

  private OfflineManager() {
  }

  public static synchronized OfflineManager getInstance(Context context) {
    return Companion.getInstance(context);
  }

  public void listOfflineRegions(ListOfflineRegionsCallback callback) {
    OfflineRegion[] list;
    synchronized (regions) {
      list = regions.toArray(new OfflineRegion[0]);
    }
    handler.post(() -> callback.onList(list));
  }

  public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata,
                                  CreateOfflineRegionCallback callback) {
    OfflineRegion region;
    synchronized (regions) {
      region = new OfflineRegion(this, nextId++, definition, metadata);
      regions.add(region);
    }
    handler.post(() -> callback.onCreate(region));
  }

  public void clearAmbientCache(FileSourceCallback callback) {
    // Tiles are never cached here, so the ambient cache is always empty.
    handler.post(callback::onSuccess);
  }

  public void setOfflineMapboxTileCountLimit(long limit) {
    tileCountLimit = limit;
  }

  long getTileCountLimit() {
    return tileCountLimit;
  }

  void remove(OfflineRegion region) {
    synchronized (regions) {
      regions.remove(region);
    }
  }

  Handler getHandler() {
    return handler;
  }
}
