/*
 * Stand-in for com.BaseCircularViewPagerAdapter (a circular ViewPager helper with no Maven
 * artifact): a fragment pager adapter that adds a fake copy of the last item before the first and
 * of the first item after the last, so that, with CircularViewPagerHandler, paging loops.
 * Position p > 0 shows item p - 1.
 */
package com;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCircularViewPagerAdapter<T> extends FragmentPagerAdapter {

    private final List<T> mItems;

    public BaseCircularViewPagerAdapter(FragmentManager fragmentManager, List<T> items) {
        super(fragmentManager);
        mItems = new ArrayList<>(items);
    }

    /**
     * @param fake true for the fragment of a fake page (the copies at both ends)
     */
    protected abstract Fragment getFragmentForItem(T item, boolean fake);

    @Override
    public Fragment getItem(int position) {
        final int itemsSize = mItems.size();
        if (itemsSize > 1 && position == 0) {
            return getFragmentForItem(mItems.get(itemsSize - 1), true);
        } else if (itemsSize > 1 && position == itemsSize + 1) {
            return getFragmentForItem(mItems.get(0), true);
        } else {
            return getFragmentForItem(mItems.get(itemsSize > 1 ? position - 1 : position), false);
        }
    }

    @Override
    public int getCount() {
        final int itemsSize = mItems.size();
        return itemsSize > 1 ? itemsSize + 2 : itemsSize;
    }

    public int getCountWithoutFakePages() {
        return mItems.size();
    }
}
