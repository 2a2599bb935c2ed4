// Stand-in for MapLibre's org.maplibre.android.style.layers.FillLayer (android-sdk 11.13.5): a layer
// kept in memory by the Layer stand-in (the native one does not load under Robolectric).
package org.maplibre.android.style.layers;

public class FillLayer extends Layer {

  public FillLayer(String layerId, String sourceId) {
    super(layerId, sourceId);
  }

  public void setFillOpacityTransition(TransitionOptions options) {
    setTransition("fill-opacity", options);
  }
}
