/*
 * Shows a single info bubble for map markers, drawn as a symbol in this manager's own MapLibre
 * symbol annotation layer. showInfoWindow looks up the engine marker behind a symbol and asks the
 * controller's adapter for a content view. It renders that view to a bitmap with a bubble
 * background, registers it in the style as "tooltip-" plus the marker id, and then places or
 * updates one symbol above the marker icon. mInfoWindowSymbol and mSelectedMarker are the shared
 * state, and hideInfoWindow and deleteAll clear both of them. flagAsInfoWindowTriggered and
 * clearInfoWindowIfNeeded work together so that one clear request passes without hiding the
 * bubble.
 */
package com.fenvelin.libs.maps.impl.mapbox.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.carto.mapview.mapbox.R;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.impl.mapbox.markers.MapboxMarker;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.util.android.DPI;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.plugins.annotation.Symbol;
import org.maplibre.android.plugins.annotation.SymbolManager;
import org.maplibre.android.plugins.annotation.SymbolOptions;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.sources.GeoJsonOptions;

public class InfoWindowManager extends SymbolManager {

  /**
   * The one bubble symbol; while it is null, the next showInfoWindow creates a new symbol instead
   * of updating an existing one.
   */
  private Symbol mInfoWindowSymbol;
  private GMarker mSelectedMarker;
  /**
   * Set by flagAsInfoWindowTriggered and consumed by the next clearInfoWindowIfNeeded call.
   */
  private boolean mInfoWindowJustTriggered;
  private MapboxControllerImpl mMapbox;

  public InfoWindowManager(MapboxControllerImpl map, MapView mapView, MapLibreMap map1, Style style) {
    super(mapView, map1, style);
    mMapbox = map;

    setupConfig();
  }

  public InfoWindowManager(MapboxControllerImpl map, MapView mapView, MapLibreMap map1, Style style, String layerId, String sourceId) {
    super(mapView, map1, style, layerId, sourceId);
    mMapbox = map;

    setupConfig();
  }

  public InfoWindowManager(MapboxControllerImpl map, MapView mapView, MapLibreMap map1, Style style, String layerId, String sourceId, GeoJsonOptions geoJsonOptions) {
    super(mapView, map1, style, layerId, sourceId, geoJsonOptions);
    mMapbox = map;

    setupConfig();
  }

  /**
   * Overlap and ignore-placement let the bubble draw over other symbols instead of being dropped
   * by collision checks; this applies to every symbol in this manager's layer.
   */
  private void setupConfig() {
    setIconAllowOverlap(true);
    setIconIgnorePlacement(true);
    setTextIgnorePlacement(true);
  }

  public void flagAsInfoWindowTriggered() {
    mInfoWindowJustTriggered = true;
  }

  /**
   * A symbol of a different marker hides the current bubble first, while the same marker keeps the
   * existing symbol and only refreshes its image and offset.
   */
  public void showInfoWindow(Symbol marker) {
    // Need to verify if we need to switch the info window between 2 markers
    GMarker parentMarker = (GMarker) mMapbox.findMarker(marker, false);
    if(mSelectedMarker != null) {
      boolean sameMarker = (mSelectedMarker == parentMarker);
      if(!sameMarker) {
        hideInfoWindow();
      }
    }
    // Set even when null, so a symbol the controller does not know leaves nothing selected.
    mSelectedMarker = parentMarker;

    if(parentMarker == null) {
      // For some reason, this symbol was not created by the markers engine
      return;
    }

    LatLng position = marker.getLatLng();
    // Checked after selection, so with no adapter the marker still counts as selected even though
    // no bubble is drawn.
    if(mMapbox.getInfoWindowAdapter() == null) {
      // No adapter set, specifically do not show info windows for this map
      return;
    }
    View view = mMapbox.getInfoWindowAdapter().getInfoWindowContents(parentMarker);
    if(view==null) {
      // A blank view still gets the bubble background in loadBitmapFromView.
      view = new View(App.getApplication());
    }
    Bitmap bitmap = loadBitmapFromView(view);

    Style mapStyle = mMapbox.getStyle();
    if(mapStyle != null) {
      // Removing first makes the freshly rendered content replace what an earlier showing of this
      // marker left under the same id.
      mapStyle.removeImage("tooltip-"+(parentMarker).getUniqueID());
      mapStyle.addImage("tooltip-"+(parentMarker).getUniqueID(), bitmap);
    }

    // mSelectedMarker equals parentMarker here, and the cast needs it to be a MapboxMarker.
    Float[] pixelOffsets = getOffsetsForInfoWindow((MapboxMarker) mSelectedMarker, bitmap);

    if(mInfoWindowSymbol == null) {
      // layer does not exist yet, create it

      mInfoWindowSymbol = create(new SymbolOptions()
          .withIconAnchor(Property.ICON_ANCHOR_TOP_LEFT)
          .withIconImage("tooltip-"+parentMarker.getUniqueID())
          .withLatLng(position)
          .withIconOffset(pixelOffsets));
    } else {
      // This branch is reached only for the same marker, because a different one was hidden above
      // and that nulled the symbol, so the position is left as it is.
      mInfoWindowSymbol.setIconOffset(new PointF(pixelOffsets[0], pixelOffsets[1]));
      mInfoWindowSymbol.setIconImage("tooltip-" + parentMarker.getUniqueID());
      update(mInfoWindowSymbol);
    }
  }

