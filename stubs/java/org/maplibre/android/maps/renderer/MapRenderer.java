// Stand-in for MapLibre's org.maplibre.android.maps.renderer.MapRenderer (android-sdk 11.13.5), the
// OpenGL renderer bound to the native map. Under Robolectric there is no GL surface: the renderer's
// view is a plain View that draws nothing, and the surface counts as created at once, so the MapView
// builds its map as it does when a real surface appears.
package org.maplibre.android.maps.renderer;

import android.content.Context;
import android.view.View;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;

public class MapRenderer implements MapRendererScheduler {

  public enum RenderingRefreshMode {
    WHEN_DIRTY,
    CONTINUOUS,
  }

  private final View view;
  private RenderingRefreshMode renderingRefreshMode = RenderingRefreshMode.WHEN_DIRTY;

  private MapRenderer(Context context) {
    view = new View(context);
  }

  public static MapRenderer create(MapLibreMapOptions options, Context context, Runnable initCallback) {
    MapRenderer renderer = new MapRenderer(context);
    initCallback.run();
    return renderer;
  }

  public View getView() {
    return view;
  }

  public void onStart() {
  }

  public void onPause() {
  }

  public void onResume() {
  }

  public void onStop() {
  }

  public void onDestroy() {
  }

  public void setRenderingRefreshMode(RenderingRefreshMode mode) {
    renderingRefreshMode = mode;
  }

  public RenderingRefreshMode getRenderingRefreshMode() {
    return renderingRefreshMode;
  }

  public void setOnFpsChangedListener(MapLibreMap.OnFpsChangedListener listener) {
  }

  public void setMaximumFps(int maximumFps) {
  }

  public void setSwapBehaviorFlush(boolean flush) {
  }

  @Override
  public void requestRender() {
  }

  @Override
  public void queueEvent(Runnable runnable) {
    // Runs the event later on the main thread through the view's queue, unlike MapLibre, which
    // runs queued events on its render thread.
    view.post(runnable);
  }

  @Override
  public void waitForEmpty() {
  }
}
