/*
 * Shows a list view that sets its own height to fit every row instead of scrolling. Each time the
 * item count changes, the next draw pass recomputes the height from the first visible child and
 * reassigns the layout parameters.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandedListView extends ListView {
    private android.view.ViewGroup.LayoutParams params;
    /**
     * Remembers the count used for the last resize, so the height is only recomputed when the
     * adapter's item count changes.
     */
    private int old_count = 0;

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (getCount() != old_count) {
            // Grow the list to show every row, assuming all rows share the first row's height
            View view = getChildAt(0);
            // With five rows and a first child 40 pixels high, h is 41 and the height becomes 205.
            // When no child exists yet, h is 0 and the height is set to 0.
            int h = view != null ? view.getHeight() + 1 : 0;

            old_count = getCount();
            params = getLayoutParams();
            params.height = getCount() * h;
            // Reassigning the layout parameters requests a new layout with the new height.
            setLayoutParams(params);
        }

        super.onDraw(canvas);
    }

}
