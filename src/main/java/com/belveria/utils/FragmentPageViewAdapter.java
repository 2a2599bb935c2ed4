/*
 * Pager adapter base that remembers the fragment tag used at each position, so the live fragment
 * can be fetched later through the FragmentManager. Subclasses supply each tab's custom view and
 * decide how the floating action button behaves per page.
 */
package com.belveria.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

public abstract class FragmentPageViewAdapter extends FragmentPagerAdapter {
    private HashMap<Integer, String> mTagMap = new HashMap<>();

    protected final FragmentManager mFragmentManager;

    public FragmentPageViewAdapter(FragmentManager fm) {
        super(fm);
        this.mFragmentManager = fm;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment s = (Fragment) super.instantiateItem(container, position);
        // The tag is recorded whether super created the fragment or reattached an existing one, so
        // getFragment follows the instance actually shown.
        mTagMap.put(position, s.getTag());
        return s;
    }

    public Fragment getFragment(int position) {
        String tag = mTagMap.get(position);
        return mFragmentManager.findFragmentByTag(tag);
    }

    public abstract View getCustomView(int position, View convertView, boolean isSelected);

    public abstract void handleFloatingActionButton(FloatingActionButton fab, int position, boolean isSelected);
}
