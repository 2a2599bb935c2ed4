/*
 * Overlay wrapper for a vector layer. setMap only registers or unregisters the parent layer with
 * the controller. Alpha is applied directly to the style layers that the parent's style marks as
 * overlay layers. Only StyledVectorLayer parents have that list, and for other parents alpha is
 * just stored. z-index is stored and logged as unsupported.
 */
package com.fenvelin.libs.maps.impl.mapbox.layers;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.layers.GVectorOverlay;
import com.fenvelin.libs.maps.layers.StyledVectorLayer;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.stylejson.StyleMergerUtils;
import com.fenvelin.libs.util.GLog;

import java.util.Arrays;
import java.util.List;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.layers.TransitionOptions;

public class MapboxVectorOverlay implements GVectorOverlay {

  private GMap mMap = null;
  private int mZIndex;
  private float mAlpha = 1.0f; // Initially visible
  private String mName = "";
  private VectorLayer mParent;
  /**
   * Style layer ids from StyleMergerUtils.layersAsOverlay; null when the parent is not styled or
   * that call returns null.
   */
  private List<String> mLayersAsOverlay;

  public MapboxVectorOverlay(VectorLayer parent) {
    mParent = parent;
    if(parent instanceof StyledVectorLayer) {
      String[] layersAsOverlay = StyleMergerUtils.layersAsOverlay(((StyledVectorLayer) parent).getStyle());
      if(layersAsOverlay != null) {
        // Arrays.asList gives a fixed-size view over the array, and it is used here only for
        // contains.
        mLayersAsOverlay = Arrays.asList(layersAsOverlay);
      }
    }
  }

  @Override
  public void setZIndex(int zIndex) {
    mZIndex = zIndex;
    GLog.i(this, "Cannot change zIndex for vector layers");
  }

  @Override
  public int getZIndex() {
    return mZIndex;
  }

  @Override
  public void setMap(GMap map) {
    // Remove if set
    if(map == null) {
      if(mMap != null) {
        if(((MapboxControllerImpl)mMap).getOverlaysVector().contains(mParent)) {
          mMap.removeOverlay(mParent);
        }
        mMap = null;
      }
      return;
    }

    // Switch to the new map if another one is set
    if(mMap != null && (mMap != map)) {
      // Remove first
      setMap(null);
      // The second call finds mMap null and goes to the attach path.
      setMap(map);
      return;
    }

    mMap = map;

    // The check keeps repeated attaches to the same map from adding the parent twice.
    if(!((MapboxControllerImpl)map).getOverlaysVector().contains(mParent)) {
      mMap.addOverlay(mParent);
    }
  }

  @Override
  public GMap getMap() {
    return mMap;
  }

  @Override
  public void remove() {
    setMap(null);
  }

  @Override
  public void setAlpha(float alpha) {
    mAlpha = alpha;

    if(mLayersAsOverlay == null) {
      // not styled, cannot set opacity, cannot be unmerged
      return;
    }

    // Without a map there is no style to update; the stored alpha is kept.
    if(mMap == null) {
      return;
    }
    Style style = ((MapLibreMap)mMap.getNative()).getStyle();
    if(style == null) {
      return;
    }

    // Walks every layer in the style and changes only the listed ones; listed layers of types
    // other than fill, line and symbol are left as they are.
    for(Layer layer : style.getLayers()) {
      if(!mLayersAsOverlay.contains(layer.getId())) {
        continue;
      }
      if(layer instanceof FillLayer) {
        changeFillLayerOpacity((FillLayer)layer);
      } else if(layer instanceof LineLayer) {
        changeLineLayerOpacity((LineLayer)layer);
      } else if(layer instanceof SymbolLayer) {
        changeSymbolLayerOpacity((SymbolLayer)layer);
      }
    }
  }


  @Override
  public float getAlpha() {
    return mAlpha;
  }

  private void changeFillLayerOpacity(FillLayer layer) {
    // Zero-length transitions make the new opacity show at once instead of animating.
    layer.setFillOpacityTransition(new TransitionOptions(0, 0));
    layer.setProperties(PropertyFactory.fillOpacity(mAlpha));
  }

  private void changeLineLayerOpacity(LineLayer layer) {
    layer.setLineOpacityTransition(new TransitionOptions(0, 0));
    layer.setProperties(PropertyFactory.lineOpacity(mAlpha));
  }

  private void changeSymbolLayerOpacity(SymbolLayer layer) {
    layer.setTextOpacityTransition(new TransitionOptions(0, 0));
    layer.setIconOpacityTransition(new TransitionOptions(0, 0));
    // Symbols get both icon and text opacity, so labels fade along with their icons.
    layer.setProperties(PropertyFactory.iconOpacity(mAlpha));
    layer.setProperties(PropertyFactory.textOpacity(mAlpha));
  }

  @Override
  public Object getNative() {
    return null;
  }

  /**
   * Sets the map without registering the parent, unlike setMap.
   */
  public void putMap(GMap map) {
    mMap = map;
  }

  @Override
  public void setName(String name) {
    mName = name;
  }

  @Override
  public String getName() {
    return mName;
  }

}
