/*
 * Fetches raster map tiles over HTTP and builds tiles that the source cannot serve at the
 * requested zoom. getTile picks the path. With false HD on and a zoom below the source maximum, it
 * merges the four child tiles from the next zoom into one 512-pixel image. With extrapolation on
 * and a zoom above the source maximum, it crops and upscales the covering tile from a lower zoom.
 * Otherwise it downloads. Child and parent lookups call getTile with extrapolation off, so these
 * builds never recurse; subclasses supply the URL and HTTP agent.
 */
package com.fenvelin.libs.maps.maptypes;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenvelin.libs.maps.libs.RasterProvider;
import com.fenvelin.libs.maps.maptypes.store.NoTileStore;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public abstract class RasterMapType extends BaseMapType implements RasterProvider {

	/**
	 * Off by default; when on, tiles below the source maximum zoom are built from their four
	 * children.
	 */
	protected boolean mFalseHD;

	/**
	 * On by default; when on, tiles above the source maximum zoom are cropped from lower zooms.
	 */
	protected boolean mExtrapolate;

	/**
	 * Number of lower zoom levels the fallback search in getTileFromPreviousZoomLevel may try;
	 * defaults to 2.
	 */
	protected int mMaxExtrapolationCount;

	/**
	 * Accepts only non-empty data that BitmapFactory can decode; downloadTile applies this test to
	 * every download.
	 */
	public boolean checkTile(byte[] data) {
		if (data == null) {
			GLog.i(this, "check tile failed -- reason: data is null");
			return false;
		}
		if (data.length <= 0) {
			GLog.i(this, "check tile failed -- data length is 0");
			return false;
		}

		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

		if (bmp == null) {
			GLog.i(this, "check tile failed -- cannot decode byte array");
			return false;
		}

		return true;
	}

	public void setMinZoom(int minzoom) {
		this.minzoom = minzoom;
	}
	public void setMaxZoom(int maxzoom) {
		this.maxzoom = maxzoom;
	}

	/**
	 * Highest zoom advertised while extrapolation is on; defaults to 21, which getMaxZoomLevel
	 * also uses as a hard cap.
	 */
	protected int mExtrapolatedMaxZoom;

	public RasterMapType(String name) {
		mFalseHD = false;
		mExtrapolate = true;
		mExtrapolatedMaxZoom = 21;
		mMaxExtrapolationCount = 2;
		this.mName = name;
	}

	/**
	 * Shared "no tile" sentinel; callers compare against it by reference, so only this exact array
	 * counts, not another array with equal bytes.
	 */
	protected static byte[] NO_TILE_DATA = NoTileStore.createNoTileData();

	public abstract String getHttpAgent();

	/**
	 * Subclasses build the URL for column x and row y at the given zoom; the download methods use
	 * it as is.
	 */
	public abstract String getMapTileURL(int x, int y, int zoom);

	public void setExtrapolatedMaxZoom(int zoom) {
		this.mExtrapolatedMaxZoom = zoom;
	}

	public void setExtrapolationLimit(int max_extrapolation_count) {
		mMaxExtrapolationCount = max_extrapolation_count;
	}

	public int getExtrapolationLimit() {
		return mMaxExtrapolationCount;
	}

	/**
	 * Unlike getMaxZoomLevel, this returns the highest zoom the remote source serves, with neither
	 * the half level nor extrapolation added.
	 */
	public int getSourceMaxZoomLevel() {
		return this.maxzoom;
	}

	/**
	 * Example: with extrapolation on and the defaults, this gives min(21, 21.5) = 21; with it off
	 * and maxzoom 18, it gives 18.5.
	 */
	@Override
	public double getMaxZoomLevel() {
		if (isExtrapolationEnabled()) {
			return StrictMath.min(21, this.mExtrapolatedMaxZoom + 0.5);
		} else {
			return StrictMath.min(21, this.getSourceMaxZoomLevel() + 0.5);
		}
	}

	/**
	 * Plain download of the tile URL, without the User-Agent header, validation or tile building
	 * that downloadTile and getTile add; any exception is logged and yields null.
	 */
	@Override
	public byte[] tileLoad(int x, int y, int zoom) {

		try {
			String tilename = this.getMapTileURL(x, y, zoom);
			GLog.v("lib-fenvelin-carto", "Loading overlay tile: preparing download of "+tilename);
			byte[] data = HttpUtils.download(tilename);
			return data;
		} catch (Exception e) {
			GLog.e("lib-fenvelin-carto", "Loading overlay tile failed!", e);
			return null;
		}
	}




	@Override
	public String name() {
		return mName;
	}

	public void setFalseHDEnabled(boolean enabled) {
		mFalseHD = enabled;
	}

	public boolean isFalseHDEnabled() {
		return mFalseHD;
	}

	public void setExtrapolationEnabled(boolean enabled) {
		mExtrapolate = enabled;
	}

	public boolean isExtrapolationEnabled() {
		return mExtrapolate;
	}

	/**
	 * Runs the four child fetches in parallel threads, each without extrapolation. Slots 0 to 3
	 * hold top-left, top-right, bottom-left and bottom-right, matching the layout in mergeBitmaps.
	 * If joining is interrupted, the trace is printed and merging goes ahead with whatever slots
	 * are set.
	 */
	protected byte[] getTileFromNextZoomLevel(final int tx, final int ty, final int z) throws Exception{

		final Bitmap[] tiles = new Bitmap[4];

		Thread tile_00 = new Thread() { public void run() { tiles[0] = getTileBitmap(tx*2, ty*2, z+1); } };
		tile_00.start();
		Thread tile_10 = new Thread() { public void run() { tiles[1] = getTileBitmap(tx*2+1, ty*2, z+1); } };
		tile_10.start();
		Thread tile_01 = new Thread() { public void run() { tiles[2] = getTileBitmap(tx*2, ty*2+1, z+1); } };
		tile_01.start();
		Thread tile_11 = new Thread() { public void run() { tiles[3] = getTileBitmap(tx*2+1, ty*2+1, z+1); } };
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
	 * Crops the part of the source-maximum-zoom tile that covers (x, y, z) and scales it to a full
	 * tile. If that tile is missing, the loop tries up to getExtrapolationLimit lower levels,
	 * stopping above the minimum zoom. Example: z = 20, source max 18, x = 10, y = 7 gives parent
	 * (2, 1), a scale of 4 and 64-pixel cells, so the crop spans x 128 to 192 and y 192 to 256.
	 * The math assumes 256-pixel source tiles.
	 */
	protected byte[] getTileFromPreviousZoomLevel(int x, int y, int z) throws Exception{


		int lookup_z = getSourceMaxZoomLevel();

		int[] lookup_tile_coordinates = tileCoordinatesForZoom(new int[] {x, y}, lookup_z, z);
		byte[] lookup_bytes = getTile(lookup_tile_coordinates[0], lookup_tile_coordinates[1], lookup_z, false);
		if (lookup_bytes == null || lookup_bytes == NO_TILE_DATA) {

			int current_z = this.getSourceMaxZoomLevel();
			int iteration = 0;
			while (current_z > getMinZoomLevel() && iteration < getExtrapolationLimit()) {
				lookup_tile_coordinates = tileCoordinatesForZoom(new int[] {x, y}, current_z, z);
				byte[] current_bytes = getTile(lookup_tile_coordinates[0], lookup_tile_coordinates[1], current_z, false);

				if (current_bytes != null && current_bytes != NO_TILE_DATA) {
					lookup_z = current_z;
					lookup_bytes = current_bytes;
					break;
				}
				iteration++;
				current_z--;
			}
		}
		if (lookup_bytes != null) {
			Bitmap rasterized_tile = BitmapFactory.decodeByteArray(lookup_bytes, 0, lookup_bytes.length);


			final int tilesize = 256;

			int offsetx = (int)(tilesize / StrictMath.pow(2, (double)(z-lookup_z)));
			int offsety = (int)(tilesize / StrictMath.pow(2, (double)(z-lookup_z)));
			int offsetz = (int)StrictMath.pow(2, (double)(z-lookup_z));

			int extractx = x % offsetz;
			int extracty = y % offsetz;

			return drawExtrapolation(rasterized_tile, new Rect(extractx * offsetx, extracty * offsety, (extractx+1) * offsetx, (extracty+1) * offsety));
		} else {
			return NO_TILE_DATA;
		}
	}

	/**
	 * Scales the region onto a white 256 by 256 canvas and returns it as quality-100 JPEG, so any
	 * transparency in the source is flattened to white.
	 */
	protected byte[] drawExtrapolation(Bitmap src, Rect region) {
		Bitmap bmp = Bitmap.createBitmap(256, 256, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();

		canvas.drawColor(Color.WHITE);
		Rect dest = new Rect(0, 0, 256, 256);

		canvas.drawBitmap(src, region, dest, paint);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(CompressFormat.JPEG, 100, out);

		byte[] bmpdata = out.toByteArray();

		return bmpdata;
	}

	/**
	 * Moves tile coordinates from newzoom up to the coarser oldzoom by halving once per level; for
	 * example, (10, 7) from 20 to 18 becomes (5, 3) and then (2, 1). If oldzoom is not below
	 * newzoom, the coordinates come back unchanged.
	 */
	protected static int[] tileCoordinatesForZoom(int[] tileCoordinates, int oldzoom, int newzoom) {
		int x = tileCoordinates[0];
		int y = tileCoordinates[1];

		for (int z = oldzoom; z < newzoom; z++) {
			x = (int)(x / StrictMath.pow(2, 1));
			y = (int)(y / StrictMath.pow(2, 1));
		}

		return new int[] {x, y};
	}

	/**
	 * Calls getTile with extrapolation off, so a child fetch cannot start another tile build;
	 * decode failures and exceptions give null.
	 */
	protected Bitmap getTileBitmap(int tx, int ty, int z) {

		try {
			byte[] buff = this.getTile(tx, ty, z, false);
			if (buff != null) {
				return BitmapFactory.decodeByteArray(buff, 0, buff.length);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}


	}

	/**
	 * Returns null only when all slots are null. Otherwise it draws slot l at column l % 2 and row
	 * l / 2 of a white 512 by 512 canvas, each scaled to 256 pixels. Missing slots are replaced in
	 * the caller's array with blank transparent bitmaps, so their quadrants stay white.
	 */
	protected static byte[] mergeBitmaps(Bitmap[] tiles, CompressFormat type) {
		for (int j = 0; j<tiles.length; j++) {
			if (tiles[j] != null) {
				Bitmap bmp = Bitmap.createBitmap(512, 512, Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				Paint paint = new Paint();

				canvas.drawColor(Color.WHITE);

				for (int l =0; l<tiles.length; l++) {

					if (tiles[l] == null) {
						tiles[l] = Bitmap.createBitmap(256, 256, Config.ARGB_8888);
					}
					Rect from = new Rect(0, 0, tiles[l].getWidth(), tiles[l].getHeight());
					Rect to = new Rect((l%2) * 256,(l/2) * 256, (l%2)*256 + 256,(l/2) * 256 + 256);
					canvas.drawBitmap(tiles[l], from, to, paint);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bmp.compress(type, 100, out);

				byte[] bmpdata = out.toByteArray();

				return bmpdata;
			}
		}
		return null;
	}

	/**
	 * The false-HD test runs first, so a zoom below the source maximum never reaches the download
	 * while it applies; either build path needs extrapolate to be true.
	 */
	protected byte[] getTile(int x, int y, int z, boolean extrapolate) throws Exception {

		if (this.isFalseHDEnabled() && extrapolate && z < getSourceMaxZoomLevel()) {
			return getTileFromNextZoomLevel(x, y, z);
		} else if (this.isExtrapolationEnabled() && extrapolate && z > getSourceMaxZoomLevel()) {
			return getTileFromPreviousZoomLevel(x, y, z);
		}

		return downloadTile(x, y, z);
	}

	/**
	 * Sends the subclass's agent as User-Agent with a timeout of DELAY_TIMEOUT_DOWNLOAD_TILE. An
	 * IOException and a body that checkTile rejects both become null, so any non-null result
	 * decodes as a bitmap.
	 */
	protected byte[] downloadTile(int x, int y, int z) throws Exception{

		String tilename = this.getMapTileURL(x, y, z);
		GLog.i("FenvelinMapType", "downloading tile url = "+tilename);

		byte[] buff= null;
		try {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("User-Agent", getHttpAgent());
			buff = HttpUtils.get(tilename, headers, DELAY_TIMEOUT_DOWNLOAD_TILE, false, false).asByteArrayOuputStream().toByteArray();
		} catch (IOException e) {
			buff = null;
		}

		if (!checkTile(buff)) {
			return null;
		}

		return buff;
	}


	private static final int DELAY_TIMEOUT_DOWNLOAD_TILE = 15;
}
