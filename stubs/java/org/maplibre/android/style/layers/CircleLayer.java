// Stand-in for MapLibre's org.maplibre.android.style.layers.CircleLayer (android-sdk 11.13.5): a layer
// kept in memory by the Layer stand-in (the native one does not load under Robolectric).
package org.maplibre.android.style.layers;

public class CircleLayer extends Layer {

  public CircleLayer(String layerId, String sourceId) {
    super(layerId, sourceId);
  }
}
