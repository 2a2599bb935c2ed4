// Stand-in for MapLibre's org.maplibre.android.maps.NativeMapView (android-sdk 11.13.5), the Java peer
// of the native map (libmaplibre.so, which does not load under Robolectric). Plain Java: the camera is
// kept in fields and projected with plain Web Mercator (512 px world at zoom 0, as in MapLibre); a
// style (JSON or URL) is parsed into the Layer and Source stand-ins and kept in memory with its
// images; map and camera events are sent as the native map sends them. Nothing is drawn.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.ProjectedMeters;
import org.maplibre.android.maps.renderer.MapRenderer;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.TransitionOptions;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike MapLibre's peer, which animates over the given duration, every camera change here lands
 * at once: durations and easing are ignored, and camera events fire once per change rather than on
 * every frame.
 */
final class NativeMapView implements NativeMap {

  private static final double EARTH_RADIUS = 6378137.0;
  private static final double MAX_LATITUDE = 85.051128779806604;
  private static final double TILE_SIZE = 512;
  // Touch radius, in dp, within which a point feature counts as rendered under a tapped pixel.
  private static final float HIT_RADIUS = 24;

  private final Context context;
  private final float pixelRatio;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private StateCallback stateCallback;
  private boolean destroyed;

  private int width, height;
  private double latitude, longitude, zoom, bearing, pitch;
  private double[] padding = new double[4];
  private double minZoom = 0, maxZoom = 25.5, minPitch = 0, maxPitch = 60;
  private boolean debug;

  private String styleUrl = "", styleJson = "{}";
  private final List<Layer> layers = new ArrayList<>();
  private final Map<String, Source> sources = new HashMap<>();
  private final Map<String, Bitmap> images = new HashMap<>();
  private TransitionOptions transitionOptions = new TransitionOptions(300, 0);

  /**
   * The view callback and renderer are ignored, so no native map or render surface is made;
   * MapLibre's peer creates its native map with them.
   */
  public NativeMapView(Context context, MapLibreMapOptions options, ViewCallback viewCallback,
                       StateCallback stateCallback, MapRenderer mapRenderer) {
    this.context = context;
    this.pixelRatio = options.getPixelRatio() != 0 ? options.getPixelRatio()
            : context.getResources().getDisplayMetrics().density;
    this.stateCallback = stateCallback;
  }

  // Camera

  @Override
  public void resizeView(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Does nothing here; MapLibre's peer tells the native map to free memory it can spare.
   */
  @Override
  public void onLowMemory() {
  }

  @Override
  public void destroy() {
    destroyed = true;
    stateCallback = null;
  }

  @Override
  public boolean isDestroyed() {
    return destroyed;
  }

  @Override
  public void jumpTo(LatLng center, double zoom, double pitch, double bearing, double[] padding) {
    if (destroyed) return;
    cameraWillChange(false);
    setCamera(center, zoom, pitch, bearing, padding);
    cameraDidChange(false);
  }

  @Override
  public void easeTo(LatLng center, double zoom, double bearing, double pitch, double[] padding, long duration,
                     boolean easingInterpolator) {
    // The easing flag and duration are dropped: this is the same instant move as flyTo, with the
    // end of the change posted to the main looper.
    flyTo(center, zoom, bearing, pitch, padding, duration);
  }

  @Override
  public void flyTo(LatLng center, double zoom, double bearing, double pitch, double[] padding, long duration) {
    if (destroyed) return;
    // The camera lands at once; the end of the transition is reported after the caller returns,
    // as the native run loop does.
    cameraWillChange(true);
    setCamera(center, zoom, pitch, bearing, padding);
    handler.post(() -> cameraDidChange(true));
  }

  @Override
  public void moveBy(double deltaX, double deltaY, long duration) {
    PointF c = centerPixel();
    LatLng target = latLngForPixel(new PointF((float) (c.x - deltaX), (float) (c.y - deltaY)));
    jumpTo(target, zoom, pitch, bearing, null);
  }

  @Override
  public CameraPosition getCameraPosition() {
    return new CameraPosition(new LatLng(latitude, longitude), zoom, pitch, bearing, padding.clone());
  }

  @Override
  public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double pitch) {
    // Bearing and pitch are only copied into the result: the fit below uses the flat, unrotated
    // bounds, whereas MapLibre's fits the view as rotated and tilted.
    double base = TILE_SIZE * pixelRatio;
    double[] ne = world(bounds.getLatNorth(), bounds.getLonEast(), base);
    double[] sw = world(bounds.getLatSouth(), bounds.getLonWest(), base);
    double spanX = Math.max(Math.abs(ne[0] - sw[0]), 1e-9);
    double spanY = Math.max(Math.abs(sw[1] - ne[1]), 1e-9);
    double availX = Math.max(width * pixelRatio - padding[0] - padding[2], 1);
    double availY = Math.max(height * pixelRatio - padding[1] - padding[3], 1);
    double z = clamp(Math.log(Math.min(availX / spanX, availY / spanY)) / Math.log(2), minZoom, maxZoom);
    double scale = Math.pow(2, z);
    // The bounds' centre goes to the centre of the area left by the given padding, while the
    // camera target sits at the centre of the area left by the content padding.
    double cx = (ne[0] + sw[0]) / 2 * scale + ((this.padding[0] - this.padding[2]) - (padding[0] - padding[2])) / 2.0;
    double cy = (ne[1] + sw[1]) / 2 * scale + ((this.padding[1] - this.padding[3]) - (padding[1] - padding[3])) / 2.0;
    double[] ll = unworld(cx, cy, base * scale);
    return new CameraPosition(new LatLng(ll[0], ll[1]), z, pitch, bearing, this.padding.clone());
  }

