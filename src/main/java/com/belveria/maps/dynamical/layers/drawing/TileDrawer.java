/*
 * Draws placeholder tiles of a fixed pixel size and converts geographic positions inside a
 * bounding box to pixels. drawDebug returns a new ARGB bitmap with a red 3 px frame and the tile's
 * x, y and zoom written near its top-left corner. The static helpers measure box edges with
 * GeoUtils.distanceBetween and scale the results by the tile's width and height.
 */
package com.belveria.maps.dynamical.layers.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.android.GeoUtils;

import java.util.concurrent.CountDownLatch;

public class TileDrawer {
	private CountDownLatch mLatch;
	
	/////////////////////////////////
	// Other variables
	private int mWidth;
	private int mHeight;
	
	public TileDrawer(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	/**
	 * Each call allocates a new bitmap; only tx, ty and z affect what is drawn.
	 */
	public Bitmap drawDebug(BBOX bbox, int tx, int ty, int z) {
		Paint paint = new Paint();
		Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		canvas.setDensity(120);
		
		// Draw the frame
		drawDebugFrames(canvas, paint, tx, ty, z);
		
		return bitmap;
	}
		
	private void drawDebugFrames(Canvas canvas, Paint paint, int tx, int ty, int z) {
		// Border
		paint.reset();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.RED);
		canvas.drawRect(new Rect(0, 0, mWidth, mHeight), paint);
		
		// Tile Info
		paint.reset();
		paint.setColor(Color.RED);
		paint.setTextSize(15);
		paint.setTypeface(Typeface.DEFAULT_BOLD);		
		String msg = "("+tx+","+ty+","+z+")";
		// A baseline at y 15 with 15 px text keeps the label just inside the top edge, e.g.
		// "(3,5,12)".
		canvas.drawText(msg, 5, 15, paint);	
	}	
	
	/**
	 * Returns distance per pixel as {east-west span along the north edge / width, north-south span
	 * along the west edge / height}, in GeoUtils.distanceBetween units; distLat holds the
	 * horizontal span and distLng the vertical one.
	 */
	public static double[] computeLatLngPerPixel(BBOX bbox, int width, int height) {
		double lat = bbox.ymax;
		double x0 = bbox.xmin;
		double x1 = bbox.xmax;
		double y0 = bbox.ymax;
		double y1 = bbox.ymin;
		double distLat = GeoUtils.distanceBetween(lat, x0, lat, x1);
		double distLng = GeoUtils.distanceBetween(y0, x0, y1, x0);

		return new double[] {(distLat/width), (distLng/height)};
	}

	public static Point obtainPointInsideBBOX(BBOX bbox, double lat, double lng, int width, int height) {
		double x0 = bbox.xmin;
		double x1 = bbox.xmax;
		double y0 = bbox.ymax; // North
		double y1 = bbox.ymin; // South
		
		// Box width is measured at the point's own latitude, and box height at its own longitude.
		double distLat = GeoUtils.distanceBetween(lat, x0, lat, x1);
		double distLng = GeoUtils.distanceBetween(y0, lng, y1, lng);
		
		// Distances from the west edge and from the north edge are unsigned, so the sign checks
		// below make them negative for points west or north of the box.
		double distX = GeoUtils.distanceBetween(lat, x0, lat, lng);
		double distY = GeoUtils.distanceBetween(y0, lng, lat, lng);
		
		if(lng < x0) distX = -distX;
		if(lat > y0) distY = -distY;	
		
		// Fractions are scaled to pixels and truncated toward zero with no clamping. A point
		// halfway across and a quarter down on a 256x256 tile maps to (128,64), and a point east
		// of the box gets a px beyond the width.
		int px = (int) ((distX / distLat) * width);
		int py = (int) ((distY / distLng) * height);
		
		return new Point(px, py);		
	}
	
	/**
	 * Delegates to BBOX.contains with a Location built from the pair.
	 */
	private boolean isOnScreen(BBOX bbox, double lat, double lng) {
		return bbox.contains(new Location(lat,lng));
	}
}
