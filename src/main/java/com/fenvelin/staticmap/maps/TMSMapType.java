/*
 * A base map layer that covers the image with 256-pixel tiles, fetched one at a time through
 * getTile. draw works out which tile columns and rows the image spans from the map's top left
 * world pixel. It wraps the columns around the world, skips rows beyond the north and south edges,
 * and draws each tile at its offset from the image corner. The default getTile opens the URL
 * synchronously on the drawing thread with no caching, so every draw fetches again, and a tile
 * that fails to load leaves its square empty.
 */
package com.fenvelin.staticmap.maps;

import com.fenvelin.libs.graphics.PointF;
import com.fenvelin.staticmap.GraphicFactoryProvider;
import com.fenvelin.staticmap.StaticMap;
import com.fenvelin.staticmap.layers.Layer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;

/**
 * A base map made of 256 pixel tiles in the XYZ scheme, by default read from a URL template
 * holding {x}, {y} and {z}. Subclasses may give the tiles from elsewhere through getTile.
 */
public class TMSMapType implements Layer {

    private final String mUrl;

    public TMSMapType(String url) {
        mUrl = url;
    }

    /**
     * @return the tile, or null when there is none
     */
    public Bitmap getTile(int x, int y, int z) {
        // Placeholders are replaced literally. A template missing one of them simply ignores that
        // value.
        String url = mUrl.replace("{x}", Integer.toString(x)).replace("{y}", Integer.toString(y)).replace("{z}", Integer.toString(z));
        // Try-with-resources closes the stream whether decoding succeeds or throws.
        try (InputStream in = new URL(url).openStream()) {
            return GraphicFactoryProvider.getGraphicFactory().createTileBitmap(in, StaticMap.TILE_SIZE, true);
        } catch (IOException e) {
            // Any read or network error, including a malformed URL (an IOException), yields null,
            // and draw then skips that square.
            return null;
        }
    }

    /**
     * Draws every tile the image covers; longitudes wrap around the world, rows outside it are
     * left empty.
     */
    @Override
    public void draw(Canvas canvas, StaticMap map) {
        final int z = map.getZoom();
        // At zoom z the world is n tiles wide and n tiles high.
        final int n = 1 << z;
        final PointF topLeft = map.getTopLeft();
        // floor rather than a cast, so that negative corners round down and tiles land on
        // whole-pixel offsets.
        final int left = (int) StrictMath.floor(topLeft.x);
        final int top = (int) StrictMath.floor(topLeft.y);
        // floorDiv keeps negative pixels in negative columns. Example: left = -100 is column -1,
        // not 0.
        final int firstX = StrictMath.floorDiv(left, StaticMap.TILE_SIZE);
        // The last pixel column is left + width - 1. Example: left 200 with width 300 covers
        // pixels 200 to 499, which are tiles 0 and 1.
        final int lastX = StrictMath.floorDiv(left + map.getWidth() - 1, StaticMap.TILE_SIZE);
        final int firstY = StrictMath.floorDiv(top, StaticMap.TILE_SIZE);
        final int lastY = StrictMath.floorDiv(top + map.getHeight() - 1, StaticMap.TILE_SIZE);

        for (int ty = firstY; ty <= lastY; ty++) {
            // Rows north of row 0 or south of row n - 1 have no tiles and stay transparent.
            if (ty < 0 || ty >= n) continue;
            for (int tx = firstX; tx <= lastX; tx++) {
                // floorMod wraps the column into the world. Example: at zoom 1, column -1 loads
                // tile 1, the western neighbour of column 0.
                Bitmap tile = getTile(StrictMath.floorMod(tx, n), ty, z);
                if (tile != null) {
                    // Tiles are placed by their unwrapped column, so a wrapped tile sits beside
                    // its neighbours. Offsets are taken from the floored corner.
                    canvas.drawBitmap(tile, tx * StaticMap.TILE_SIZE - left, ty * StaticMap.TILE_SIZE - top);
                }
            }
        }
    }
}
