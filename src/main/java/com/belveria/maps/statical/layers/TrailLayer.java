/*
 * Draws a trail on a static map canvas. The trail's trace becomes a styled LineString, direction
 * arrows can be added along it, and start and end flags are drawn on top. Chained setters store
 * the styling, which draw reads only when it runs. Arrows come from ArrowDecoratorFactory through
 * the nested ArrowFactory, and the flag bitmaps are cached in static fields shared by every
 * instance.
 */
package com.belveria.maps.statical.layers;

import android.graphics.BitmapFactory;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.graphics.PointF;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.staticmap.StaticMap;
import com.fenvelin.staticmap.layers.Layer;
import com.fenvelin.staticmap.layers.components.LineString;
import com.fenvelin.staticmap.layers.components.Marker;
import com.belveria.data.Trail;
import com.belveria.maps.dynamical.layers.store.DisplayableBitmapStore;
import com.belveria.maps.statical.layers.decorators.ArrowDecoratorFactory;
import com.belveria.maps.statical.layers.decorators.LayerFactory;
import com.belveria.maps.statical.layers.decorators.LineDecoratorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.map.android.graphics.AndroidBitmap;

public class TrailLayer implements Layer {
    private static final PointF P_0_45 = new PointF(0, 45);
    private static final PointF P_5_45 = new PointF(5, 45);
    private static final PointF P_30_45 = new PointF(30, 45);

    /**
     * Filled lazily by getFlags0 and shared by all instances; null until the first draw.
     */
    static AndroidBitmap startFlagImage;
    static AndroidBitmap endFlagImage;


    public Trail mTrail;
    private int mStrokeColor;
    private int mOutlineColor;
    private int mStrokeWidth;
    private int mOutlineWidth;
    private boolean mDisplayArrows;
    private boolean mDisplayMileages;
    private String mUnit = "metric";
    private float mAlpha = 1f;
    private Locale mLocale;

    public TrailLayer(Trail trail) {
        this.mTrail = trail;

    }

    public TrailLayer strokeColor(int color) {
        this.mStrokeColor = color;
        return this;
    }

    public TrailLayer outlineColor(int color) {
        this.mOutlineColor = color;
        return this;
    }

    public TrailLayer strokeWidth(int width) {
        this.mStrokeWidth = width;
        return this;
    }

    public TrailLayer outlineWidth(int width) {
        this.mOutlineWidth = width;
        return this;
    }

    public TrailLayer displayArrows(boolean display) {
        this.mDisplayArrows = display;
        return this;
    }

    public TrailLayer displayMileages(boolean display) {
        this.mDisplayMileages = display;
        return this;
    }

    public TrailLayer measureUnit(String unit) {
        this.mUnit = unit;
        return this;
    }

    public TrailLayer alpha(float alpha) {
        this.mAlpha = alpha;
        return this;
    }

    protected LocationPath getPath() {
        return mTrail.getDetails().getTrace().toLocationPath();
    }

    /**
     * Static and synchronized so that concurrent draws decode each flag drawable at most once; a
     * field is set only while it is null, so later calls reuse the cached bitmaps.
     */
    static synchronized void getFlags0() throws IOException {
        if (startFlagImage == null) {
            startFlagImage = new AndroidBitmap(BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_pin_startflag));
        }
        if (endFlagImage == null) {
            endFlagImage = new AndroidBitmap(BitmapFactory.decodeResource(App.getGlobalResources(), R.drawable.ic_pin_endflag));
        }
    }

    @Override
    public void draw(Canvas canvas, StaticMap staticMap) {
        try {

            LineString ls = new LineString(this.getPath())
                    .strokeColor(mStrokeColor)
                    .strokeWidth(mStrokeWidth)
                    .outlineColor(mOutlineColor)
                    .outlineWidth(mOutlineWidth)
                    .alpha(mAlpha)
                    ;

            // The line is painted first so the arrows and flags drawn later cover it.
            ls.draw(canvas, staticMap);
            // Arrows are built even when mDisplayArrows is false; only drawing them depends on
            // that flag.
            List<Layer> arrows = new ArrowDecoratorFactory(staticMap, ls, new ArrowFactory(mOutlineColor, mStrokeColor)).buildDecorators();
            System.out.println(arrows.size() + " arrows to draw");
            List<Layer> mileages;

            LocationPath p = this.getPath();
            getFlags0();
            // Flags go on the first and last points of the path, which relies on the path having
            // at least one point. Each anchor is the pixel point in the flag image that is pinned
            // to that location.
            Marker startMarker = new Marker(p.getLocationAtIndex(0)).image(startFlagImage).anchor(P_5_45);
            Marker endMarker = new Marker(p.getLocationAtIndex(p.getCountOfPoints() - 1)).image(endFlagImage).anchor(P_30_45);

            System.out.println("Proceed to arrows and mileages draws, if needed");
            if (mDisplayArrows) {
                System.out.println("We MUST draw arrows");
                for (Layer l : arrows) {
                    // The cast holds because ArrowFactory returns only Marker layers. An arrow
                    // within 30 pixels of the start flag on both axes is skipped so it does not
                    // overlap the flag.
                    if (!isMarkersTooNear(staticMap, (Marker) l, startMarker))
                        l.draw(canvas, staticMap);
                }
            }

            startMarker.draw(canvas, staticMap);
            endMarker.draw(canvas, staticMap);
            mileages = new ArrayList<>();

        } catch (Exception ex) {
            // A failure stops the rest of the drawing and is only printed, so draw does not pass
            // the exception on.
            ex.printStackTrace();
        }
    }

    /**
     * Projects both markers to pixel coordinates at the current zoom. They count as too near when
     * both the x and y gaps are under 30: (100,100) and (120,125) are too near, while (100,100)
     * and (100,140) are not.
     */
    private static boolean isMarkersTooNear(StaticMap staticMap, Marker l, Marker m) {

        PointF p1 = staticMap.getProjection().unproject(l.getLocation(), staticMap.getZoom());
        PointF p2 = staticMap.getProjection().unproject(m.getLocation(), staticMap.getZoom());
        return StrictMath.abs(p1.x - p2.x) < 30 && StrictMath.abs((p1.y - p2.y)) < 30;

    }

    public TrailLayer locale(Locale locale) {
        this.mLocale = locale;
        return this;
    }

    public static class ArrowFactory implements LayerFactory {
        private final int mOutlineColor;
        private final int mFillColor;

        public ArrowFactory(int outlineColor, int fillColor) {
            this.mOutlineColor = outlineColor;
            this.mFillColor = fillColor;
        }

        @Override
        public Layer createMarker(StaticMap staticMap, LineDecoratorFactory lineDecoratorFactory, Location location, float v, float v1) {

            final AndroidBitmap drawArrow = new AndroidBitmap(DisplayableBitmapStore.drawArrow(16, mFillColor, mOutlineColor));

            // Anchored at (15,15) in the bitmap and rotated by the angle argument, which
            // ArrowDecoratorFactory passes as the segment's direction in degrees.
            return new Marker(location).anchor(new PointF(15, 15)).image(drawArrow).rotation(v).relative(false);
        }
    }
}
