/*
 * Draws the line page indicator for a circular ViewPager whose adapter adds fake pages. Only the
 * real pages get a line, and the line for the current real page uses the selected paint.
 */
package com.belveria.ui.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.BaseCircularViewPagerAdapter;
import com.viewpagerindicator.LinePageIndicator;

public class CircularLinePageIndicator extends LinePageIndicator {


    public CircularLinePageIndicator(Context context) {
        super(context);
    }

    public CircularLinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularLinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mViewPager == null) {
            return;
        }
        // The cast requires the pager's adapter to be a BaseCircularViewPagerAdapter; any other
        // adapter throws ClassCastException here.
        final int count = ((BaseCircularViewPagerAdapter) mViewPager.getAdapter()).getCountWithoutFakePages();
        if (count == 0) {
            return;
        }

        // The first adapter page is a fake one, so the real index is shifted by one.
        int currentPos = mCurrentPage - 1;

        //Calculate views bounds
        final float lineWidthAndGap = mLineWidth + mGapWidth;
        // Total width of the lines without the trailing gap: 3 lines of 20 px with 5 px gaps give
        // 3*25-5 = 70 px, which centering splits around the middle of the padded width.
        final float indexLength = (count * lineWidthAndGap) - mGapWidth;
        final float paddingTop = getPaddingTop();
        final float paddingLeft = getPaddingLeft();
        final float paddingRight = getPaddingRight();
        final float verticalOffset = paddingTop + ((getHeight() - paddingTop - getPaddingBottom()) / 2.0f);
        float left = paddingLeft;
        if (mCentered) {
            left += ((getWidth() - paddingLeft - paddingRight) / 2.0f) - (indexLength / 2.0f);
        }

        float lineStartXPos;
        ///Draw lines
        for (int iLoop = 0; iLoop < count; iLoop++) {
            lineStartXPos = left + (lineWidthAndGap * iLoop);

            // When currentPos lies outside 0..count-1, every line is drawn with the unselected
            // paint.
            canvas.drawLine(lineStartXPos, verticalOffset,
                    lineStartXPos + mLineWidth, verticalOffset, iLoop == currentPos ? mPaintSelected : mPaintUnselected);
        }
    }

}
