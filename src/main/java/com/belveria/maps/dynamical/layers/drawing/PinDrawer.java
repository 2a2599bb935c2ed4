/*
 * Composes a pin bitmap from a decoration image and a content image, each given either as a
 * resource id decoded through the app's global resources or as a ready bitmap. Callers must set
 * the overall size and the content size before drawBitmap, which otherwise dereferences null
 * fields; the offset and tints are optional. drawBitmap paints the decoration twice: first at full
 * size tinted with the border color, then inset by 2dp with the optional decoration tint, which
 * leaves a 2dp ring of border color. It then pastes the content centered in the inset area.
 */
package com.belveria.maps.dynamical.layers.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.android.DPI;

public class PinDrawer {
	private Bitmap mPinDecoration;
	private Bitmap mPinContent;
	/**
	 * Pixel size of the pasted content, required by drawBitmap; it is halved with integer
	 * division, so odd sizes lose a pixel, e.g. a width of 25 spans 24.
	 */
	private Point mContentSize;
	/**
	 * Shift added to the centered content rectangle; it defaults to no shift.
	 */
	private Point mContentOffset = new Point(0,0);
	/**
	 * Full output rectangle anchored at 0,0, set by setSize; it also fixes the bitmap's
	 * dimensions.
	 */
	private Rect mFullSize;

	/**
	 * A null tint leaves the image's own colors; the border defaults to white. SRC_IN tinting
	 * keeps an image's alpha shape and replaces its colors.
	 */
	private Integer _contentTint = null;
	private Integer _decorationTint = null;
	private Integer _borderTint = Color.WHITE;
	
	public PinDrawer(int decorationId, int contentId) {
		Bitmap decoration = BitmapFactory.decodeResource(App.getGlobalResources(), decorationId);
		Bitmap content = BitmapFactory.decodeResource(App.getGlobalResources(), contentId);		
		setPinDecoration(decoration);
		setPinContent(content);
	}
	
	public PinDrawer(int decorationId, Bitmap content) {
		Bitmap decoration = BitmapFactory.decodeResource(App.getGlobalResources(), decorationId);
		setPinDecoration(decoration);
		setPinContent(content);
	}
	
	public PinDrawer(Bitmap decoration, int contentId) {
		Bitmap content = BitmapFactory.decodeResource(App.getGlobalResources(), contentId);
		setPinDecoration(decoration);
		setPinContent(content);		
	}
	
	public PinDrawer(Bitmap decoration, Bitmap content) {
		setPinDecoration(decoration);
		setPinContent(content);
	}
	
	public void setPinDecoration(Bitmap decoration) {
		mPinDecoration = decoration;
	}
	
	public void setPinContent(Bitmap content) {
		mPinContent = content;
	}
	
	public void setPinContentSize(int width, int height) {
		mContentSize = new Point(width, height);
	}
	
	public void setPinContentOffset(int offsetX, int offsetY) {
		mContentOffset = new Point(offsetX, offsetY);
	}
	
	public void setSize(int width, int height) {
		mFullSize = new Rect(0, 0, width, height);
	}
	
	public Bitmap drawBitmap() {
		// Area inside a 2dp border
		Rect contentArea = new Rect(
				DPI.toPixels(2.0F), 
				DPI.toPixels(2.0F), 
				mFullSize.width()-DPI.toPixels(2.0F),
				mFullSize.height()-DPI.toPixels(2.0F));
		
		Bitmap bitmap = Bitmap.createBitmap(mFullSize.width(), mFullSize.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		
		// Step 1 - Draw border: over-color the base decoration image
		paint.setColorFilter(new PorterDuffColorFilter(_borderTint, PorterDuff.Mode.SRC_IN));
		// A null source rectangle scales the whole decoration into the destination.
		canvas.drawBitmap(mPinDecoration, null, mFullSize, paint);		
		
		// Step 2 - Over-color the background image (simply draw it slightly smaller...)
		paint.setColorFilter(null);
		if(_decorationTint != null) paint.setColorFilter(new PorterDuffColorFilter(_decorationTint, PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(mPinDecoration, null, contentArea, paint);
		
		// Step 3 - Paste the content image
		paint.setColorFilter(null);
		if(_contentTint != null) paint.setColorFilter(new PorterDuffColorFilter(_contentTint, PorterDuff.Mode.SRC_IN));
		
		// Step 3.a - Compute the content area
		int cx = contentArea.width()/2;
		int cy = contentArea.height()/2;
		int contentL = cx - mContentSize.x/2;
		int contentT = cy - mContentSize.y/2;
		int contentR = cx + mContentSize.x/2;
		int contentB = cy + mContentSize.y/2;
		
		int cl = contentL + mContentOffset.x;
		int ct = contentT + mContentOffset.y;
		int cr = contentR + mContentOffset.x;
		int cb = contentB + mContentOffset.y;
		
		Rect contentHere = new Rect(cl, ct, cr, cb);
		
		canvas.drawBitmap(mPinContent, null, contentHere, paint);		
		
		return bitmap;
	}
	
	
	
	/**
	 * Tint setters affect only later drawBitmap calls; bitmaps already drawn keep their colors.
	 */
	public void setPinContentTint(int color) {
		_contentTint = color;
	}
	
	public void setPinDecorationTint(int color) {
		_decorationTint = color;
	}
	
	public void setBorderTint(int color) {
		_borderTint = color;
	}	
}
