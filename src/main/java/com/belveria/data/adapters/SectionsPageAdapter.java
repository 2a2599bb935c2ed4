/*
 * Supplies the main screen's five tabs: home, discover, map, my lists and search, in that order.
 * Each tab position maps to a new fragment, a title, an icon and a custom tab view that is dimmed
 * when not selected. The floating action button is set up by the map fragment on the map tab and
 * hidden on every other tab.
 */
package com.belveria.data.adapters;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.ui.FloatingActionButtonWrapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.fragments.DiscoverFragment;
import com.belveria.ui.screens.fragments.HomeFragment;
import com.belveria.ui.screens.fragments.MapFragment;
import com.belveria.ui.screens.fragments.MyDataFragment;
import com.belveria.ui.screens.fragments.SearchFragment;
import com.belveria.utils.FragmentPageViewAdapter;

public class SectionsPageAdapter extends FragmentPageViewAdapter {

	public SectionsPageAdapter(MainActivity context) {
		super(context.getSupportFragmentManager());
	}

	@Override
	public android.view.View getCustomView(int position, android.view.View tabView, boolean isSelecting){
		// Reuses the given tab view and inflates view_tab without a parent only when none is
		// passed in.
		if (tabView==null) {
			tabView = LayoutInflater.from(App.getApplication()).inflate(R.layout.view_tab, null);
		}

		TextView txtTitle = (TextView)tabView.findViewById(R.id.textView);
		ImageView imgTitle = (ImageView)tabView.findViewById(R.id.imageView);
		txtTitle.setText(getPageTitle(position));
		if(imgTitle!= null) imgTitle.setImageDrawable(getPageIcon(position));
		// Unselected tabs are drawn at half opacity and the selected one fully opaque.
		if (!isSelecting) tabView.setAlpha(0.5f);
		else tabView.setAlpha(1);
		return tabView;
	}

	/**
	 * Any position other than 0 to 3 gets the search icon, matching getItem, which also falls back
	 * to search.
	 */
	public Drawable getPageIcon(int position) {
		if(position==0) return App.getGlobalResources().getDrawable(R.drawable.ic_home_white_24dp);
		if(position==1) return App.getGlobalResources().getDrawable(R.drawable.ic_discover_white_24dp);
		if(position==2) return App.getGlobalResources().getDrawable(R.drawable.ic_map_white_24dp);
		if(position==3) return App.getGlobalResources().getDrawable(R.drawable.ic_mylists_white_24dp);
		return App.getGlobalResources().getDrawable(com.fenvelin.libs.ui.R.drawable.ic_search_white_24dp);
	}

	@Override
	public Fragment getItem(int position) {
		// getItem is called to instantiate the fragment for the given page.
		if(position==0) return HomeFragment.newInstance();
		if(position==1) return DiscoverFragment.newInstance();
		if(position==2) return MapFragment.newInstance();
		if(position==3) return MyDataFragment.newInstance();
		return SearchFragment.newInstance();
	}

	@Override
	public int getCount() {
		return 5;
	}

	/**
	 * Must stay equal to the position where getItem returns the map fragment, since
	 * handleFloatingActionButton casts the fragment found there to MapFragment.
	 */
	public int getMapIndex() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0:
				return App.getGlobalResources().getString(R.string.nav_drawer_home);
			case 1:
				return App.getGlobalResources().getString(R.string.nav_drawer_discover);
			case 2:
				return App.getGlobalResources().getString(R.string.nav_drawer_map);
			case 3:
				return App.getGlobalResources().getString(R.string.nav_drawer_mylists);
			case 4:
				// The search tab shows no title, only its icon; positions outside 0 to 4 return
				// null.
				return "";
		}
		return null;
	}

	@Override
	public void handleFloatingActionButton(final FloatingActionButton fab, final int tabPosition, final boolean animated) {
		if (tabPosition == getMapIndex()) {
			MapFragment fragment = (MapFragment) getFragment(tabPosition);
			if (fragment != null) {
				fragment.prepareFloatingActionButton(fab, animated);
			} else {
				// The fragment may not exist yet; retry after a short delay.
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						MapFragment fragment = (MapFragment) SectionsPageAdapter.this.getFragment(tabPosition);
						if (fragment != null) {
							fragment.prepareFloatingActionButton(fab, animated);
						}
					}
				}, 200);
			}
		} else {
			// Every tab except the map tab hides the button.
			FloatingActionButtonWrapper.wrap(fab).hide(animated);
		}
	}
}
