// Stand-in for MapLibre's org.maplibre.android.offline.OfflineRegion (android-sdk 11.13.5), whose
// download runs in the native offline database. Here a region keeps its definition and metadata in
// memory; an active download counts the region's tiles (512 px tiles, as MapLibre counts them) and
// reports them complete at once, since nothing is fetched.
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

public final class OfflineRegion {

  public static final int STATE_INACTIVE = 0;
  public static final int STATE_ACTIVE = 1;

  public interface OfflineRegionObserver {
    void onStatusChanged(OfflineRegionStatus status);

    void onError(OfflineRegionError error);

    void mapboxTileCountLimitExceeded(long limit);
  }

  public interface OfflineRegionDeleteCallback {
    void onDelete();

    void onError(String error);
  }

  public interface OfflineRegionInvalidateCallback {
    void onInvalidate();

    void onError(String error);
  }

  private final OfflineManager manager;
  private final long id;
  private final OfflineRegionDefinition definition;
  private final byte[] metadata;
  private OfflineRegionObserver observer;
  private int state = STATE_INACTIVE;

  OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
    this.manager = manager;
    this.id = id;
    this.definition = definition;
    this.metadata = metadata;
  }

  public long getId() {
    return id;
  }

  public OfflineRegionDefinition getDefinition() {
    return definition;
  }

  public byte[] getMetadata() {
    return metadata;
  }

  public void setObserver(OfflineRegionObserver observer) {
    this.observer = observer;
    reportIfActive();
  }

  public void setDownloadState(int state) {
    this.state = state;
    reportIfActive();
  }

  private void reportIfActive() {
    if (state != STATE_ACTIVE || observer == null) return;
    OfflineRegionObserver target = observer;
    long tiles = tileCount();
    manager.getHandler().post(() -> {
      if (tiles > manager.getTileCountLimit()) {
        target.mapboxTileCountLimitExceeded(manager.getTileCountLimit());
      } else {
        // The style counts as one resource besides the tiles.
        target.onStatusChanged(new OfflineRegionStatus(tiles + 1, tiles + 1, true));
      }
    });
  }

  private long tileCount() {
    LatLngBounds bounds = definition.getBounds();
    long count = 0;
    for (int z = (int) Math.floor(definition.getMinZoom()); z <= (int) Math.ceil(definition.getMaxZoom()); z++) {
      int n = 1 << z;
      long x0 = tile((bounds.getLonWest() + 180) / 360, n), x1 = tile((bounds.getLonEast() + 180) / 360, n);
      long y0 = tile(mercatorY(bounds.getLatNorth()), n), y1 = tile(mercatorY(bounds.getLatSouth()), n);
      count += (x1 - x0 + 1) * (y1 - y0 + 1);
    }
    return count;
  }

  private static long tile(double fraction, int n) {
    return Math.max(0, Math.min(n - 1, (long) Math.floor(fraction * n)));
  }

  private static double mercatorY(double lat) {
    double phi = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat)));
    return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
  }

  public void delete(OfflineRegionDeleteCallback callback) {
    state = STATE_INACTIVE;
    observer = null;
    manager.remove(this);
    manager.getHandler().post(callback::onDelete);
  }

  public void invalidate(OfflineRegionInvalidateCallback callback) {
    // Only reports success, while MapLibre marks the region's stored resources for revalidation;
    // here nothing is stored.
    manager.getHandler().post(callback::onInvalidate);
  }
}
