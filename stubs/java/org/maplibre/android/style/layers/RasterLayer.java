// Stand-in for MapLibre's org.maplibre.android.style.layers.RasterLayer (android-sdk 11.13.5): a layer
// kept in memory by the Layer stand-in (the native one does not load under Robolectric).
package org.maplibre.android.style.layers;

public class RasterLayer extends Layer {

  public RasterLayer(String layerId, String sourceId) {
    super(layerId, sourceId);
  }

  public void setRasterOpacityTransition(TransitionOptions options) {
    setTransition("raster-opacity", options);
  }
}
