/*
 * Draws a location path onto a static map as a polyline with round caps and joins, optionally
 * laying a wider outline beneath it. The style setters return the same object so they can be
 * chained before the layer is added to a map. At draw time every location is converted to image
 * pixels through the map, and the path is built once. That path is then stroked with one or two
 * paints, each with its alpha scaled by the layer alpha.
 */
package com.fenvelin.staticmap.layers.components;

import com.fenvelin.libs.graphics.PointF;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.staticmap.GraphicFactoryProvider;
import com.fenvelin.staticmap.StaticMap;
import com.fenvelin.staticmap.layers.Layer;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Cap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Join;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;

/**
 * A path drawn as a stroke over an outline: the outline is outlineWidth wider on each side of the
 * stroke. Widths are in pixels; alpha (0 to 1) scales the opacity of both colors.
 */
public class LineString implements Layer {

    private final LocationPath mPath;
    /**
     * Colors are ARGB ints with alpha in the top byte, so both defaults are opaque black.
     */
    private int mStrokeColor = 0xff000000;
    private int mOutlineColor = 0xff000000;
    private int mStrokeWidth = 2;
    private int mOutlineWidth = 0;
    private float mAlpha = 1f;

    public LineString(LocationPath path) {
        mPath = path;
    }

    public LineString strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public LineString outlineColor(int color) {
        mOutlineColor = color;
        return this;
    }

    public LineString strokeWidth(int width) {
        mStrokeWidth = width;
        return this;
    }

    public LineString outlineWidth(int width) {
        mOutlineWidth = width;
        return this;
    }

    public LineString alpha(float alpha) {
        mAlpha = alpha;
        return this;
    }

    public LocationPath getPath() {
        return mPath;
    }

    @Override
    public void draw(Canvas canvas, StaticMap map) {
        // A path with no points draws nothing and needs no factory.
        if (mPath.getCountOfPoints() == 0) return;
        GraphicFactory factory = GraphicFactoryProvider.getGraphicFactory();

        Path path = factory.createPath();
        for (int i = 0; i < mPath.getCountOfPoints(); i++) {
            Location location = mPath.getLocationAtIndex(i);
            PointF p = map.toPixels(location);
            // The first point starts the subpath and every later point extends it with a straight
            // segment.
            if (i == 0) path.moveTo((float) p.x, (float) p.y);
            else path.lineTo((float) p.x, (float) p.y);
        }

        if (mOutlineWidth > 0) {
            // The outline is drawn first, so the stroke covers its middle. Example: a stroke of 2
            // with an outline of 1 gives an outline 4 wide, leaving 1 pixel showing on each side.
            canvas.drawPath(path, newPaint(factory, mOutlineColor, mStrokeWidth + 2 * mOutlineWidth));
        }
        canvas.drawPath(path, newPaint(factory, mStrokeColor, mStrokeWidth));
    }

    private Paint newPaint(GraphicFactory factory, int color, float width) {
        Paint paint = factory.createPaint();
        paint.setStyle(Style.STROKE);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeWidth(width);
        // The unsigned shift and mask read the color's own alpha byte, which is then scaled.
        // Example: 0x80ff0000 (alpha 128) with mAlpha 0.5 gives 64.
        int alpha = Math.round(((color >>> 24) & 0xff) * mAlpha);
        // The RGB bytes are kept and only the alpha byte is replaced.
        paint.setColor((alpha << 24) | (color & 0x00ffffff));
        return paint;
    }
}
