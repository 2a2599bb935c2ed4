/*
 * Immutable axis-aligned box over x and y with inclusive edges, plus overlap and containment tests
 * and methods that build derived boxes.
 */
package com.fenvelin.libs.geometry;

/**
 * Bounding box class
 */
@Deprecated
public class BoundingBox {
    public final  double xMin, xMax, yMin, yMax;

    /**
     * Builds an empty box: max is set below min, so getWidth and getHeight return -1.
     */
    public BoundingBox() {
        xMin = 0; xMax = -1;
        yMin = 0; yMax = -1;
    }

    /**
     * Orders each pair, so the corners can come in either order: x1 5 and x2 2 give xMin 2 and
     * xMax 5.
     */
    public static BoundingBox createBoundingBox(double x1, double x2, double y1, double y2){
        return new BoundingBox(StrictMath.min(x1, x2),
                StrictMath.max(x1, x2),
                StrictMath.min(y1, y2),
                StrictMath.max(y1, y2));
    }

    public BoundingBox(double xMin, double xMax, double yMin, double yMax){
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof BoundingBox) {
            BoundingBox b = (BoundingBox) o;
            result = (xMin == b.xMin && xMax == b.xMax &&
                    yMin == b.yMin && yMax == b.yMax);
        }
        return result;
    }

    public final double getXCenter() { return (xMin + xMax) * 0.5; }

    public final double getYCenter() { return (yMin + yMax) * 0.5; }

    public final double getWidth() { return xMax - xMin; }

    public final double getHeight() { return yMax - yMin; }

    /**
     * Edges count as overlap, so boxes that only touch along a side or at a corner intersect.
     */
    public final boolean intersects(BoundingBox r) {
        return !(xMax < r.xMin || xMin > r.xMax ||
                yMax < r.yMin || yMin > r.yMax);
    }

    /**
     * The test is inclusive, so a box contains itself and any box that shares its edges.
     */
    public final boolean contains(BoundingBox r) {
        return xMin <= r.xMin && xMax >= r.xMax && yMin <= r.yMin && yMax >= r.yMax;
    }

    // Return a new BoundingBox expanded to include a given BoundingBox.
    public final BoundingBox expandToInclude(BoundingBox r) {
        return new BoundingBox(StrictMath.min(xMin, r.xMin),
                StrictMath.max(xMax, r.xMax),
                StrictMath.min(yMin, r.yMin),
                StrictMath.max(yMax, r.yMax));
    }

    // Return a new BoundingBox padded if it has zero extent in either dimension.
    public final BoundingBox padIfZeroExtent(double padding) {
        // Only a box with zero extent is changed. A box spanning 3..3 in x with padding 2 becomes
        // 2..4, with half the padding on each side, while a y extent that is not zero stays as it
        // is.
        if (xMin != xMax && yMin != yMax) {
            return this;
        }
        double paddedXMin = xMin, paddedXMax = xMax;
        double paddedYMin = yMin, paddedYMax = yMax;
        if (xMin == xMax) {
            double halfPadding = padding * 0.5;
            paddedXMin -= halfPadding;
            paddedXMax += halfPadding;
        }
        if (yMin == yMax) {
            double halfPadding = padding * 0.5;
            paddedYMin -= halfPadding;
            paddedYMax += halfPadding;
        }
        return new BoundingBox(paddedXMin, paddedXMax, paddedYMin, paddedYMax);
    }

}
