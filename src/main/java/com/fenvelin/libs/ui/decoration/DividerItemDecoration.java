/*
 * Reads the divider drawable once from the theme, then makes room for it and draws it above every
 * item except the first. getItemOffsets reserves the divider's intrinsic height on top of each
 * such item, and onDraw paints the drawable into that gap. Without a divider in the theme, both
 * steps do nothing beyond the default.
 */
package com.fenvelin.libs.ui.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider (android:listDivider) between the items of a vertical list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Null when the theme defines no listDivider; every step below then falls back to the default
     * decoration.
     */
    private Drawable mDivider;

    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // The attribute is resolved from the given attrs and then from the context's theme.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        // The TypedArray must be handed back once the drawable has been taken from it.
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (mDivider == null) return;
        // No divider above the first item.
        if (parent.getChildAdapterPosition(view) < 1) return;
        // Reserves exactly the divider's intrinsic height, so the divider drawn in onDraw fills
        // the gap with no overlap.
        outRect.top = mDivider.getIntrinsicHeight();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            super.onDraw(c, parent, state);
            return;
        }
        // The divider spans the list's width inside its horizontal padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Skips the first item and any child whose adapter position is NO_POSITION (-1), such
            // as a child being removed.
            if (parent.getChildAdapterPosition(child) < 1) continue;
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Following the child's translation keeps the divider attached during item animations.
            // For example, a child at top 200 with a top margin of 8 and no translation gives a
            // bottom of 192, and a divider 2 high then spans 190 to 192.
            final int bottom = child.getTop() - params.topMargin + Math.round(child.getTranslationY());
            final int top = bottom - mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
