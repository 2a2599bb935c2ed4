/*
 * A map type that serves nothing: it has no URL or HTTP agent, no tile ever exists, loads and
 * opens give null, and saves report failure, all under the fixed name CleanMapType.
 */
package com.fenvelin.libs.maps.maptypes;

public class CleanMapType extends RasterMapType {

	public CleanMapType() {
		super("empty_map_type");
	}

	@Override
	public String name() {
		return "CleanMapType";
	}

	@Override
	public String getMapTileURL(int x, int y, int zoom) {
		return null;
	}

	@Override
	public String getHttpAgent() {
		return null;
	}
	
	@Override
	public boolean tileExists(int x, int y, int z) {
		return false;
	}

	@Override
	public byte[] tileLoad(int x, int y, int z) {
		return null;
	}

	@Override
	public byte[] tileOpen(int x, int y, int z) {
		return null;
	}

	@Override
	public boolean tileSave(byte[] data, int x, int y, int z, boolean force) {
		return false;
	}

}
