// Stand-in for MapLibre's org.maplibre.android.net.NativeConnectivityListener (android-sdk 11.13.5),
// which passes connectivity changes to the native file source. There is no native file source here
// (tiles are not fetched), so a change has nowhere to go.
package org.maplibre.android.net;

class NativeConnectivityListener implements ConnectivityListener {

  @Override
  public void onNetworkStateChanged(boolean connected) {
  }
}
