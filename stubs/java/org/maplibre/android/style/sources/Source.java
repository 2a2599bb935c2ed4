// Stand-in for MapLibre's org.maplibre.android.style.sources.Source (android-sdk 11.13.5), whose data
// lives in the native style. Here a source is kept in memory with its id; nothing is fetched.
package org.maplibre.android.style.sources;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public abstract class Source {

  private final String id;
  protected boolean detached;

  protected Source(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setDetached() {
    detached = true;
  }

  /**
   * A source of a style JSON: GeoJSON data given inline is kept as features, a raster source keeps
   * its tiles; other types keep only their id.
   */
  public static Source fromJson(String id, JSONObject json) {
    switch (json.optString("type")) {
      case "geojson":
        GeoJsonSource geoJson = new GeoJsonSource(id);
        // Data given as a URL string is not a JSONObject, so the source keeps no features; nothing
        // is fetched.
        JSONObject data = json.optJSONObject("data");
        if (data != null && "FeatureCollection".equals(data.optString("type"))) {
          geoJson.setGeoJson(FeatureCollection.fromJson(data.toString()));
        } else if (data != null && "Feature".equals(data.optString("type"))) {
          geoJson.setGeoJson(FeatureCollection.fromFeature(Feature.fromJson(data.toString())));
        }
        return geoJson;
      case "raster":
        JSONArray tiles = json.optJSONArray("tiles");
        String[] urls = new String[tiles == null ? 0 : tiles.length()];
        for (int i = 0; i < urls.length; i++) urls[i] = tiles.optString(i);
        return new RasterSource(id, new TileSet(json.optString("tilejson", "2.0.0"), urls), json.optInt("tileSize", 512));
      default:
        return new Source(id) { };
    }
  }
}
