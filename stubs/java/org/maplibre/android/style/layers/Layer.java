// Stand-in for MapLibre's org.maplibre.android.style.layers.Layer (android-sdk 11.13.5), whose
// properties live in the native style. Here a layer keeps its id, source and properties in memory
// (layout and paint values by name, as set or as read from the style JSON); nothing is drawn.
package org.maplibre.android.style.layers;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {

  private final String id;
  private final String sourceId;
  private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
  private boolean detached;

  protected Layer(String id, String sourceId) {
    this.id = id;
    this.sourceId = sourceId;
  }

  public void setProperties(PropertyValue<?>... properties) {
    if (detached) {
      return;
    }
    for (PropertyValue<?> property : properties) {
      this.properties.put(property.name, property);
    }
  }

  public String getId() {
    return id;
  }

  public String getSourceId() {
    return sourceId;
  }

  protected void setTransition(String name, TransitionOptions options) {
    setProperties(new PaintPropertyValue<>(name + "-transition", options));
  }

  public void setDetached() {
    detached = true;
  }

  public boolean isDetached() {
    return detached;
  }

  /**
   * A layer of a style JSON; types without a class of their own here keep only id, source and
   * properties.
   */
  public static Layer fromJson(JSONObject json) {
    String id = json.optString("id");
    String source = json.optString("source", "");
    Layer layer;
    switch (json.optString("type")) {
      case "fill": layer = new FillLayer(id, source); break;
      case "line": layer = new LineLayer(id, source); break;
      case "symbol": layer = new SymbolLayer(id, source); break;
      case "circle": layer = new CircleLayer(id, source); break;
      case "raster": layer = new RasterLayer(id, source); break;
      // Other types, such as background or heatmap, become an anonymous Layer here, while MapLibre
      // has a class for each.
      default: layer = new Layer(id, source) { };
    }
    copy(layer, json.optJSONObject("layout"), false);
    copy(layer, json.optJSONObject("paint"), true);
    return layer;
  }

  private static void copy(Layer layer, JSONObject values, boolean paint) {
    if (values == null) return;
    for (Iterator<String> it = values.keys(); it.hasNext(); ) {
      String name = it.next();
      Object value = values.opt(name);
      // Values stay as the JSON objects read from the style (arrays stay JSONArray) and are not
      // turned into expressions.
      layer.properties.put(name, paint ? new PaintPropertyValue<>(name, value) : new LayoutPropertyValue<>(name, value));
    }
  }
}
