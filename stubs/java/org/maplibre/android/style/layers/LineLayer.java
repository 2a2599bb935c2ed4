// Stand-in for MapLibre's org.maplibre.android.style.layers.LineLayer (android-sdk 11.13.5): a layer
// kept in memory by the Layer stand-in (the native one does not load under Robolectric).
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {

  public LineLayer(String layerId, String sourceId) {
    super(layerId, sourceId);
  }

  public void setLineOpacityTransition(TransitionOptions options) {
    setTransition("line-opacity", options);
  }
}
