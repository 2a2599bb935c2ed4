/*
 * Wires click handling onto five sort buttons inside a given layout and holds a listener for sort
 * changes. The constructor looks up each name in SORTER_IDS as a view id, sets this object as its
 * click listener and keeps the buttons in that order.
 */
package com.belveria.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.belveria.data.api.STSortInfo;

import java.util.ArrayList;

public class SorterBarWrapper implements View.OnClickListener {
    private static final int ORDER_NONE = 1, ORDER_ASC = 1, ORDER_DESC = 2;

    /**
     * Each name must be an id in R.id for a FrameLayout under the root view.
     */
    private String[] SORTER_IDS = {"sortByRating", "sortByDifficulty", "sortByDistance", "sortByTime", "sortByLength"};

    private LinearLayout mRootView;
    private OnSortChangeListener mListener;
    private ArrayList<FrameLayout> mButtons;

    private STSortInfo mSortInfo;

    public SorterBarWrapper(LinearLayout rootView) {
        mButtons = new ArrayList<>();
        mRootView = rootView;
        hookup();
    }

    private void hookup() {
        for (String sorter : SORTER_IDS) {
            int id = AndroidUtils.getResourceIdFromResourceName(sorter, R.id.class);
            // If no view matches, this is null and the next call throws.
            FrameLayout button = (FrameLayout) mRootView.findViewById(id);
            button.setOnClickListener(this);
            mButtons.add(button);
        }
    }

    /**
     * Only one listener is kept; each call replaces the previous one.
     */
    public void setOnSortChangeListener(OnSortChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
    }

    private void clearSorters() {
        for (FrameLayout f: mButtons) {
            setSortForElement(f, ORDER_NONE);
        }
    }

    private void setSortForElement(FrameLayout f, int order) {

    }

    public interface OnSortChangeListener {
        void onSortChanged(STSortInfo sort);
    }
}
