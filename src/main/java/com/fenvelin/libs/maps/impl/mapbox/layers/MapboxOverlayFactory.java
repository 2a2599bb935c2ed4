/*
 * Builds the MapLibre-backed overlay for each layer kind and gives each wrapper only its parent
 * layer; the overlay gets its map later through setMap.
 */
package com.fenvelin.libs.maps.impl.mapbox.layers;

import com.fenvelin.libs.maps.layers.GRasterOverlay;
import com.fenvelin.libs.maps.layers.GVectorOverlay;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.layers.OverlayFactory;
import com.fenvelin.libs.maps.layers.RasterLayer;
import com.fenvelin.libs.maps.layers.VectorLayer;

import org.maplibre.android.maps.MapLibreMap;

public class MapboxOverlayFactory implements OverlayFactory {

  final MapLibreMap map;

  public MapboxOverlayFactory(MapLibreMap map) {
    this.map = map;
  }

  @Override
  public GRasterOverlay newRasterOverlay(RasterLayer rasterLayer) {
    return new MapboxRasterOverlay(rasterLayer);
  }

  @Override
  public GVectorOverlay newVectorOverlay(VectorLayer vectorLayer) {
    return new MapboxVectorOverlay(vectorLayer);
  }

  /**
   * Object layers get an overlay that forwards z-index to their markers and only stores alpha.
   */
  @Override
  public GVectorOverlay newObjectOverlay(ObjectLayer linesLayer) {
    return new MapboxObjectOverlay(linesLayer);
  }
}
