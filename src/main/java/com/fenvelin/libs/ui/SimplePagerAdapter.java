/*
 * Fills a TabLayout with titled tabs from a subclass's page count and titles, without a ViewPager.
 * Tabs are created only when setupTabLayout is called. setEnabled then reaches into the tab strip
 * to turn single tabs on or off.
 */
package com.fenvelin.libs.ui;

import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

/**
 * A simple replacement for PagerAdapter
 */
public abstract class SimplePagerAdapter {

    /**
     * The TabLayout that setupTabLayout fills and setEnabled changes.
     */
    private TabLayout mTabLayout;

    public SimplePagerAdapter(TabLayout tabLayout){
        mTabLayout = tabLayout;
    }

    /**
     *
     * @return Number of pages
     */
    public abstract int getCount();

    /**
     *
     * @param position
     * @return Name of page at position
     */
    public abstract CharSequence getPageTitle(int position);

    /**
     * Manually setup Tab Layout (non lazy)
     */
    public void setupTabLayout(){
        // Each call appends a new set of tabs; existing tabs are not removed first.
        int count = getCount();
        for(int i=0;i<count;i++){
            TabLayout.Tab oTab = mTabLayout.newTab();
            oTab.setText(getPageTitle(i));
            mTabLayout.addTab(oTab);
        }
    }

    public void setEnabled(int index, boolean enabled) {
        // Treats the TabLayout's first child as the LinearLayout holding one view per tab.
        LinearLayout oTabsLayout = (LinearLayout)mTabLayout.getChildAt(0);
        // An index at or past the number of tab views is ignored.
        if(oTabsLayout.getChildCount() <= index) return;
        oTabsLayout.getChildAt(index).setClickable(enabled);
        oTabsLayout.getChildAt(index).setEnabled(enabled);
        if (enabled) {
            oTabsLayout.getChildAt(index).setAlpha(1);
        } else {
            // A disabled tab is dimmed to 30 percent opacity and stops taking clicks; enabling
            // restores full opacity.
            oTabsLayout.getChildAt(index).setAlpha(0.3f);
        }
    }
}
