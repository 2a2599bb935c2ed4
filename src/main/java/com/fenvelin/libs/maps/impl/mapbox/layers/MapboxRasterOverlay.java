/*
 * Shows a raster layer as a MapLibre raster source and layer whose tiles come from an HTTP server
 * on localhost at the controller's port. setMap attaches by calling bindToStyle and registering
 * the parent layer, and it detaches by removing both style objects. The alpha is kept in a field
 * and applied whenever a layer exists or is created. z-index is not supported: setting it does
 * nothing and reading it returns 0.
 */
package com.fenvelin.libs.maps.impl.mapbox.layers;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.layers.GRasterOverlay;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.TransitionOptions;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;

public class MapboxRasterOverlay implements GRasterOverlay {

  private static final String SUFFIX_LAYER = "_layer";
  private static final String SUFFIX_SOURCE = "_source";
  private static final int TILE_SIZE = 256;

  /**
   * Set only when bindToStyle created them, and cleared on detach.
   */
  private RasterLayer rasterLayer;
  private RasterSource rasterSource;
  private GMap map = null;
  private String name = "";
  private float alpha = 1.0f;

  private com.fenvelin.libs.maps.layers.RasterLayer parent;

  public MapboxRasterOverlay(com.fenvelin.libs.maps.layers.RasterLayer parent) {
    this.parent = parent;
  }

  @Override
  public void setZIndex(int zIndex) {
  }

  @Override
  public int getZIndex() {
    return 0;
  }

  /**
   * Detaching removes the style layer and source before unregistering; if there is no map,
   * nothing happens at all, and without a style only the unregistering is done.
   */
  @Override
  public void setMap(GMap map) {
    // Remove if set
    if(map == null) {
      if(this.map == null) {
        return;
      }
      Style style = ((MapLibreMap) this.map.getNative()).getStyle();
      if (rasterLayer != null) {
        if (style != null) {
          style.removeLayer(rasterLayer);
        }
        rasterLayer = null;
      }
      if (rasterSource != null) {
        if (style != null) {
          style.removeSource(rasterSource);
        }
        rasterSource = null;
      }

      if(this.map != null) {
        if (((MapboxControllerImpl) this.map).getOverlaysVector().contains(parent)) {
          this.map.removeOverlay(parent);
        }
        this.map = null;
      }
      return;
    }

    // Switch to the new map if another one is set
    if(this.map != null && (this.map != map)) {
      // Remove first
      setMap(null);
      // The second call finds this.map null and takes the attach path.
      setMap(map);
      return;
    }

    this.map = map;
    this.bindToStyle();

    if(!((MapboxControllerImpl)this.map).getOverlaysVector().contains(parent)) {
      this.map.addOverlay(parent);
    }
  }

  public void bindToStyle() {
    String name = this.parent.getName();
    String url = "http://localhost:"+ ((MapboxControllerImpl)this.map).getPort()+"/"+name+ SUFFIX_LAYER+"/{z}/{x}/{y}.png";
    TileSet tileSet = new TileSet("tileset", url);

    // The time-based suffix gives binds made at least a second apart different source ids, so the
    // getSource check below passes on a later rebind.
    String sourceName = name + SUFFIX_SOURCE + "_"+ new SimpleDateFormat("yyyymmDDHHmmss").format(new Date());
    String layerName = name + SUFFIX_LAYER;
    Style style = ((MapLibreMap)this.map.getNative()).getStyle();
    if(style != null) {
      if(style.getSource(sourceName) == null) {
        rasterSource = new RasterSource(sourceName, tileSet, TILE_SIZE);
        style.addSource(rasterSource);
      }

      // If a layer with this name is already in the style, it is left in place and rasterLayer is
      // not set.
      if(style.getLayer(layerName) == null) {
        rasterLayer = new RasterLayer(layerName, sourceName);

        style.addLayer(rasterLayer);

        // A zero-length transition makes the opacity apply at once instead of fading.
        rasterLayer.setRasterOpacityTransition(new TransitionOptions(0, 0));
        rasterLayer.setProperties(PropertyFactory.rasterOpacity(alpha));
      }
    }
  }

  @Override
  public GMap getMap() {
    return map;
  }

  @Override
  public void remove() {
    setMap(null);
  }

  @Override
  public void clearTileCache() {
    // Reset map to force reload of the tiles
    MapboxControllerImpl mapbox = (MapboxControllerImpl)this.map;
    // The map is read before detaching, because detaching nulls it, so the same map can be passed
    // back.
    GMap map = this.getMap();
    this.parent.setMap(null);
    this.parent.setMap(map);
  }

  @Override
  public void setAlpha(float alpha) {
    // Stored even without a layer, so bindToStyle applies it when the layer is created.
    this.alpha = alpha;
    if(rasterLayer != null) {
      rasterLayer.setRasterOpacityTransition(new TransitionOptions(0, 0));
      rasterLayer.setProperties(PropertyFactory.rasterOpacity(this.alpha));
    }
  }

  @Override
  public float getAlpha() {
    return alpha;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Object getNative() {
    return null;
  }
}
