// Stand-in for android.support.v7.widget.RecyclerView (com.android.support:recyclerview-v7, not served),
// referenced at run time by slidinguppanel 3.4.0 (ScrollableViewHelper checks "instanceof RecyclerView").
// The app's lists are androidx RecyclerViews, so no view is ever of this type. Called members only.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract here, with abstract methods, unlike the support library's RecyclerView, which is a
 * concrete class that implements them.
 */
public abstract class RecyclerView extends ViewGroup {

    public RecyclerView(Context context) {
        super(context);
    }

    public abstract Adapter getAdapter();

    public abstract LayoutManager getLayoutManager();

    public abstract int getChildLayoutPosition(View child);

    public abstract static class Adapter {
        public abstract int getItemCount();
    }

    public abstract static class LayoutManager {
        public abstract int getDecoratedTop(View child);

        public abstract int getDecoratedBottom(View child);

        public abstract int getDecoratedMeasuredHeight(View child);
    }
}
