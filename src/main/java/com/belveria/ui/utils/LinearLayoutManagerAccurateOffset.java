package com.belveria.ui.utils;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * LinearLayoutManager which can give you the accurate offset of the scroll of
 * a <code>RecyclerView</code> by keeping the size of all the children in memory even after
 * they are recycled by the <code>RecyclerView</code>.
 */
public class LinearLayoutManagerAccurateOffset extends LinearLayoutManager {

    /**
     * Hold pairs (adapter position,child size) items for later access.
     */
    private HashMap<Integer, Integer> mChildSizesMap;

    public LinearLayoutManagerAccurateOffset(final Context context, final int orientation, final boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mChildSizesMap = new HashMap<Integer, Integer>();
    }

    @Override
    public void onLayoutCompleted(final RecyclerView.State state) {
        super.onLayoutCompleted(state);

        View childView;
        for (int i = 0; i < this.getChildCount(); i++) {
            childView = this.getChildAt(i);
            // Heights are stored, so the offset is accurate only for vertical orientation.
            mChildSizesMap.put(this.getPosition(childView), childView.getHeight());
        }
    }

    @Override
    public int computeVerticalScrollOffset(final RecyclerView.State state) {
        if (this.getChildCount() == 0) {
            return 0;
        }
        View firstChild = this.getChildAt(0);
        int firstChildPosition = this.getPosition(firstChild);

        // The first visible child sits at zero or above, so its negated top gives the part
        // scrolled past it.
        int scrolledY = -((int) firstChild.getY());

        for (int i = 0; i < firstChildPosition; i++) {
            // Positions never laid out count as 0, which makes the offset low until they have been
            // measured.
            if (mChildSizesMap.get(i) != null) {
                scrolledY += mChildSizesMap.get(i);
            }
        }

        return scrolledY;
    }

}
