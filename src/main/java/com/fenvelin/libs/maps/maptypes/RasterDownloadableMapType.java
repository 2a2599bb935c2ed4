/*
 * Puts a persistent tile cache in front of the raster download path and chooses between cache,
 * network and lower-zoom extrapolation according to connectivity. getTile checks the
 * TileCacheManager cache first. Offline, it answers from cached lower zooms or with the
 * NO_TILE_OFFLINE sentinel; online, it downloads each valid tile and saves it through downloadTile
 * and tileSave. tilePersist drives area downloads with retries, fetching straight from the URL and
 * storing into the given GAreaDownload. The sentinels are compared by reference, so a missing tile
 * is signalled only by returning the shared arrays themselves.
 */
package com.fenvelin.libs.maps.maptypes;

import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.maps.GTile;
import com.fenvelin.libs.maps.cache.GAreaDownload;
import com.fenvelin.libs.maps.impl.fenvelin.cache.TileCacheManager;
import com.fenvelin.libs.maps.libs.PersistentRasterProvider;
import com.fenvelin.libs.maps.maptypes.store.NoTileStore;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.exceptions.HttpException;
import com.fenvelin.libs.util.exceptions.HttpNotFoundException;

public abstract class RasterDownloadableMapType extends RasterMapType implements PersistentRasterProvider {

	private static final int MAPS_DOWNLOAD_TIMEOUT = 30;

	/**
	 * Sentinel returned when a tile is not cached and the network may not be used; it is kept
	 * distinct from NO_TILE_DATA, which is returned after a failed fetch or lookup.
	 */
	protected static byte[] NO_TILE_OFFLINE = NoTileStore.createNoTileOffline();

	/**
	 * Reported by isDownloadable; it stays false until setDownloadable is called.
	 */
	protected boolean mDownloadable;

	public RasterDownloadableMapType(String name) {
		super(name);

	}


	/**
	 * Makes up to tileRetries + 1 download attempts (3 with the default preference "2") and stops
	 * at the first one checkTile accepts. A non-numeric preference makes parseInt throw
	 * NumberFormatException. A 404 propagates as HttpNotFoundException, a 403 ends the retries and
	 * the method returns false, and other HTTP errors are retried.
	 */
	@Override
	public boolean tilePersist(GAreaDownload cachingArea, int x, int y, int z, boolean eraseExisting) throws HttpNotFoundException {

		byte[] data = null;

		boolean errorRetrievingTile = true;

		GLog.v(this, "tilePersists for "+x+","+y+","+z+" - BEGIN");

		int MAPS_DOWNLOAD_TILE_RETRIES_COUNT = Integer.parseInt(App.getPreferences().getString("app.debug.tileRetries", "2"));

		for (int i = 0; errorRetrievingTile && i <= MAPS_DOWNLOAD_TILE_RETRIES_COUNT; i++) {
			GLog.v(this, "tilePersists for "+x+","+y+","+z+" - tileLoad - try "+i);
			try {
				data = this.tileLoad(x, y, z, true, true);
				errorRetrievingTile = !checkTile(data);
			} catch (HttpException e) {
				if (e.getCode() == 404 || e.getCode() == 403) {
					GLog.v(this, "error "+e.getCode()+" - aborting this tile");
					if (e.getCode() == 404) {
						throw (HttpNotFoundException) e;
					} else {
						// Pushing i past the limit ends the loop with errorRetrievingTile still
						// true, so the method falls through to the failure branch.
						i = MAPS_DOWNLOAD_TILE_RETRIES_COUNT + 1;
						continue;
					}
				}
			}
		}

		if (!errorRetrievingTile && data != null) {

			GLog.v(this, "tilePersists for "+x+","+y+","+z+" - Build a tile with the data contents (size: "+data.length+")");
			GTile tile = new GTile(x, y, z, this);
			tile.contents = data;

			GLog.v(this, "tilePersists for "+x+","+y+","+z+" - Tile built successfully");
			try {
				boolean ret = TileCacheManager.instance().storeTile(cachingArea, tile, eraseExisting, true);

				GLog.v(this, "tilePersists for "+x+","+y+","+z+" - storeTile() returns "+ret);

				return ret;
			} catch (SQLiteConstraintException e) {
				GLog.w(this, "tilePersists for "+x+","+y+","+z+" - Failed at storeTile()", e);
				return true;
			} catch (Exception e) {
				GLog.w(this, "tilePersists for "+x+","+y+","+z+" - Failed at storeTile()", e);
				e.printStackTrace();
				return false;
			}
		} else {
			GLog.v(this, "tilePersists for "+x+","+y+","+z+" - Failed Tile after "+MAPS_DOWNLOAD_TILE_RETRIES_COUNT+" tries");
			return false;
		}
	}

