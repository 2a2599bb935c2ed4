/*
 * Overlay wrapper for an object layer. Attaching registers the parent layer in the controller's
 * overlay list, and z-index changes are copied to each marker of the parent. Alpha is only stored.
 * The map must be a MapboxControllerImpl, since setMap casts to it.
 */
package com.fenvelin.libs.maps.impl.mapbox.layers;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.layers.GVectorOverlay;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.util.GLog;

public class MapboxObjectOverlay implements GVectorOverlay {

  private GMap mMap = null;
  private int mZIndex;
  private float mAlpha = 1.0f; // Initially visible
  private String mName = "";
  private ObjectLayer mParent;

  public MapboxObjectOverlay(ObjectLayer parent) {
    mParent = parent;
  }

  /**
   * The z-index is pushed to every marker of the parent layer.
   */
  @Override
  public void setZIndex(int zIndex) {
    mZIndex = zIndex;
    for(int i=0; i<mParent.getMarkers().size(); i++) {
      mParent.getMarkers().get(i).setZIndex(mZIndex);
    }
  }

  @Override
  public int getZIndex() {
    return mZIndex;
  }

  @Override
  public void setMap(GMap map) {
    // Remove if set
    if(map == null) {
      // Detaching with no map does nothing, and the parent is removed only if the controller still
      // lists it.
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
      // The second call finds mMap null and falls through to the attach path.
      setMap(map);
      return;
    }

    mMap = map;

    // The containment check keeps a repeated setMap with the same map from registering the parent
    // twice.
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

    GLog.i(this, "Cannot change alpha opacity for object layers");
    // TODO: Find a way to do it for markers?
  }

  @Override
  public float getAlpha() {
    return mAlpha;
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
