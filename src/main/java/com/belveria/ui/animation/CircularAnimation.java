/*
 * Animation that moves a view along a circle of mRadius pixels around its own position, making one
 * full turn as the interpolated time goes from 0 to 1.
 */
package com.belveria.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view around a circle of the given radius (in pixels): one turn per animation cycle.
 */
public class CircularAnimation extends Animation {

    private final View mView;
    private final float mRadius;

    public CircularAnimation(View view, float radius) {
        mView = view;
        mRadius = radius;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Worked: at 0.25 the angle is π/2, so dx is 0 and dy equals the radius; because y grows
        // downwards, the view turns clockwise, starting on its right.
        double angle = 2 * Math.PI * interpolatedTime;
        float dx = (float) (mRadius * Math.cos(angle));
        float dy = (float) (mRadius * Math.sin(angle));
        t.getMatrix().setTranslate(dx, dy);
    }
}
