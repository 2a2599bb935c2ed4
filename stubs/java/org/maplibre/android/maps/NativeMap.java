// Stand-in for MapLibre's org.maplibre.android.maps.NativeMap (android-sdk 11.13.5): the interface of
// the native map peer, reduced to the members that MapView, MapLibreMap, Transform, Projection and
// Style call on the paths this app uses. Implemented by the plain NativeMapView stand-in.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.ProjectedMeters;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.TransitionOptions;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;

import java.util.List;

interface NativeMap {

  void resizeView(int width, int height);

  void onLowMemory();

  void destroy();

  boolean isDestroyed();

  void jumpTo(LatLng center, double zoom, double pitch, double bearing, double[] padding);

  void easeTo(LatLng center, double zoom, double bearing, double pitch, double[] padding, long duration,
              boolean easingInterpolator);

  void flyTo(LatLng center, double zoom, double bearing, double pitch, double[] padding, long duration);

  void moveBy(double deltaX, double deltaY, long duration);

  CameraPosition getCameraPosition();

  CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double pitch);

  void setLatLng(LatLng latLng, long duration);

  LatLng getLatLng();

  void setPitch(double pitch, long duration);

  double getPitch();

  void setZoom(double zoom, PointF focalPoint, long duration);

  double getZoom();

  void setMinZoom(double zoom);

  double getMinZoom();

  void setMaxZoom(double zoom);

  double getMaxZoom();

  void setMinPitch(double pitch);

  double getMinPitch();

  void setMaxPitch(double pitch);

  double getMaxPitch();

  void setBearing(double degrees, long duration);

  void setBearing(double degrees, double fx, double fy, long duration);

  double getBearing();

  void resetNorth();

  void cancelTransitions();

  void setGestureInProgress(boolean inProgress);

  void setStyleUri(String url);

  String getStyleUri();

  void setStyleJson(String newStyleJson);

  String getStyleJson();

  void addLayer(Layer layer);

  void addLayerBelow(Layer layer, String below);

  void addLayerAbove(Layer layer, String above);

  void addLayerAt(Layer layer, int index);

  List<Layer> getLayers();

  Layer getLayer(String layerId);

  boolean removeLayer(String layerId);

  boolean removeLayer(Layer layer);

  boolean removeLayerAt(int index);

  void addSource(Source source);

  List<Source> getSources();

  Source getSource(String sourceId);

  boolean removeSource(String sourceId);

  boolean removeSource(Source source);

  void setTransitionOptions(TransitionOptions transitionOptions);

  TransitionOptions getTransitionOptions();

  void addImages(Image[] images);

  Bitmap getImage(String name);

  void removeImage(String name);

  void setContentPadding(double[] padding);

  List<Feature> queryRenderedFeatures(PointF coordinates, String[] layerIds, Expression filter);

  RectF getDensityDependantRectangle(RectF rectangle);

  long[] queryPointAnnotations(RectF rectangle);

  long[] queryShapeAnnotations(RectF rectangle);

  double getMetersPerPixelAtLatitude(double lat);

  ProjectedMeters projectedMetersForLatLng(LatLng latLng);

  LatLng latLngForProjectedMeters(ProjectedMeters projectedMeters);

  PointF pixelForLatLng(LatLng latLng);

  LatLng latLngForPixel(PointF pixel);

  void setDebug(boolean debug);

  boolean getDebug();

  void setReachability(boolean status);

  void setApiBaseUrl(String baseUrl);

  void setPrefetchTiles(boolean enable);

  void setPrefetchZoomDelta(int delta);

  float getPixelRatio();

  void triggerRepaint();
}
