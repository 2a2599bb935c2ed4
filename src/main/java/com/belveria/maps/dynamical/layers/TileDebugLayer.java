/*
 * Draws a debug overlay tile for any requested tile index. tileLoad turns the index and zoom into
 * a geographic bounding box, has DisplayableBitmapStore draw the tile for that box, and returns it
 * as PNG bytes. The other tile methods report nothing stored and produce nothing, so tileLoad is
 * the only source of images. The z-index of 1000 draws it above layers with a lower value.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.Bitmap;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.layers.RasterLayer;
import com.fenvelin.libs.maps.libs.MercatorUtils;
import com.belveria.maps.dynamical.layers.store.DisplayableBitmapStore;

import java.io.ByteArrayOutputStream;

public class TileDebugLayer extends RasterLayer {

	public TileDebugLayer() {
		setZIndex(1000);
	}

	@Override
	public byte[] tileLoad(int x, int y, int zoom) {
		// Détermination de la bbox: ---------------------------------------------------------------
		double ll_lat_deg = MercatorUtils.latitudeFromTile(y, zoom);
		double ll_lng_deg = MercatorUtils.longitudeFromTile(x, zoom);
		double ur_lat_deg = MercatorUtils.latitudeFromTile(y + 1, zoom);
		double ur_lng_deg = MercatorUtils.longitudeFromTile(x + 1, zoom);
		// The y + 1 latitude becomes the lower-left corner and the y latitude the upper-right one,
		// so the box runs from the tile's y + 1 edge up to its y edge.
		GLatLng ll = new GLatLng(ur_lat_deg, ll_lng_deg);
		GLatLng ur = new GLatLng(ll_lat_deg, ur_lng_deg);
		BBOX bbox = BBOX.parseBBOX(ll.getLongitude() + "," + ll.getLatitude() + "," + ur.getLongitude() + "," + ur.getLatitude());
		// -----------------------------------------------------------------------------------------

		try {
			Bitmap debug_tile = DisplayableBitmapStore.drawDebugLayerTile(bbox, x, y, zoom);
			// Création du BLOB:
			byte[] tile_blob = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			debug_tile.compress(Bitmap.CompressFormat.PNG, 50, baos);
			// Recycling has to come after compress, because the bitmap's pixels can no longer be
			// used once it is recycled.
			debug_tile.recycle();
			tile_blob = baos.toByteArray();
			return tile_blob;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean tileSave(byte[] tileData, int x_id, int y_id, int zoom_id, boolean myHandleTile) {
		return false;
	}

	@Override
	public boolean tileExists(int x_id, int y_id, int zoom_id) {
		return false;
	}

	@Override
	public byte[] tileOpen(int x_id, int y_id, int zoom_id) {
		return null;
	}

	@Override
	public String name() {
		return "DebugLayer";
	}
}
