/*
 * Draws a vector map style into a static map by rendering a MapLibre snapshot of the map's bounds
 * and size and copying it onto the canvas. draw builds the snapshot options and blocks in
 * waitForAsyncSnapshot, which posts snapshot creation to the main looper and waits on a latch for
 * a bitmap, an error or a three-second timeout. The snapshotter field is written by the posted
 * task and read by the timeout path to cancel an unfinished snapshot.
 */
package com.belveria.maps.statical;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.maptypes.VectorMapType;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.staticmap.StaticMap;
import com.fenvelin.staticmap.layers.Layer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.Style;
import org.maplibre.android.snapshotter.MapSnapshotter;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.map.android.graphics.AndroidBitmap;

/**
 * This is the layer for vector maps
 * Uses MapSnapshotter to generate an image for the static maps for every call.
 */
public class VectorBasedMapType implements Layer {

    private MapSnapshotter mSnapshotter;
    private VectorMapType mCachedMapType;

    public VectorBasedMapType(VectorMapType cachedMapType) {
        mCachedMapType = cachedMapType;
    }

    /**
     * Draws the vector map with MapSnapshotter
     */
    @Override
    public void draw(Canvas canvas, StaticMap map) {

        int width = map.getWidth();
        int height = map.getHeight();

        MapSnapshotter.Options options = new MapSnapshotter.Options(width, height).withLogo(false);
        // Bounds y values are latitudes and x values longitudes; LatLngBounds.from takes north,
        // east, south, west in that order.
        options.withRegion(LatLngBounds.from(map.getBounds().ymax, map.getBounds().xmax, map.getBounds().ymin, map.getBounds().xmin));
        options.withStyleBuilder(new Style.Builder().fromUri(mCachedMapType.getStyleUrl()));

        android.graphics.Bitmap bitmap = waitForAsyncSnapshot(options);
        // No snapshot (error or timeout): nothing to draw
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(new AndroidBitmap(bitmap), 0,0);
    }

    /**
     * Synchronized so calls on one instance run one at a time; calling from the main thread would
     * hold that thread in await, so the posted task could not run before the timeout.
     */
    private synchronized android.graphics.Bitmap waitForAsyncSnapshot(final MapSnapshotter.Options snapshotOptions) {
        GLog.i("MapboxWearMap","waitForAsyncSnapshot");
        final CountDownLatch signal = new CountDownLatch(1);

        // to set a value inside handler to be fetched outside of it, we use the atomic reference.
        final AtomicReference<android.graphics.Bitmap> ret = new AtomicReference<>();
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                try {
                    mSnapshotter = new MapSnapshotter(App.getApplication(), snapshotOptions);
                    GLog.i("MapboxWearMap", "starting snapshotter");
                    mSnapshotter.start(mapSnapshot -> {
                        GLog.i("MapboxWearMap", "snapshot obtained");
                        // get the bitmap

                        android.graphics.Bitmap bitmap=mapSnapshot.getBitmap();
                        ret.set(bitmap);
                        // Each outcome counts the latch down exactly once, ending the wait early.
                        signal.countDown();
                    }, error -> {
                        GLog.e("MapboxWearMap", "Error on mapsnapshotter: " + error);
                        signal.countDown();
                    });
                } catch (Throwable t3) {
                    GLog.e("MapboxWearMap","Exception inside mapsnapshotter Handler: " + t3.getMessage());
                    t3.printStackTrace();
                    signal.countDown();
                }
            });


            // Timeout of 3 seconds; else we give null.
            GLog.i("MapboxWearMap","before await");
            boolean success = signal.await(3, TimeUnit.SECONDS);
            GLog.i("MapboxWearMap","after await success =" + success);
            if (success) {
                // True also after an error callback, where ret was never set, so null is returned
                // and draw skips drawing.
                return ret.get();
            } else {
                try {
                    GLog.i("MapboxWearMap", "cancelling snapshotter");
                    // If the posted task has not run yet the field may be null; that exception is
                    // caught just below.
                    mSnapshotter.cancel();
                    GLog.i("MapboxWearMap", "snapshotter cancelled");
                } catch (Throwable tile) {
                    GLog.i("MapboxWearMap", "snapshotter could not be cancelled");
                }
                return null;
            }
        } catch (Throwable t) {
            GLog.e("MapboxWearMap","Error in snapshot generation");
            // Interruption while waiting or any other failure also yields null.
            return null;
        }
    }
}
