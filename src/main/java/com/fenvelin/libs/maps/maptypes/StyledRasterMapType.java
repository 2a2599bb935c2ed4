/*
 * Builds raster tile URLs from a parsed map style. For a requested zoom it takes the first raster
 * layer whose zoom range contains that zoom, looks up that layer's source and fills the source's
 * first tile template with the tile coordinates. The source's scheme decides how y is used: "xyz"
 * uses it as given, "tms" flips it, and any other scheme returns the template unchanged.
 */
package com.fenvelin.libs.maps.maptypes;

import com.fenvelin.libs.stylejson.Layer;
import com.fenvelin.libs.stylejson.Source;
import com.fenvelin.libs.stylejson.Style;

public class StyledRasterMapType extends RasterDownloadableMapType {
	private Style mStyle;

	public StyledRasterMapType(String name, String styleJson) {
		this(name, Style.fromJson(styleJson));
	}
	
	public StyledRasterMapType(String name, Style style) {
		super(name);
		mStyle = style;
	}

	@Override
	public String getHttpAgent() {
		// No HTTP agent is supplied for this map type.
		return null;
	}

	@Override
	public String getMapTileURL(int x, int y, int zoom) {
		// Null when no raster layer covers this zoom, or when the lookup of that layer's source id
		// yields null.
		Source source = getStyleSourceForZoomLevel(zoom);
		if (source == null) {
			return null;
		}
		
		String[] tiles = source.getTiles();

		if (tiles != null && tiles.length > 0) {
			// Only the first template is used; any further entries in the list are ignored.
			String tileUrl = tiles[0];

			return formatUrl(source.getScheme(), tileUrl, x, y, zoom);
		} else {
			return null;
		}
	}
	
	private Source getStyleSourceForZoomLevel(int zoom) {
		// Layers are checked in style order, so the first raster layer that fits wins even if a
		// later one also fits.
		for (Layer l : mStyle.getLayers()) {
			if (!l.getType().equals("raster")) {
				continue;
			}

			// A missing bound leaves that side of the range open, so a layer with neither bound
			// matches every zoom.
			if ((l.getMaxZoom() != null && zoom > l.getMaxZoom())
					|| (l.getMinZoom() != null && zoom < l.getMinZoom())) {
				continue;
			}
			// The matched layer is returned even if its source has no tiles; getMapTileURL then
			// returns null for it.
			return mStyle.getSources().get(l.getSource());
		}
		
		return null;
	}
	
	private static String formatUrl(String format, String url, int x, int y, int zoom) {
		if(format.equals("xyz")) {
			// Example: template ".../{z}/{x}/{y}.png" with x=3, y=5, zoom=4 gives ".../4/3/5.png".
			return url.replace("{x}", x + "").replace("{y}", y + "").replace("{z}", zoom + "");
		} else if(format.equals("tms")) {
			// n is the number of tiles per axis at this zoom, e.g. 16 at zoom 4.
			int n = 1 << zoom;
			// TMS counts rows from the bottom, so y=5 at zoom 4 becomes 16-5-1=10; x%n keeps a
			// non-negative x within 0..n-1.
			return url.replace("{x}", (x%n) + "").replace("{y}", (n - y - 1) + "").replace("{z}", zoom + "");
		} else {
			return url;
		}
	}
}
