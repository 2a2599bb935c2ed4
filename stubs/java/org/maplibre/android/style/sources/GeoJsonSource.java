// Stand-in for MapLibre's org.maplibre.android.style.sources.GeoJsonSource (android-sdk 11.13.5): the
// features are kept in memory (the native source does not load under Robolectric) and read back by
// querySourceFeatures.
package org.maplibre.android.style.sources;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.List;

public final class GeoJsonSource extends Source {

  private FeatureCollection features = FeatureCollection.fromFeatures(new ArrayList<>());

  public GeoJsonSource(String id) {
    super(id);
  }

  public GeoJsonSource(String id, GeoJsonOptions options) {
    // The options are ignored here, while MapLibre applies them, such as clustering or tolerance,
    // to the native source.
    super(id);
  }

  public void setGeoJson(FeatureCollection featureCollection) {
    if (detached) {
      return;
    }
    features = featureCollection;
  }

  /**
   * The source's features; no filter expression is evaluated here: all features are returned.
   */
  public List<Feature> querySourceFeatures(Expression filter) {
    return features.features() == null ? new ArrayList<>() : new ArrayList<>(features.features());
  }
}
