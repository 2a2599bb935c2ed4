/*
 * Renders map tiles as colored bitmaps, either for slope or for elevation, from height data
 * supplied by an HGT reader. There is one lazily created instance per layer. The constructor picks
 * the tile sampler for that layer: slopes go through a cached slope provider built on the altitude
 * grid, while elevation samples the grid directly. getTile then asks the sampler for a float grid
 * for tile x, y, z and colors it with the layer's color map through AndroidSamplerImageProjector.
 * clearCache affects only the slope layer's cache.
 */
package com.fenvelin.slopator;

import android.graphics.Bitmap;

import com.fenvelin.libs.maps.AbstractHgtReader;
import com.fenvelin.libs.maps.TiledHgtReader;
import com.fenvelin.slopator.dem.ElevationColorMap;
import com.fenvelin.slopator.dem.SlopeColorMap;
import com.fenvelin.slopator.dem.google.TileSampler;
import com.fenvelin.slopator.dem.google.TiledReferenceAltitudeSampler;
import com.fenvelin.slopator.dem.google.TiledReferenceSlopeSampler;
import com.fenvelin.slopator.dem.providers.impl.CachedTiledSlopeProvider;
import com.fenvelin.slopator.dem.providers.impl.TiledHgtReaderBasedTiledGridProvider;
import com.fenvelin.slopator.image.AndroidGroupGradientColorFinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapSlopatorFactory {

    private static BitmapSlopatorFactory __SLOPE_INSTANCE;
    private static BitmapSlopatorFactory __ELEVATION_INSTANCE;

    /**
     * The reader is used only on the first call; later calls return the existing instance and
     * ignore the reader passed in.
     */
    public static BitmapSlopatorFactory slopeFactory(AbstractHgtReader hgtReader) {
        if (__SLOPE_INSTANCE == null) {
            __SLOPE_INSTANCE = new BitmapSlopatorFactory(LAYER_SLOPES, hgtReader);
        }
        return __SLOPE_INSTANCE;
    }

    public static BitmapSlopatorFactory elevationFactory(AbstractHgtReader hgtReader) {
        if (__ELEVATION_INSTANCE == null) {
            __ELEVATION_INSTANCE = new BitmapSlopatorFactory(LAYER_ELEVATION, hgtReader);
        }
        return __ELEVATION_INSTANCE;
    }

    private static final double MULTIPLIER = 1;
    private static final int CELL_SIZE = 30;
    private static final int SLOPE_CACHE_SIZE = 1;

    private static final String LAYER_SLOPES = "slopes";
    private static final String LAYER_ELEVATION = "elevation";

    private TileSampler mSampler;
    private CachedTiledSlopeProvider mSlopeProvider;
    private String mLayer;


    private static final float[] CUSTOM_TANGENT_ARRAY = new float[]{
            (float) StrictMath.tan(StrictMath.toRadians(20)),
            (float) StrictMath.tan(StrictMath.toRadians(30)),
            (float) StrictMath.tan(StrictMath.toRadians(35)),
            (float) StrictMath.tan(StrictMath.toRadians(40)),
            (float) StrictMath.tan(StrictMath.toRadians(45)),
    };

    private static final int[] CUSTOM_COLOR_ARRAY = new int[]{
            android.graphics.Color.parseColor("#00000000"),
            android.graphics.Color.parseColor("#FF98dd00"),
            android.graphics.Color.parseColor("#FFFFFF66"),
            android.graphics.Color.parseColor("#FFFF8C00"),
            android.graphics.Color.parseColor("#FFFF0000"),
            android.graphics.Color.parseColor("#FFEE82EE"),
    };

    private BitmapSlopatorFactory(String layer, AbstractHgtReader hgtReader) {
        mLayer = layer;

        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // The reader must actually be a TiledHgtReader, otherwise this cast throws
        // ClassCastException and no factory is created.
        TiledHgtReaderBasedTiledGridProvider altitudeProvider = new TiledHgtReaderBasedTiledGridProvider((TiledHgtReader) hgtReader);

        // Only the slopes layer keeps a slope provider; for elevation mSlopeProvider stays null,
        // which makes clearCache do nothing.
        if (mLayer.equals(LAYER_SLOPES)) {
            mSlopeProvider = new CachedTiledSlopeProvider(altitudeProvider, MULTIPLIER, CELL_SIZE, SLOPE_CACHE_SIZE);
            mSampler = new TiledReferenceSlopeSampler(mSlopeProvider);
        } else {
            mSampler = new TiledReferenceAltitudeSampler(altitudeProvider);
        }
    }

    public Bitmap getTile(final int x, final int y, final int z) {
        try {
            AndroidGroupGradientColorFinder colorFinder;
            // A new color finder is built on every call, choosing the slope or elevation color map
            // by the same layer test as the constructor.
            if (mLayer.equals(LAYER_SLOPES)) {
                colorFinder = new AndroidGroupGradientColorFinder(SlopeColorMap.TANGENT_ARRAY, SlopeColorMap.COLOR_ARRAY);
            } else {
                colorFinder = new AndroidGroupGradientColorFinder(ElevationColorMap.TANGENT_ARRAY, ElevationColorMap.COLOR_ARRAY);
            }
            float[][] samples = mSampler.getSamples(x, y, z);
            return new AndroidSamplerImageProjector(samples, colorFinder).getBitmap();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearCache() {
        // Empties the slope provider's cache, so later slope tiles are recomputed from the
        // altitude grid.
        if (mSlopeProvider != null) mSlopeProvider.clearCache();
    }

}
