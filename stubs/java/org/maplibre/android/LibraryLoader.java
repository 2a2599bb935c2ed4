// Stand-in for MapLibre's org.maplibre.android.LibraryLoader (android-sdk 11.13.5), which loads
// libmaplibre.so. The native side is replaced by plain Java stand-ins here, so there is nothing to load.
package org.maplibre.android;

public abstract class LibraryLoader {

  public static void load() {
  }

  public abstract void load(String name);
}
