/*
 * Holds a map image's pixel size, centre location and zoom, and turns locations into image pixels
 * through a web-mercator projection for the layers to use. getTopLeft puts the centre location at
 * the middle of the image in world pixels, and toPixels and getBounds both work from that corner.
 * getBitmap creates a transparent bitmap of the map's size. It then hands that bitmap's canvas and
 * the map itself to each added layer in turn, so the layers can read zoom, size and pixel
 * positions. Location and zoom can change between draws, because every call recomputes from the
 * current values.
 */
package com.fenvelin.staticmap;

import com.fenvelin.libs.graphics.PointF;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.staticmap.layers.Layer;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;

/**
 * A map image of a fixed size in pixels, centred on a location at a web-mercator zoom level
 * (256 pixel tiles), drawn from its layers in the order they were added.
 */
public class StaticMap {

    public static final int TILE_SIZE = 256;
    /**
     * The equator length on a sphere of radius 6378137 m, divided by one tile width, is about
     * 156543.03 meters per pixel at zoom 0.
     */
    private static final double EQUATOR_METERS_PER_PIXEL_AT_ZOOM_0 = 2 * Math.PI * 6378137.0 / TILE_SIZE;

    private final int mWidth;
    private final int mHeight;
    /**
     * Until setLocation and setZoom are called, the map is centred on (0, 0) at zoom 0.
     */
    private Location mLocation = new Location(0, 0);
    private int mZoom = 0;
    /**
     * List order is drawing order, so a layer added later paints over the earlier ones.
     */
    private final List<Layer> mLayers = new ArrayList<>();
    private final Projection mProjection = new Projection();

    public StaticMap(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setLocation(Location center) {
        mLocation = center;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setZoom(int zoom) {
        mZoom = zoom;
    }

    public int getZoom() {
        return mZoom;
    }

    public void addLayer(Layer layer) {
        mLayers.add(layer);
    }

    public Projection getProjection() {
        return mProjection;
    }

    /**
     * Ground meters per pixel at the centre of the map.
     */
    public double metersPerPixel() {
        // Mercator stretches the ground by 1 / cos(latitude), and the scale halves with each zoom
        // step. Example: latitude 60 at zoom 10 gives 156543.03 * 0.5 / 1024, about 76.4 m per
        // pixel.
        return EQUATOR_METERS_PER_PIXEL_AT_ZOOM_0 * StrictMath.cos(StrictMath.toRadians(mLocation.getLatitude())) / (1 << mZoom);
    }

    /**
     * World pixel (at the map's zoom) of the map's top left corner.
     */
    public PointF getTopLeft() {
        PointF center = mProjection.unproject(mLocation, mZoom);
        // Dividing by 2.0 keeps the half pixel of odd sizes. Example: centre at world pixel (1000,
        // 500) with a 300 x 200 image gives a top left of (850, 400).
        return new PointF(center.x - mWidth / 2.0, center.y - mHeight / 2.0);
    }

    /**
     * Position of a location on the image, in pixels from the top left corner.
     */
    public PointF toPixels(Location location) {
        PointF world = mProjection.unproject(location, mZoom);
        PointF topLeft = getTopLeft();
        // Subtracting the corner makes the map's own centre always land at (width / 2, height / 2)
        // on the image.
        return new PointF(world.x - topLeft.x, world.y - topLeft.y);
    }

    /**
     * The area shown by the image.
     */
    public BBOX getBounds() {
        PointF topLeft = getTopLeft();
        Location northWest = mProjection.project(topLeft, mZoom);
        // World y grows southward, so the corner one image size below and right of the top left is
        // the south-east one.
        Location southEast = mProjection.project(new PointF(topLeft.x + mWidth, topLeft.y + mHeight), mZoom);
        // Arguments go west and east longitudes, then south and north latitudes, the same order
        // the filter tests build their boxes in.
        return new BBOX(northWest.getLongitude(), southEast.getLongitude(), southEast.getLatitude(), northWest.getLatitude());
    }

    /**
     * Draws the layers onto a new transparent image.
     */
    public Bitmap getBitmap() {
        GraphicFactory factory = GraphicFactoryProvider.getGraphicFactory();
        Bitmap bitmap = factory.createBitmap(mWidth, mHeight, true);
        Canvas canvas = factory.createCanvas();
        canvas.setBitmap(bitmap);
        for (Layer layer : mLayers) {
            // Each layer draws onto the same canvas, so the bitmap accumulates the layers in
            // order.
            layer.draw(canvas, this);
        }
        return bitmap;
    }

    /**
     * Web mercator between locations and world pixels: at zoom z the world is a square of
     * 256 * 2^z pixels, (0, 0) being its north-west corner (180 W, 85.05 N).
     */
    public static class Projection {

        public PointF unproject(Location location, int zoom) {
            // The shift is done on a long before conversion to double. Example: zoom 1 gives a
            // world of 512 pixels.
            double size = (double) TILE_SIZE * (1L << zoom);
            // Longitude -180 maps to 0, longitude 0 to half the size, and longitude 180 to the
            // full size.
            double x = (location.getLongitude() + 180.0) / 360.0 * size;
            double sin = StrictMath.sin(StrictMath.toRadians(location.getLatitude()));
            // Latitude 0 gives sin 0 and log 1 = 0, hence y = size / 2. Latitudes near 85.05 N
            // approach 0, and the poles, where sin is plus or minus 1, make the logarithm
            // infinite.
            double y = (0.5 - StrictMath.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
            return new PointF(x, y);
        }

        public Location project(PointF point, int zoom) {
            double size = (double) TILE_SIZE * (1L << zoom);
            double longitude = point.x / size * 360.0 - 180.0;
            // This is the inverse of unproject: y = 0 gives n = pi, and atan(sinh(pi)) is about
            // 85.05 degrees; y = size / 2 gives n = 0, latitude 0.
            double n = Math.PI - 2.0 * Math.PI * point.y / size;
            double latitude = StrictMath.toDegrees(StrictMath.atan(StrictMath.sinh(n)));
            return new Location(latitude, longitude);
        }
    }
}