  public void hideInfoWindow() {
    if(mInfoWindowSymbol != null) {
      // The symbol is deleted before its image is removed, and the selected marker's id is read
      // before both fields are cleared.
      delete(mInfoWindowSymbol);

      Style mapStyle = mMapbox.getStyle();
      if(mapStyle != null) {
        mapStyle.removeImage("tooltip-"+mSelectedMarker.getUniqueID());
      }

      mInfoWindowSymbol = null;
      mSelectedMarker = null;
    }
  }

  @Override
  public void deleteAll() {
    // Clearing the references lets the next showInfoWindow create a new symbol instead of updating
    // one that was deleted.
    super.deleteAll();
    mInfoWindowSymbol = null;
    mSelectedMarker = null;
  }

  /**
   * UNSPECIFIED lets the view take its natural size, and the layout at that size gives it bounds
   * to draw into; Bitmap.createBitmap rejects a zero width or height.
   */
  public static Bitmap loadBitmapFromView(View view) {
    // Replaces any background the adapter set on the view.
    view.setBackgroundResource(R.drawable.bubble_full);
    int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    view.measure(measureSpec, measureSpec);

    Bitmap bitmap = Bitmap.createBitmap(
        view.getMeasuredWidth(),
        view.getMeasuredHeight(),
        Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(bitmap);
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    view.draw(canvas);
    return bitmap;
  }

  /**
   * Returns the selected marker, which can be set even when no bubble is drawn because no adapter
   * exists.
   */
  public Object triggerInfoWindow() {
    return mSelectedMarker;
  }

  /**
   * Icon and bubble sizes go through DPI.toDPI; the offset moves from the anchor to the icon's
   * top-left, centers the bubble over the icon and lifts it by its height plus 10. Example: icon
   * 40x60, true anchor (0.5, 1), bubble 100x50 gives a marker offset of (-20, -60), then offsetX =
   * -20+20-50 = -50 and offsetY = -60-50-10 = -120, used with a top-left icon anchor.
   */
  private Float[] getOffsetsForInfoWindow(MapboxMarker marker, Bitmap infoWindowBitmap) {
    double markerIconWidth = marker.getIcon() != null ? DPI.toDPI (marker.getIcon().getWidth()) : 0;
    double markerIconHeight = marker.getIcon() != null ? DPI.toDPI(marker.getIcon().getHeight()) : 0;
    double infoWindowIconWidth = DPI.toDPI(infoWindowBitmap.getWidth());
    double infoWindowIconHeight = DPI.toDPI(infoWindowBitmap.getHeight());
    Float[] markerOffset;

    if(marker != null && marker.getIcon()!=null) {
      float iconOffsetX = (float)(markerIconWidth * marker.getTrueAnchor().x);
      float iconOffsetY = (float)(markerIconHeight * marker.getTrueAnchor().y);
      markerOffset = new Float[] {-iconOffsetX, -iconOffsetY};
    } else {
      // Without an icon, both icon sizes are 0 and the raw anchor values are used as the offset.
      markerOffset = new Float[] {(float)marker.getAnchor().x, (float)marker.getAnchor().y};
    }
    float offsetX = (float) (markerOffset[0] + (markerIconWidth / 2) + (-infoWindowIconWidth / 2));
    float offsetY = (float) (markerOffset[1] - infoWindowIconHeight - 10);
    return new Float[] {offsetX, offsetY};
  }

  public void clearInfoWindowIfNeeded() {
    if(!mInfoWindowJustTriggered) {
      hideInfoWindow();
    } else {
      mInfoWindowJustTriggered = false;
    }
  }
}
