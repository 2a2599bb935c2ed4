/*
 * Turns scrolling into page loads. Every scroll event runs checkForNextPage, which asks the Pager
 * for a page once the last visible item is within THRESHOLD of the end. It then holds mLoading
 * true until the caller clears it with setLoading(false). While that flag is set,
 * ProgressDecoration keeps extra space under the last item and draws the inflated progress view
 * there. The progress view is never added as a child, so the adapter needs no extra row for it.
 */
package com.fenvelin.libs.ui.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that asks its Pager for the next page when the list is scrolled near its end.
 * While a page is loading (until setLoading(false)), the progress view is shown under the last
 * item.
 */
public class EndlessRecyclerView extends RecyclerView {

    /**
     * Loads the pages of the list.
     */
    public interface Pager {
        /**
         * @return true if a next page can be loaded.
         */
        boolean shouldLoad();

        /**
         * Loads the next page; the list calls it once, then waits for setLoading(false).
         */
        void loadNextPage();
    }

    /** Number of items from the end of the list at which the next page is asked for. */
    private static final int THRESHOLD = 1;

    private Pager mPager;
    /**
     * Guards against asking twice: while it is true, scrolling never calls loadNextPage, and the
     * progress view is shown.
     */
    private boolean mLoading = false;
    private View mProgressView;
    private final ProgressDecoration mProgressDecoration = new ProgressDecoration();

    public EndlessRecyclerView(@NonNull Context context) {
        super(context);
        init();
    }

    public EndlessRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EndlessRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Added once here, and only drawn while loading, so no other code needs to add or remove
        // it.
        addItemDecoration(mProgressDecoration);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // RecyclerView also calls onScrolled with zero deltas after a layout, so a first
                // page too short to scroll can ask for the next one without any user scrolling.
                checkForNextPage();
            }
        });
    }

    public void setPager(Pager pager) {
        mPager = pager;
    }

    /**
     * Sets the view shown under the last item while a page is loading.
     */
    public void setProgressView(int layoutResId) {
        // Inflated against this list with attachToRoot false, so its layout params are read but it
        // never becomes a child; only the decoration measures and draws it.
        mProgressView = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        // Recomputes the offsets in case loading is already in progress.
        invalidateItemDecorations();
    }

    /**
     * Tells whether a page is loading; after setLoading(false) the next page may be asked for.
     */
    public void setLoading(boolean loading) {
        // A call that repeats the current state does nothing and triggers no new layout.
        if (mLoading == loading) return;
        mLoading = loading;
        // Invalidating the decorations recomputes the item offsets, so the space under the last
        // item opens or closes.
        invalidateItemDecorations();
    }

    private void checkForNextPage() {
        if (mLoading || mPager == null || getAdapter() == null) return;
        LayoutManager layoutManager = getLayoutManager();
        // Only a LinearLayoutManager, or a subclass of it, can report its last visible position
        // here; with any other layout manager, paging never starts.
        if (!(layoutManager instanceof LinearLayoutManager)) return;
        int itemCount = getAdapter().getItemCount();
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // With THRESHOLD at 1 and 20 items, a last visible position of 19 asks for a page and 18
        // does not. An empty list never asks.
        if (itemCount > 0 && lastVisible >= itemCount - THRESHOLD && mPager.shouldLoad()) {
            // The flag is set before the call, so a scroll event fired while loadNextPage runs
            // cannot ask for the same page again.
            setLoading(true);
            mPager.loadNextPage();
        }
    }

    /**
     * Keeps room under the last item for the progress view while loading, and draws it there.
     */
    private class ProgressDecoration extends ItemDecoration {

        private boolean isShown() {
            return mLoading && mProgressView != null;
        }

        private int measureProgressView(RecyclerView parent) {
            // Math.max keeps the width spec from going negative before the list has been laid out.
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            android.view.ViewGroup.LayoutParams lp = mProgressView.getLayoutParams();
            // For example, a layout height of 48 measures the view at exactly 48, while
            // MATCH_PARENT or WRAP_CONTENT lets it take its natural height.
            int heightSpec = (lp != null && lp.height > 0)
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mProgressView.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightSpec);
            // Laid out at the origin; onDraw then translates the canvas to put the view in place.
            mProgressView.layout(0, 0, mProgressView.getMeasuredWidth(), mProgressView.getMeasuredHeight());
            return mProgressView.getMeasuredHeight();
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
            if (!isShown()) return;
            int position = parent.getChildAdapterPosition(view);
            // Only the child that is the last adapter item gets the extra bottom space, measured
            // again on each call.
            if (position != NO_POSITION && position == state.getItemCount() - 1) {
                outRect.bottom = measureProgressView(parent);
            }
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull State state) {
            if (!isShown()) return;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position != NO_POSITION && position == state.getItemCount() - 1) {
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    // Saving and restoring the canvas keeps the translation from affecting
                    // anything drawn afterwards.
                    c.save();
                    // Positioned below the child's bottom margin and shifted by its translation,
                    // so the progress view follows the last item during animations.
                    c.translate(parent.getPaddingLeft(), child.getBottom() + lp.bottomMargin + child.getTranslationY());
                    mProgressView.draw(c);
                    c.restore();
                }
            }
        }
    }
}
