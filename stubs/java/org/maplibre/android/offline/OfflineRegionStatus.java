// Stand-in for MapLibre's org.maplibre.android.offline.OfflineRegionStatus (android-sdk 11.13.5), which
// only the native offline database creates; here the OfflineRegion stand-in creates it.
package org.maplibre.android.offline;

/**
 * Keeps only the resource counts; MapLibre's status also carries the download state, completed
 * tile count and byte sizes.
 */
public final class OfflineRegionStatus {

  private final long completedResourceCount;
  private final long requiredResourceCount;
  private final boolean requiredResourceCountIsPrecise;

  OfflineRegionStatus(long completedResourceCount, long requiredResourceCount, boolean requiredResourceCountIsPrecise) {
    this.completedResourceCount = completedResourceCount;
    this.requiredResourceCount = requiredResourceCount;
    this.requiredResourceCountIsPrecise = requiredResourceCountIsPrecise;
  }

  public long getCompletedResourceCount() {
    return completedResourceCount;
  }

  public long getRequiredResourceCount() {
    return requiredResourceCount;
  }

  public boolean isRequiredResourceCountPrecise() {
    return requiredResourceCountIsPrecise;
  }

  public boolean isComplete() {
    return completedResourceCount >= requiredResourceCount;
  }
}
