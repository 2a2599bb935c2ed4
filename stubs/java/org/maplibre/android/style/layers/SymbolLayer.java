// Stand-in for MapLibre's org.maplibre.android.style.layers.SymbolLayer (android-sdk 11.13.5): a layer
// kept in memory by the Layer stand-in (the native one does not load under Robolectric).
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {

  public SymbolLayer(String layerId, String sourceId) {
    super(layerId, sourceId);
  }

  public void setIconOpacityTransition(TransitionOptions options) {
    setTransition("icon-opacity", options);
  }

  public void setTextOpacityTransition(TransitionOptions options) {
    setTransition("text-opacity", options);
  }
}
