/*
 * Stand-in for com.CircularViewPagerHandler (a circular ViewPager helper with no Maven artifact):
 * once a scroll settles on one of the fake end pages of a BaseCircularViewPagerAdapter, it jumps
 * without animation to the real page that the fake one copies.
 */
package com;

import androidx.viewpager.widget.ViewPager;

public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {

    private final ViewPager mViewPager;
    private int mCurrentPosition;

    public CircularViewPagerHandler(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            jumpFromFakePage();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    private void jumpFromFakePage() {
        if (mViewPager.getAdapter() == null) return;
        final int lastPosition = mViewPager.getAdapter().getCount() - 1;
        if (lastPosition < 2) return;
        if (mCurrentPosition == 0) {
            mViewPager.setCurrentItem(lastPosition - 1, false);
        } else if (mCurrentPosition == lastPosition) {
            mViewPager.setCurrentItem(1, false);
        }
    }
}
