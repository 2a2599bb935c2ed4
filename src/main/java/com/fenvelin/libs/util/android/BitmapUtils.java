package com.fenvelin.libs.util.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;

import com.fenvelin.libs.app.App;
import com.svenkapudija.imageresizer.ImageResizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapUtils {
	public static int ANGLE_0 = ExifInterface.ORIENTATION_NORMAL,
					ANGLE_90 = ExifInterface.ORIENTATION_ROTATE_90,
					ANGLE_180 = ExifInterface.ORIENTATION_ROTATE_180,
					ANGLE_270 = ExifInterface.ORIENTATION_ROTATE_270,
					ANGLE_UNKNOWN = ExifInterface.ORIENTATION_UNDEFINED;
	public static String QUALITY_FULL = "full", QUALITY_HIGH = "high", QUALITY_MEDIUM = "medium", QUALITY_LOW = "low", QUALITY_VERYLOW = "verylow";

	/**
	 * Rotate the specified bitmap image to the specified angle.
	 * 
	 * @param bitmap
	 *            A bitmap.
	 * @param angle
	 *            A valid angle: BitmapUtils.ANGLE_0, BitmapUtils.ANGLE_90, BitmapUtils.ANGLE_180,
	 *            BitmapUtils.ANGLE_270 or BitmapUtils.ANGLE_UNKNOWN.
	 * @return The new (rotated) bitmap image, or the given one if the angle is unknown.
	 */
	public static Bitmap rotatePicture(final Bitmap bitmap, final int angle) {
		// Setup.
		Bitmap result = null; // Bitmap to be returned.
		Matrix matrix = new Matrix();

		// The last test uses & instead of &&; since both sides are boolean, the result is the
		// same.
		if ((angle != ANGLE_0) && (angle != ANGLE_90) && (angle != ANGLE_180) && (angle != ANGLE_270) & (angle != ANGLE_UNKNOWN)) { throw new IllegalArgumentException("Angle specified is not valid: " + angle); }

		// Checked before the matrix is used, so an unknown orientation returns the same bitmap
		// instance without a copy.
		if (angle == BitmapUtils.ANGLE_UNKNOWN) { return bitmap; }

		if (angle == ANGLE_90) matrix.postRotate(90);
		if (angle == ANGLE_180) matrix.postRotate(180);
		if (angle == ANGLE_270) matrix.postRotate(270);

		// Rotate the image.
		result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

		return result;
	}

	/** Largest side, in pixels, above which a decoded image is subsampled. */
	private static int IMAGE_MAX_SIZE = 1024;

	/**
	 * Generate an thumbnail to be little and good in quality and memory.
	 * 
	 * @param file
	 *            The picture image.
	 * @return a bitmap of the image generated.
	 */
	public static Bitmap decodeFile(File file) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels, to choose the
			// sample size.
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				// Picks the power of two nearest to the size ratio; for a 4000 pixel side,
				// log2(4000/1024) is about 1.97, which rounds to 2 and gives a scale of 4.
				scale = (int) StrictMath.pow(2, (int) StrictMath.round(StrictMath.log(IMAGE_MAX_SIZE / (double) StrictMath.max(o.outHeight, o.outWidth)) / StrictMath.log(0.5)));
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			// The stream is reopened because the first decode consumed it.
			fis = new FileInputStream(file);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (IOException e) {
		}
		return b;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) { return ((BitmapDrawable) drawable).getBitmap(); }

		// Drawables with no intrinsic size report -1, and createBitmap then throws.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	public static Bitmap addWatermark(Bitmap bitmap, int watermarkId) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// The copy keeps the source size and config, so the logo is drawn on a new bitmap and the
		// input is left unchanged.
		Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig());
		Bitmap logo = BitmapFactory.decodeResource(App.getGlobalResources(), watermarkId);

		int mWidth = 116;
		int mHeight = 64;
		float left = 0;
		// The logo is placed in a fixed 116 by 64 pixel box at the bottom left corner.
		float top = h - mHeight;

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		Canvas canvas = new Canvas(result);

		canvas.drawBitmap(bitmap, 0, 0, paint);
		if (logo != null) {
			canvas.drawBitmap(logo, null, new RectF(left, top, left + mWidth, top + mHeight), paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(15);
			Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
			paint.setTypeface(tf);

			Date mac = new Date();
			SimpleDateFormat format1 = new SimpleDateFormat();
			String formatted = format1.format(mac);
			// The timestamp uses the default locale pattern and starts 100 pixels in, over the
			// logo box, 10 pixels above the bottom.
			canvas.drawText(formatted, left + 100, top + (mHeight - 10), paint);
		}
		return result;
	}

	/**
	 * 
	 * Fix the picture one saved (correctly the orientation of the picture, ...).
	 * 
	 * @param source
	 *            the source of the image
	 * @param destination
	 *            the destination of the image generated
	 * @param MaxX
	 * @param Maxy
	 * @param quality
	 *            the quality of the rendering
	 * @return the path of the rendering
	 */
	public static String fixPictureFile(File source, File destination, int MaxX, int Maxy, int quality) {
		try {
			Bitmap fixedbitmap = ImageResizer.resize(source, MaxX, Maxy);
			ExifInterface exif = new ExifInterface(source.getAbsolutePath());
			String angle = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing orientation tag becomes 0, which matches none of the ANGLE constants and
			// makes rotatePicture throw; the catch below then returns "".
			fixedbitmap = rotatePicture(fixedbitmap, Integer.parseInt(angle == null || angle.equals("null") ? "0" : angle));

			System.gc();
			FileOutputStream fos = new FileOutputStream(destination);
			// quality is the JPEG level, from 0 to 100.
			fixedbitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.close();
			fixedbitmap.recycle();
			System.gc();
			return destination.getAbsolutePath();
		} catch (Exception e) {
			Log.w("BitmapUtils", "Error on bitmap!", e);
			// Any failure yields an empty path rather than an exception.
			return "";
		}
	}
}
