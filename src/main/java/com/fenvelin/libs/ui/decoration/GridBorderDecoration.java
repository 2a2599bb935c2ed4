/*
 * Draws borders of a fixed size and color around the cells of a grid RecyclerView. getItemOffsets
 * reserves the gaps around each child and onDrawOver paints filled rectangles into them, both
 * choosing their path by the style given at construction; any other style value leaves offsets at
 * zero and draws nothing. The default style paints a left strip on the first column and right and
 * bottom strips on every cell, while the inset style reserves the same gaps but paints only the
 * lines between cells. Both cast the layout manager and child params to the GridLayoutManager
 * types, so the list must use a GridLayoutManager.
 */
package com.fenvelin.libs.ui.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridBorderDecoration extends RecyclerView.ItemDecoration {
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_INSET = 1;
    /**
     * Border thickness in pixels, used both as the reserved gap and as the painted strip width.
     */
    private int mBorderSize;
    /**
     * Color integer handed to Paint.setColor.
     */
    private int mBorderColor;
    private int mStyle;

    public GridBorderDecoration(int borderSize, int borderColor, int style){
        mBorderColor = borderColor;
        mBorderSize = borderSize;
        mStyle = style;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The base call zeroes outRect, so sides not set below keep no gap.
        super.getItemOffsets(outRect, view, parent, state);
        if (mStyle == STYLE_DEFAULT){
            itemOffsetsDefaults(outRect, view, parent, state);
        } else if (mStyle == STYLE_INSET){
            itemOffsetsInsets(outRect, view, parent, state);
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (mStyle == STYLE_DEFAULT){
            drawOverDefaults(c, parent, state);
        } else if (mStyle == STYLE_INSET){
            drawOverInsets(c, parent, state);
        }
    }

    private void itemOffsetsDefaults(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
        int spanCount;
        int indexLeft;
        int indexTop;

        GridLayoutManager gridLayoutManager = (GridLayoutManager)parent.getLayoutManager();
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        spanCount = gridLayoutManager.getSpanCount();
        indexLeft = lp.getSpanIndex();
        indexTop = parent.getChildAdapterPosition(view);

        // Example with 3 spans: position 0 gets left and top, position 2 gets top, position 3 gets
        // left, and position 4 gets only the right and bottom gaps given to every cell.
        if(indexLeft == 0){
            outRect.left = mBorderSize;
        }
        // A position below the span count marks the first row, assuming each item spans one cell.
        if(indexTop < spanCount){
            outRect.top = mBorderSize;
        }
        outRect.right = mBorderSize;
        outRect.bottom = mBorderSize;
    }

    private void drawOverDefaults(Canvas canvas, RecyclerView parent, RecyclerView.State state){
        GridLayoutManager gridLayoutManager = (GridLayoutManager)parent.getLayoutManager();

        // An empty grid returns early. The loop below borders every attached child.
        if(parent.getChildCount() == 0) return;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) child.getLayoutParams();
            int indexLeft = params.getSpanIndex();

            // The vertical extent is taken from the child's edges, adjusted by its top and bottom
            // margins.
            int startY = child.getTop() - params.topMargin;
            int stopY = child.getBottom() - params.bottomMargin;

            int startX = child.getLeft();
            int stopX = child.getRight();

            // Paint objects
            Paint paint = new Paint();
            paint.setColor(mBorderColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            if(indexLeft == 0) {
                // The left strip fills the reserved gap outside the left margin and runs one
                // border size past stopY so it meets the bottom strip at the corner.
                canvas.drawRect(new Rect(startX - params.leftMargin - mBorderSize, startY, startX - params.leftMargin, stopY + mBorderSize), paint);
            }
            // Drawn for every cell; it fills the right gap that also separates the cell from its
            // neighbor.
            canvas.drawRect(new Rect(stopX + params.rightMargin, startY, stopX + params.rightMargin + mBorderSize, stopY + mBorderSize), paint);
            // The bottom strip spans only the child's width, and the side strips extending past
            // stopY fill its corners.
            canvas.drawRect(new Rect(startX, stopY, stopX, stopY + mBorderSize), paint);

        }
    }

    /**
     * The gaps match the default style exactly, so switching styles changes only what is painted,
     * not the spacing.
     */
    private void itemOffsetsInsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
        int spanCount;
        int indexLeft;
        int indexTop;

        GridLayoutManager gridLayoutManager = (GridLayoutManager)parent.getLayoutManager();
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        spanCount = gridLayoutManager.getSpanCount();
        indexLeft = lp.getSpanIndex();
        indexTop = parent.getChildAdapterPosition(view);

        if(indexLeft == 0){
            outRect.left = mBorderSize;
        }
        if(indexTop < spanCount){
            outRect.top = mBorderSize;
        }
        outRect.right = mBorderSize;
        outRect.bottom = mBorderSize;
    }

    private void drawOverInsets(Canvas canvas, RecyclerView parent, RecyclerView.State state){
        int spanCount;
        int lastLineIndex;

        GridLayoutManager gridLayoutManager = (GridLayoutManager)parent.getLayoutManager();
        spanCount = gridLayoutManager.getSpanCount();

        if(parent.getChildCount() == 0) return;

        // Example: 10 items and 3 spans give (10 - 1) / 3 = 3, so rows 0 to 2 get bottom lines and
        // row 3, holding only position 9, does not.
        lastLineIndex = (parent.getAdapter().getItemCount() - 1) / spanCount;

        for (int i = 0; i < parent.getChildCount(); i++) {
            // The column is derived from the child index and the row from the adapter position.
            // This assumes the first attached child sits in column 0 and that every item spans
            // one cell.
            View child = parent.getChildAt(i);
            // Example with 3 spans: child index 1 is the middle column and gets both a left and a
            // right line, while index 0 gets only a right line and index 2 only a left one.
            int localXIndex = i % spanCount;
            int localYIndex = parent.getChildAdapterPosition(child) / spanCount;
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) child.getLayoutParams();
            int indexLeft = params.getSpanIndex();

            int startY = child.getTop() - params.topMargin;
            int stopY = child.getBottom() - params.bottomMargin;

            int startX = child.getLeft();
            int stopX = child.getRight();

            // Paint objects
            Paint paint = new Paint();
            paint.setColor(mBorderColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // Only inner columns get a left line, so the grid's outer left edge stays unpainted.
            if(localXIndex > 0) { // Don't plot items at left
                canvas.drawRect(new Rect(startX - params.leftMargin - mBorderSize, startY, startX - params.leftMargin, stopY + mBorderSize), paint);
            }

            if (localXIndex < spanCount - 1){ // Don't plot items at right
                canvas.drawRect(new Rect(stopX + params.rightMargin, startY, stopX + params.rightMargin + mBorderSize, stopY + mBorderSize), paint);
            }

            // Skipping the last row leaves the bottom edge open, giving lines only between rows.
            if (localYIndex < lastLineIndex){ // plot only items that are not in the last line
                canvas.drawRect(new Rect(startX, stopY, stopX, stopY + mBorderSize), paint);
            }


        }
    }
}
