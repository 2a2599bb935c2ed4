/*
 * Provides a RelativeLayout whose measured height always equals its measured width.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Because the width spec is passed twice, a parent offering exactly 300 pixels of width gets a
     * view 300 pixels high, whatever height spec was supplied.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure the height with the width spec to keep the layout square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