  @Override
  public void setLatLng(LatLng latLng, long duration) {
    jumpTo(latLng, zoom, pitch, bearing, null);
  }

  @Override
  public LatLng getLatLng() {
    return new LatLng(latitude, longitude);
  }

  @Override
  public void setPitch(double pitch, long duration) {
    jumpTo(getLatLng(), zoom, pitch, bearing, null);
  }

  @Override
  public double getPitch() {
    return pitch;
  }

  @Override
  public void setZoom(double zoom, PointF focalPoint, long duration) {
    // The place under the focal point stays under it.
    LatLng focal = latLngForPixel(focalPoint);
    PointF c = centerPixel();
    double z = clamp(zoom, minZoom, maxZoom);
    double scale = TILE_SIZE * Math.pow(2, z) * pixelRatio;
    double[] f = world(focal.getLatitude(), focal.getLongitude(), scale);
    double[] d = unrotate(focalPoint.x - c.x, focalPoint.y - c.y);
    double[] ll = unworld(f[0] - d[0], f[1] - d[1], scale);
    jumpTo(new LatLng(ll[0], ll[1]), z, pitch, bearing, null);
  }

  @Override
  public double getZoom() {
    return zoom;
  }

  @Override
  public void setMinZoom(double zoom) {
    minZoom = zoom;
  }

  @Override
  public double getMinZoom() {
    return minZoom;
  }

  @Override
  public void setMaxZoom(double zoom) {
    maxZoom = zoom;
  }

  @Override
  public double getMaxZoom() {
    return maxZoom;
  }

  @Override
  public void setMinPitch(double pitch) {
    minPitch = pitch;
  }

  @Override
  public double getMinPitch() {
    return minPitch;
  }

  @Override
  public void setMaxPitch(double pitch) {
    maxPitch = pitch;
  }

  @Override
  public double getMaxPitch() {
    return maxPitch;
  }

  @Override
  public void setBearing(double degrees, long duration) {
    jumpTo(getLatLng(), zoom, pitch, degrees, null);
  }

  @Override
  public void setBearing(double degrees, double fx, double fy, long duration) {
    // The focal point is ignored, so the map turns about the content centre rather than about (fx,
    // fy) as in MapLibre.
    setBearing(degrees, duration);
  }

  @Override
  public double getBearing() {
    return bearing;
  }

  @Override
  public void resetNorth() {
    setBearing(0, 0);
  }

  @Override
  public void cancelTransitions() {
  }

  @Override
  public void setGestureInProgress(boolean inProgress) {
  }

  private void setCamera(LatLng center, double zoom, double pitch, double bearing, double[] padding) {
    if (padding != null) this.padding = padding.clone();
    if (center != null) {
      latitude = clamp(center.getLatitude(), -MAX_LATITUDE, MAX_LATITUDE);
      longitude = center.getLongitude();
    }
    // -1 leaves a value as it is (CameraUpdateFactory passes -1 for what it does not change).
    if (zoom != -1 && !Double.isNaN(zoom)) this.zoom = clamp(zoom, minZoom, maxZoom);
    if (pitch != -1 && !Double.isNaN(pitch)) this.pitch = clamp(pitch, minPitch, maxPitch);
    if (bearing != -1 && !Double.isNaN(bearing)) this.bearing = bearing;
  }

  private void cameraWillChange(boolean animated) {
    if (stateCallback != null) stateCallback.onCameraWillChange(animated);
  }

