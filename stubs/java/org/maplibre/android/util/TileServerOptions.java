// Stand-in for MapLibre's org.maplibre.android.util.TileServerOptions (android-sdk 11.13.5), whose
// presets come from the native library. Only the tile server's identity is kept; nothing is fetched.
package org.maplibre.android.util;

import org.maplibre.android.WellKnownTileServer;

public class TileServerOptions {

  private final WellKnownTileServer tileServer;

  private TileServerOptions(WellKnownTileServer tileServer) {
    this.tileServer = tileServer;
  }

  public static TileServerOptions get(WellKnownTileServer tileServer) {
    return new TileServerOptions(tileServer);
  }
}
