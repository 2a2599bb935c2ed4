/*
 * Provides a coordinator-layout behavior that pins its view to the bottom of the parent. Any
 * ViewPager sibling is a dependency, and each change to that sibling moves the child to the
 * parent's bottom.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public class FixedBottomBehavior extends CoordinatorLayout.Behavior<View> {

    public FixedBottomBehavior() {
    }

    public FixedBottomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Only ViewPager siblings cause onDependentViewChanged to be called for this child.
        return dependency instanceof ViewPager;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        // Keep the view at the bottom every time the layout gets changed
        if (ViewCompat.isLaidOut(parent)) {
            // With a parent bottom of 1920 and a child 150 pixels high, the child's Y becomes
            // 1770.
            child.setY(parent.getBottom() - child.getHeight());
        }

        return false;
    }
}