  private void cameraDidChange(boolean animated) {
    if (stateCallback == null) return;
    stateCallback.onCameraIsChanging();
    stateCallback.onCameraDidChange(animated);
  }

  // Projection (screen pixels, north up when bearing is 0; pitch is not drawn)

  @Override
  public double getMetersPerPixelAtLatitude(double lat) {
    return Math.cos(Math.toRadians(clamp(lat, -MAX_LATITUDE, MAX_LATITUDE))) * 2 * Math.PI * EARTH_RADIUS
            / (TILE_SIZE * Math.pow(2, zoom)) / pixelRatio;
  }

  @Override
  public ProjectedMeters projectedMetersForLatLng(LatLng latLng) {
    double lat = clamp(latLng.getLatitude(), -MAX_LATITUDE, MAX_LATITUDE);
    double northing = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    return new ProjectedMeters(northing, EARTH_RADIUS * Math.toRadians(latLng.getLongitude()));
  }

  @Override
  public LatLng latLngForProjectedMeters(ProjectedMeters projectedMeters) {
    double lat = Math.toDegrees(2 * Math.atan(Math.exp(projectedMeters.getNorthing() / EARTH_RADIUS)) - Math.PI / 2);
    return new LatLng(lat, Math.toDegrees(projectedMeters.getEasting() / EARTH_RADIUS));
  }

  @Override
  public PointF pixelForLatLng(LatLng latLng) {
    double scale = TILE_SIZE * Math.pow(2, zoom) * pixelRatio;
    double[] p = world(latLng.getLatitude(), latLng.getLongitude(), scale);
    double[] c = world(latitude, longitude, scale);
    double dx = p[0] - c[0];
    if (dx > scale / 2) dx -= scale;
    if (dx < -scale / 2) dx += scale;
    double dy = p[1] - c[1];
    double b = Math.toRadians(bearing);
    PointF center = centerPixel();
    return new PointF((float) (center.x + dx * Math.cos(b) + dy * Math.sin(b)),
            (float) (center.y - dx * Math.sin(b) + dy * Math.cos(b)));
  }

  @Override
  public LatLng latLngForPixel(PointF pixel) {
    double scale = TILE_SIZE * Math.pow(2, zoom) * pixelRatio;
    PointF center = centerPixel();
    double[] d = unrotate(pixel.x - center.x, pixel.y - center.y);
    double[] c = world(latitude, longitude, scale);
    double[] ll = unworld(c[0] + d[0], c[1] + d[1], scale);
    return new LatLng(ll[0], ll[1]);
  }

  @Override
  public void setContentPadding(double[] padding) {
    this.padding = padding.clone();
  }

  private PointF centerPixel() {
    double w = width * pixelRatio, h = height * pixelRatio;
    return new PointF((float) (padding[0] + (w - padding[0] - padding[2]) / 2),
            (float) (padding[1] + (h - padding[1] - padding[3]) / 2));
  }

  private double[] unrotate(double sx, double sy) {
    double b = Math.toRadians(bearing);
    return new double[] {sx * Math.cos(b) - sy * Math.sin(b), sx * Math.sin(b) + sy * Math.cos(b)};
  }

