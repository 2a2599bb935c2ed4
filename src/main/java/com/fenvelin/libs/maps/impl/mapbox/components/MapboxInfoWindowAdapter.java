/*
 * Pairs a Mapbox controller with the generic info-window adapter it uses and exposes both through
 * getters, with no further logic.
 */
package com.fenvelin.libs.maps.impl.mapbox.components;

import com.fenvelin.libs.maps.components.GInfoWindowAdapter;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;

public class MapboxInfoWindowAdapter {
  private MapboxControllerImpl mMapboxInstance;
  private GInfoWindowAdapter mAdapter;

  /**
   * Both references are stored exactly as given.
   */
  public MapboxInfoWindowAdapter(MapboxControllerImpl instance, GInfoWindowAdapter adapter) {
    mMapboxInstance = instance;
    mAdapter = adapter;
  }

  public GInfoWindowAdapter getAdapter() {
    return mAdapter;
  }

  public MapboxControllerImpl getMapBoxInstance() {
    return mMapboxInstance;
  }
}
