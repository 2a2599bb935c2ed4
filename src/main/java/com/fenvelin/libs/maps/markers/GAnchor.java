/*
 * Mutable x/y anchor pair whose setters return this, so calls can be chained, e.g. new
 * GAnchor().setX(0.5).setY(1).
 */
package com.fenvelin.libs.maps.markers;

public class GAnchor {
    public double x, y;

    public GAnchor() {
    }

    public GAnchor(double x, double y) {
        setX(x);
        setY(y);
    }

    public GAnchor setX(double anchorX) {
        this.x = anchorX;
        return this;
    }

    public GAnchor setY(double anchorY) {
        this.y = anchorY;
        return this;
    }
}
