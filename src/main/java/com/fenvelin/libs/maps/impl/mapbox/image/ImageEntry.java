/*
 * Wraps a bitmap with a string id: entries built from a bitmap get a random UUID, while the shared
 * default pin is decoded from a drawable resource under the fixed id "default-pin".
 */
package com.fenvelin.libs.maps.impl.mapbox.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvelin.libs.carto.mapview.mapbox.R;

import java.util.UUID;

public class ImageEntry {
  private String mUniqueID;
  private Bitmap mBitmap;
  public static ImageEntry DEFAULT_PIN;
  private static Context CONTEXT;

  /**
   * Only the first call stores the context and builds DEFAULT_PIN, which stays null until then.
   */
  public static void init(Context context) {
    if(CONTEXT == null) {
      CONTEXT = context;
      DEFAULT_PIN = new ImageEntry("default-pin", R.drawable.default_pin);
    }
  }

  public ImageEntry(Bitmap bitmap) {
    mBitmap = bitmap;
    mUniqueID = UUID.randomUUID().toString();
  }

  private ImageEntry(String uniqueId, int resourceId) {
    mBitmap = BitmapFactory.decodeResource(CONTEXT.getResources(), resourceId);
    mUniqueID = uniqueId;
  }

  public String getUniqueID() {
    return mUniqueID;
  }

  public Bitmap getBitmap() {
    return mBitmap;
  }
}
