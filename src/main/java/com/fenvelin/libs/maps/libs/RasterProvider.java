/*
 * Tile store read and written by x, y and zoom, as raw bytes.
 */
package com.fenvelin.libs.maps.libs;

public interface RasterProvider {

    String name();
    byte[] tileOpen(int xtile, int ytile, int zoom);
    boolean tileExists(int xtile, int ytile, int zoom);
    boolean tileSave(byte[] bytes, int xtile, int ytile, int zoom, boolean replace);
    byte[] tileLoad(int xtile, int ytile, int zoom);
}
