/*
 * Loads placeholder tile images from the app's raw resources as byte arrays: one for a missing
 * tile and one for the offline case. Each call reads the resource again.
 */
package com.fenvelin.libs.maps.maptypes.store;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.carto.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class NoTileStore {
	private static byte[] createData(int resource) {
		try {
			InputStream fin = App.getGlobalResources().openRawResource(
					resource);

			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
			for (int length; (length = fin.read(buffer, 0, buffer.length)) >= 0; ) {
			   result.write(buffer, 0, length);
			}
			fin.close();

			byte[] data = result.toByteArray();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static byte[] createNoTileData() {
		return createData(R.drawable.img_tile_noimage);
	}
	
	public static byte[] createNoTileOffline() {
		return createData(R.drawable.img_tile_noimage_offline);
	}

}
