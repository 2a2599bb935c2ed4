// Stand-in for MapLibre's org.maplibre.android.style.sources.RasterSource (android-sdk 11.13.5): keeps
// its tile set in memory (the native source does not load under Robolectric); no tile is fetched.
package org.maplibre.android.style.sources;

public final class RasterSource extends Source {

  private final TileSet tileSet;
  private final int tileSize;

  public RasterSource(String id, TileSet tileSet, int tileSize) {
    super(id);
    this.tileSet = tileSet;
    this.tileSize = tileSize;
  }
}
