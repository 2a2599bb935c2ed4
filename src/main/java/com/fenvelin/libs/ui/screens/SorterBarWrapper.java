/*
 * Wires a bar of sort buttons that live inside a given LinearLayout. The constructor resolves one
 * FrameLayout per entry in SORTER_IDS, registers this object as each button's click listener and
 * keeps the buttons in that same order in mButtons. clearSorters walks that list to apply
 * ORDER_NONE to each button, and a sort-change listener can be stored through
 * setOnSortChangeListener.
 */
package com.fenvelin.libs.ui.screens;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenvelin.libs.data.api.SortInfo;
import com.fenvelin.libs.ui.catalog.R;
import com.fenvelin.libs.util.android.AndroidUtils;

import java.util.ArrayList;

public class SorterBarWrapper implements View.OnClickListener {

    public interface OnSortChangeListener {
        public void onSortChanged(SortInfo newSorting);
    }

    private static final int ORDER_NONE = 1;
    private static final int ORDER_ASC = 1;
    private static final int ORDER_DESC = 2;
    private LinearLayout mRootView;
    /**
     * The order of these names fixes the order of mButtons, and every name must match a view id in
     * the catalog R.id class.
     */
    private String[] SORTER_IDS  = {
        "sortByRating",
        "sortByDifficulty",
        "sortByDistance",
        "sortByTime",
        "sortByLength"
    };

    private ArrayList<FrameLayout> mButtons = new ArrayList<>();
    private SortInfo mSortInfo;
    private OnSortChangeListener mListener;

    public SorterBarWrapper(LinearLayout rootView) {
        mRootView = rootView;
        hookup();
    }

    /**
     * Runs from the constructor, so the root layout must already contain every sorter view; if
     * findViewById finds no view for an id, it returns null and the setOnClickListener call
     * throws.
     */
    private void hookup() {
        for(String id : SORTER_IDS) {
            int resId = AndroidUtils.getResourceIdFromResourceName(id, R.id.class);
            FrameLayout fl = (FrameLayout) mRootView.findViewById(resId);
            fl.setOnClickListener(this);
            mButtons.add(fl);
        }
    }

    public void setOnSortChangeListener(OnSortChangeListener listener) {
        mListener = listener;
    }

    /**
     * Applies ORDER_NONE to every button collected by hookup.
     */
    private void clearSorters() {
        for(FrameLayout fl : mButtons) {
            setSortForElement(fl, ORDER_NONE);
        }
    }

    private void setSortForElement(FrameLayout fl, int order) {
    }

    @Override
    public void onClick(View v) {

    }
}
