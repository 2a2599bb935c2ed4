/*
 * Base activity for catalog screens. It keeps the fragments that report themselves through
 * onFragmentAttached and onFragmentDetached, in the order they attached, and uses that list to
 * broadcast refreshes and to give snapshots to subclasses. Subclasses build their tabs with
 * setupTabs from a title array and a TabFactory, and read their object ID from the data Uri with
 * parseObjectID. Activity results are forwarded to both media sharers, and dialog buttons go to
 * ScreenDialogs, so subclasses that override these should call super.
 */
package com.belveria.ui;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.ui.FenvelinCompatActivityResultCallable;
import com.fenvelin.libs.ui.screens.fragments.CatalogContextFragment;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.google.android.material.tabs.TabLayout;
import com.belveria.data.sharers.MediaOfTrailSharer;
import com.belveria.data.sharers.MediaSharer;
import com.belveria.ui.screens.ScreenDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the catalog screens: keeps the stack of fragments attached to the screen (in the order
 * they attached), which report their events through OnFragmentInteractionListener, and answers the
 * dialogs that the catalog fragments open (share, deletion from the device...).
 */
public abstract class CatalogActivityStack extends FenvelinCompatActivityResultCallable implements OnFragmentInteractionListener, ActivitySimpleDialogListener {

    /**
     * Creates the fragment of a tab.
     */
    protected interface TabFactory {
        /**
         * Called by the pager adapter with a position from 0 to titles.length - 1; the fragment
         * returned becomes that tab's page.
         */
        Fragment createTab(int position);
    }

    /**
     * Fragments attached right now, oldest first; it changes only through the attach and detach
     * callbacks and never holds a fragment twice.
     */
    private final ArrayList<Fragment> mFragmentStack = new ArrayList<>();

    @Override
    public void onFragmentAttached(Fragment fragment) {
        // A fragment that reports attaching twice keeps its first place in the order.
        if (!mFragmentStack.contains(fragment)) {
            mFragmentStack.add(fragment);
        }
    }

    @Override
    public void onFragmentDetached(Fragment fragment) {
        // Removing a fragment that was never added leaves the list unchanged.
        mFragmentStack.remove(fragment);
    }

    @Override
    public void onFragmentInteraction(Fragment fragment, Uri uri, Object data) {
        // A pull-to-refresh in one tab reloads the content of every tab of the screen.
        if (uri != null && "forceRefresh".equals(uri.getHost())) {
            // The loop runs over a copy, so refreshing may attach or detach fragments without a
            // ConcurrentModificationException. Only CatalogContextFragment instances are
            // refreshed; other fragments in the list are skipped.
            for (Fragment attached : new ArrayList<>(mFragmentStack)) {
                if (attached instanceof CatalogContextFragment) ((CatalogContextFragment) attached).refreshContent(true, true);
            }
        }
    }

    /**
     * A media shared to Instagram from this screen waits for its tutorial screen's answer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches both sharers, whatever its request code.
        MediaSharer.onActivityResult(requestCode, resultCode, data);
        MediaOfTrailSharer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDialogButtonClick(GLVDialog dialog, int buttonCode) {
        // This class handles no dialog buttons itself; ScreenDialogs receives every click, with
        // this activity passed in.
        ScreenDialogs.onDialogButtonClick(this, dialog, buttonCode);
    }

    @Override
    public void onDialogDismiss(GLVDialog dialog) {
    }

    /**
     * The ID an object screen is opened for, from its data Uri: "scheme://kind/ID" (last path
     * segment) or "scheme://ID" (host). Returns -1 when the Uri holds no numeric ID (e.g. "me").
     */
    protected static long parseObjectID(Uri uri) {
        if (uri == null) return -1;
        String candidate = uri.getLastPathSegment();
        if (candidate == null) candidate = uri.getHost();
        try {
            return Long.parseLong(candidate);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Fills the pager with one tab per title and selects the given tab (when in range).
     */
    protected void setupTabs(ViewPager viewPager, TabLayout tabLayout, final String[] titles, final TabFactory factory, int selectedTab) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible tab's fragment is resumed.
        // The adapter asks the factory only for positions whose fragment the manager doesn't
        // already hold.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return factory.createTab(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Runs after setAdapter, so the tab layout builds one tab per page, using getPageTitle as
        // its text.
        tabLayout.setupWithViewPager(viewPager);
        // A negative or out-of-range value leaves the pager on tab 0; false switches tabs without
        // the scroll animation.
        if (selectedTab >= 0 && selectedTab < titles.length) viewPager.setCurrentItem(selectedTab, false);
    }

    /**
     * The fragments attached to this screen, oldest first.
     */
    protected List<Fragment> getFragmentStack() {
        // Returns a copy, so callers can loop over it while fragments attach or detach.
        return new ArrayList<>(mFragmentStack);
    }
}