  private static double[] world(double lat, double lon, double scale) {
    double phi = Math.toRadians(clamp(lat, -MAX_LATITUDE, MAX_LATITUDE));
    return new double[] {(lon + 180) / 360 * scale,
            (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2 * scale};
  }

  private static double[] unworld(double x, double y, double scale) {
    double lon = x / scale * 360 - 180;
    double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / scale))));
    return new double[] {lat, lon};
  }

  private static double clamp(double v, double min, double max) {
    return Math.max(min, Math.min(max, v));
  }

  // Style

  @Override
  public void setStyleUri(String url) {
    if (destroyed) return;
    styleUrl = url;
    if (stateCallback != null) stateCallback.onWillStartLoadingMap();
    new Thread(() -> {
      String json;
      try {
        json = read(url);
      } catch (Exception e) {
        handler.post(() -> {
          if (stateCallback != null) stateCallback.onDidFailLoadingMap("Failed to load style " + url + ": " + e);
        });
        return;
      }
      handler.post(() -> loadStyle(json));
    }, "style-loader").start();
  }

  private String read(String url) throws Exception {
    InputStream in;
    if (url.startsWith("asset://")) {
      in = context.getAssets().open(url.substring("asset://".length()));
    } else if (url.startsWith("file://")) {
      return new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), StandardCharsets.UTF_8);
    } else {
      in = new URL(url).openStream();
    }
    try (InputStream stream = in) {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Override
  public String getStyleUri() {
    return styleUrl;
  }

  @Override
  public void setStyleJson(String newStyleJson) {
    if (destroyed) return;
    styleUrl = "";
    if (stateCallback != null) stateCallback.onWillStartLoadingMap();
    handler.post(() -> loadStyle(newStyleJson));
  }

  @Override
  public String getStyleJson() {
    return styleJson;
  }

  /**
   * Replaces the style's sources, layers and images with those of the given JSON, then reports the
   * style (or the failure) as loaded.
   */
  private void loadStyle(String json) {
    if (destroyed) return;
    List<Layer> newLayers = new ArrayList<>();
    Map<String, Source> newSources = new HashMap<>();
    try {
      JSONObject style = new JSONObject(json);
      JSONObject src = style.optJSONObject("sources");
      if (src != null) {
        for (java.util.Iterator<String> it = src.keys(); it.hasNext(); ) {
          String id = it.next();
          newSources.put(id, Source.fromJson(id, src.getJSONObject(id)));
        }
      }
      JSONArray lyr = style.optJSONArray("layers");
      for (int i = 0; lyr != null && i < lyr.length(); i++) {
        newLayers.add(Layer.fromJson(lyr.getJSONObject(i)));
      }
    } catch (JSONException e) {
      if (stateCallback != null) stateCallback.onDidFailLoadingMap("Failed to parse style: " + e.getMessage());
      return;
    }
    styleJson = json;
    layers.clear();
    layers.addAll(newLayers);
    sources.clear();
    sources.putAll(newSources);
    // No sprite images or glyphs are fetched, unlike MapLibre, so after this the style has no
    // images until addImages is called.
    images.clear();
    if (stateCallback != null) stateCallback.onDidFinishLoadingStyle();
    if (stateCallback != null) stateCallback.onDidFinishLoadingMap();
  }

  @Override
  public void addLayer(Layer layer) {
    addLayerAt(layer, layers.size());
  }

  @Override
  public void addLayerBelow(Layer layer, String below) {
    int index = indexOf(below);
    addLayerAt(layer, index < 0 ? layers.size() : index);
  }

  @Override
  public void addLayerAbove(Layer layer, String above) {
    int index = indexOf(above);
    addLayerAt(layer, index < 0 ? layers.size() : index + 1);
  }

  @Override
  public void addLayerAt(Layer layer, int index) {
    if (getLayer(layer.getId()) != null) {
      throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
    }
    layers.add(Math.max(0, Math.min(index, layers.size())), layer);
  }

  private int indexOf(String layerId) {
    for (int i = 0; i < layers.size(); i++) {
      if (layers.get(i).getId().equals(layerId)) return i;
    }
    return -1;
  }

  @Override
  public List<Layer> getLayers() {
    return new ArrayList<>(layers);
  }

  @Override
  public Layer getLayer(String layerId) {
    int index = indexOf(layerId);
    return index < 0 ? null : layers.get(index);
  }

  @Override
  public boolean removeLayer(String layerId) {
    int index = indexOf(layerId);
    return index >= 0 && removeLayerAt(index);
  }

  @Override
  public boolean removeLayer(Layer layer) {
    return layers.remove(layer);
  }

  @Override
  public boolean removeLayerAt(int index) {
    if (index < 0 || index >= layers.size()) return false;
    layers.remove(index);
    return true;
  }

  @Override
  public void addSource(Source source) {
    if (sources.containsKey(source.getId())) {
      throw new CannotAddSourceException("Source " + source.getId() + " already exists");
    }
    sources.put(source.getId(), source);
  }

  @Override
  public List<Source> getSources() {
    return new ArrayList<>(sources.values());
  }

  @Override
  public Source getSource(String sourceId) {
    return sources.get(sourceId);
  }

  @Override
  public boolean removeSource(String sourceId) {
    // A source still used by a layer stays, as in the native map.
    for (Layer layer : layers) {
      if (sourceId.equals(layer.getSourceId())) return false;
    }
    return sources.remove(sourceId) != null;
  }

  @Override
  public boolean removeSource(Source source) {
    return removeSource(source.getId());
  }

  @Override
  public void setTransitionOptions(TransitionOptions transitionOptions) {
    this.transitionOptions = transitionOptions;
  }

  @Override
  public TransitionOptions getTransitionOptions() {
    return transitionOptions;
  }

  @Override
  public void addImages(Image[] images) {
    for (Image image : images) {
      try {
        // Only name, size and pixels are kept; the image's pixel ratio and SDF flag, which
        // MapLibre passes to the native map, are dropped.
        byte[] buffer = (byte[]) field(image, "buffer");
        Bitmap bitmap = Bitmap.createBitmap((int) field(image, "width"), (int) field(image, "height"),
                Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
        this.images.put((String) field(image, "name"), bitmap);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static Object field(Image image, String name) throws ReflectiveOperationException {
    Field f = Image.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(image);
  }

  @Override
  public Bitmap getImage(String name) {
    return images.get(name);
  }

  @Override
  public void removeImage(String name) {
    images.remove(name);
  }

  /**
   * The features of the GeoJSON sources of the given layers that lie under the pixel: points within
   * a touch radius, lines within their half width (at least the touch radius), topmost layer first.
   */
  @Override
  public List<Feature> queryRenderedFeatures(PointF coordinates, String[] layerIds, Expression filter) {
    // The filter is ignored, as are each layer's own filter and visibility; features come straight
    // from the GeoJSON source, so a feature under two layers of one source is listed twice.
    // MapLibre queries what was actually rendered.
    List<Feature> result = new ArrayList<>();
    List<String> wanted = layerIds == null ? null : Arrays.asList(layerIds);
    for (int i = layers.size() - 1; i >= 0; i--) {
      Layer layer = layers.get(i);
      if (wanted != null && !wanted.contains(layer.getId())) continue;
      Source source = sources.get(layer.getSourceId());
      if (!(source instanceof GeoJsonSource)) continue;
      for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
        if (hits(feature, coordinates)) result.add(feature);
      }
    }
    return result;
  }

  /** A screen rectangle in the map's density-independent units, as the tap on a map looks it up. */
  @Override
  public RectF getDensityDependantRectangle(RectF rectangle) {
    return new RectF(rectangle.left / pixelRatio, rectangle.top / pixelRatio, rectangle.right / pixelRatio, rectangle.bottom / pixelRatio);
  }

  /** None: the legacy marker and shape annotations are not kept (the app draws through the plugin's sources). */
  @Override
  public long[] queryPointAnnotations(RectF rectangle) {
    return new long[0];
  }

  @Override
  public long[] queryShapeAnnotations(RectF rectangle) {
    return new long[0];
  }

  private boolean hits(Feature feature, PointF at) {
    float radius = HIT_RADIUS * pixelRatio;
    if (feature.geometry() instanceof Point) {
      Point p = (Point) feature.geometry();
      PointF px = pixelForLatLng(new LatLng(p.latitude(), p.longitude()));
      return Math.hypot(px.x - at.x, px.y - at.y) <= radius;
    }
    if (feature.geometry() instanceof LineString) {
      if (feature.hasProperty("line-width")) {
        radius = Math.max(radius, feature.getNumberProperty("line-width").floatValue() * pixelRatio / 2);
      }
      List<Point> points = ((LineString) feature.geometry()).coordinates();
      for (int i = 1; i < points.size(); i++) {
        PointF a = pixelForLatLng(new LatLng(points.get(i - 1).latitude(), points.get(i - 1).longitude()));
        PointF b = pixelForLatLng(new LatLng(points.get(i).latitude(), points.get(i).longitude()));
        double len2 = Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2);
        double t = len2 == 0 ? 0 : clamp(((at.x - a.x) * (b.x - a.x) + (at.y - a.y) * (b.y - a.y)) / len2, 0, 1);
        if (Math.hypot(a.x + t * (b.x - a.x) - at.x, a.y + t * (b.y - a.y) - at.y) <= radius) return true;
      }
    }
    return false;
  }

  // Settings kept for reading back; nothing is rendered or fetched from them.

  @Override
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  @Override
  public boolean getDebug() {
    return debug;
  }

  @Override
  public void setReachability(boolean status) {
  }

  @Override
  public void setApiBaseUrl(String baseUrl) {
  }

  @Override
  public void setPrefetchTiles(boolean enable) {
  }

  @Override
  public void setPrefetchZoomDelta(int delta) {
  }

  @Override
  public float getPixelRatio() {
    return pixelRatio;
  }

  @Override
  public void triggerRepaint() {
  }

  public interface ViewCallback {
    Bitmap getViewContent();
  }

  interface StyleCallback {
    void onWillStartLoadingMap();

    void onDidFinishLoadingStyle();
  }

  interface StateCallback extends StyleCallback {
    void onCameraWillChange(boolean animated);

    void onCameraIsChanging();

    void onCameraDidChange(boolean animated);

    void onDidFinishLoadingMap();

    void onDidFailLoadingMap(String error);
  }
}