	/**
	 * Cache-first load for generic callers: extrapolation is allowed, and HTTP errors become null.
	 */
	@Override
	public byte[] tileLoad(int x, int y, int z) {
		try {
			return this.tileLoad(x, y, z, true, false);
		} catch (HttpException e) {
			return null;
		}
	}

	/**
	 * forceDownload goes straight to the URL with MAPS_DOWNLOAD_TIMEOUT, skipping the cache, the
	 * connectivity check and extrapolation; otherwise getTile decides using current connectivity.
	 * HttpException is rethrown so tilePersist can act on the status code, and any other failure
	 * gives null.
	 */
	public byte[] tileLoad(int x, int y, int z, boolean cacheEnabled, boolean forceDownload) throws HttpException {



		try {
			if (forceDownload) {
				String tilename = this.getMapTileURL(x, y, z);
				GLog.v("IGNFRMapType", "Getting "+tilename);
				return HttpUtils.download(tilename, MAPS_DOWNLOAD_TIMEOUT, true);
			} else {
				return this.getTile(x, y, z, true);
				
			}
		} catch (HttpException httpException) {
			throw httpException;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unlike the base version, the start zoom is forced below z, so this also serves zooms at or
	 * under the source maximum. Lookups pass online_fetch through. Example: with source max 18 and
	 * z = 17, the search starts at 16. An offline sentinel from the lookups is returned unchanged,
	 * while null or NO_TILE_DATA give NO_TILE_DATA.
	 */
	protected byte[] getTileFromPreviousZoomLevel(int x, int y, int z, boolean online_fetch) throws Exception{

		int lookup_z = getSourceMaxZoomLevel();
		if (lookup_z >= z) lookup_z = z-1;

		int[] lookup_tile_coordinates = tileCoordinatesForZoom(new int[] {x, y}, lookup_z, z);
		byte[] lookup_bytes = getTile(lookup_tile_coordinates[0], lookup_tile_coordinates[1], lookup_z, false, online_fetch);
		if (lookup_bytes == null || lookup_bytes == NO_TILE_DATA || lookup_bytes == NO_TILE_OFFLINE) {
			int current_z = lookup_z;
			int iteration = 0;
			while (current_z > getMinZoomLevel() && (iteration < getExtrapolationLimit())) {
				lookup_tile_coordinates = tileCoordinatesForZoom(new int[]{x, y}, current_z, z);
				byte[] current_bytes = getTile(lookup_tile_coordinates[0], lookup_tile_coordinates[1], current_z, false, online_fetch);

				if (current_bytes != null && current_bytes != NO_TILE_DATA && current_bytes != NO_TILE_OFFLINE) {
					lookup_z = current_z;
					lookup_bytes = current_bytes;
					break;
				}
				iteration++;
				current_z--;
			}
		}
		if (lookup_bytes != null && lookup_bytes != NO_TILE_DATA) {
			if (lookup_bytes == NO_TILE_OFFLINE) {
				return NO_TILE_OFFLINE;
			}
			Bitmap rasterized_tile = BitmapFactory.decodeByteArray(lookup_bytes, 0, lookup_bytes.length);


			// Crop size follows the decoded tile's width instead of a fixed 256; for a 512-wide
			// parent two levels up, each cell is 128 pixels.
			int tilesize = rasterized_tile.getWidth();

			int offsetx = (int)(tilesize / StrictMath.pow((double)2, (double)(z-lookup_z)));
			int offsety = (int)(tilesize / StrictMath.pow((double)2, (double)(z-lookup_z)));
			int offsetz = (int)StrictMath.pow((double)2, (double)(z-lookup_z));

			int extractx = x % offsetz;
			int extracty = y % offsetz;

			return drawExtrapolation(rasterized_tile, new Rect(extractx * offsetx, extracty * offsety, (extractx+1) * offsetx, (extracty+1) * offsety));
		} else {
			return NO_TILE_DATA;
		}
	}

	/**
	 * Same parallel four-quadrant merge as the base class, but each child fetch honours
	 * online_fetch, so an offline build reads only the cache.
	 */
	protected byte[] getTileFromNextZoomLevel(final int tx, final int ty, final int z, final boolean use_online_source) throws Exception{

		final Bitmap[] tiles = new Bitmap[4];

		Thread tile_00 = new Thread() { public void run() { tiles[0] = getTileBitmap(tx*2, ty*2, z+1, use_online_source); } };
		tile_00.start();
		Thread tile_10 = new Thread() { public void run() { tiles[1] = getTileBitmap(tx*2+1, ty*2, z+1, use_online_source); } };
		tile_10.start();
		Thread tile_01 = new Thread() { public void run() { tiles[2] = getTileBitmap(tx*2, ty*2+1, z+1, use_online_source); } };
		tile_01.start();
		Thread tile_11 = new Thread() { public void run() { tiles[3] = getTileBitmap(tx*2+1, ty*2+1, z+1, use_online_source); } };
		tile_11.start();

		try {
			tile_00.join();
			tile_10.join();
			tile_01.join();
			tile_11.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] newbytes = mergeBitmaps(tiles, CompressFormat.JPEG);

		return newbytes;
	}

	/**
	 * Reads connectivity at call time to decide whether the network may be used.
	 */
	@Override
	protected byte[] getTile(int x, int y, int z, boolean allow_extrapolation) throws Exception {
		return getTile(x, y, z, allow_extrapolation, FenvelinConnectivityManager.getInstance().isConnectionEnabled());
	}

	/**
	 * Order of checks: synthesis for out-of-range zooms first, then a cache hit, then the offline
	 * or online path. Offline, a failed extrapolation is reported as NO_TILE_OFFLINE, which tells
	 * "not cached" apart from "unavailable".
	 */
	protected byte[] getTile(int x, int y, int z, boolean allow_extrapolation, boolean online_fetch) throws Exception {


		if (this.isFalseHDEnabled() && allow_extrapolation && z < getSourceMaxZoomLevel()) {
			return getTileFromNextZoomLevel(x, y, z, online_fetch);
		} else if (this.isExtrapolationEnabled() && allow_extrapolation && z > getSourceMaxZoomLevel()) {
			return getTileFromPreviousZoomLevel(x, y, z, online_fetch);
		}
		if (this.tileExists(x, y, z)) {
			return tileOpen(x, y, z);					
		} else if (!online_fetch) {
			if (allow_extrapolation) {
				byte[] extrapolated = getTileFromPreviousZoomLevel(x, y, z, false);
				return extrapolated == NO_TILE_DATA ? NO_TILE_OFFLINE : extrapolated;
			} else {
				return NO_TILE_OFFLINE;
			}
		} else {
			GLog.i("getTile", "obtaining tile from Web z="+z+" x="+x+" y="+y);
			// downloadTile also saves the tile, so a later call for this position hits the cache.
			byte[] buff = downloadTile(x, y, z);
			
			// null covers both network errors and bodies that checkTile rejects; the fallback
			// extrapolation reads only cached lower zooms.
			if (buff == null) {
				GLog.i("getTile", "tile not obtained from Web z="+z+" x="+x+" y="+y);
				if (allow_extrapolation) {
					GLog.i("getTile", "trying extrapolation");
					byte[] extrapolated = getTileFromPreviousZoomLevel(x, y, z, false);
					if (extrapolated == NO_TILE_DATA) {
						GLog.i("getTile", "extrapolation failed");
					} else {
						GLog.i("getTile", "extrapolation succeeded");
					}
					return extrapolated;
				} else {
					return NO_TILE_DATA;
				}
			}
			return buff;
		}
	}

	@Override
	protected Bitmap getTileBitmap(int tx, int ty, int z) {
		return getTileBitmap(tx, ty, z, FenvelinConnectivityManager.getInstance().isConnectionEnabled());
	}

	/**
	 * On null or either sentinel, falls back to cached lower zooms. Any exception returns null,
	 * and mergeBitmaps fills that quadrant with a blank tile.
	 */
	protected Bitmap getTileBitmap(int tx, int ty, int z, boolean online_fetch) {

		try {
			byte[] buff = this.getTile(tx, ty, z, false, online_fetch);
			if (buff != null && buff != NO_TILE_DATA && buff != NO_TILE_OFFLINE) {

				return BitmapFactory.decodeByteArray(buff, 0, buff.length);}
			else {
				byte[] extrapolated = getTileFromPreviousZoomLevel(tx, ty, z, false);
				return BitmapFactory.decodeByteArray(extrapolated, 0, extrapolated.length);
			}
		} catch (Exception e) {
			return null;
		}


	}

	/**
	 * Saves each validated download with forceUpdate false before returning it; the save result is
	 * not checked, so the bytes are returned even if saving fails.
	 */
	@Override
	protected byte[] downloadTile(int x, int y, int z) throws Exception {
		byte[] buff = super.downloadTile(x,y,z);
		if (buff == null) {
			return null;
		}

		this.tileSave(buff, x, y, z, false);
		return buff;
	}

	public void setDownloadable(boolean downloadable) {
		this.mDownloadable = downloadable;
	}

	@Override
	public boolean isDownloadable() {
		return mDownloadable;
	}

	@Override
	public long getAverageTileSize() {
		return 25387L;
	}

	/**
	 * The default existence check is the shallow one; tileExists(x, y, z, true) asks
	 * TileCacheManager for the deep check.
	 */
	@Override
	public boolean tileExists(int x, int y, int z) {

		return tileExists(x, y, z, false);

	}

	public boolean tileExists(int x, int y, int z, boolean deep_check) {
		GTile tile = new GTile(x, y, z, this);
		return TileCacheManager.instance().tileExists(tile, deep_check);
	}

	/**
	 * Returns whatever contents TileCacheManager.getTile placed on a fresh GTile for this
	 * position.
	 */
	@Override
	public byte[] tileOpen(int x, int y, int z) {

		GTile tile = new GTile(x, y, z, this);
		TileCacheManager.instance().getTile(tile);
		return tile.contents;
	}

	/**
	 * data must be non-null, because its length is logged before storing. As in tilePersist, a
	 * SQLiteConstraintException counts as success.
	 */
	@Override
	public boolean tileSave(byte[] data, int x, int y, int z, boolean forceUpdate) {
		GTile tile = new GTile(x, y, z, this);
		tile.contents = data;
		GLog.v("IGNFRMapType", "tileSave for "+x+","+y+","+z+" - data size: "+data.length);
		try {
			boolean ret = TileCacheManager.instance().storeTile(tile, forceUpdate, true);
			GLog.v("IGNFRMapType", "tileSave for "+x+","+y+","+z+" - storeTile() returns "+ret);
			return ret;
		} catch (SQLiteConstraintException e) {
			GLog.w("IGNFRMapType", "tileSave for "+x+","+y+","+z+" - Failed", e);
			return true;
		}
	}
}
