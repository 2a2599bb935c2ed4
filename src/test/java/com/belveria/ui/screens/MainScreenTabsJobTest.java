/*
 * Opens MainActivity from the launcher after the first launch is done and checks its tab bar, its
 * pager and the map overlay. Tab titles are read from each tab's custom view. The map page must be
 * current and resumed. After a layout pass, its buttons must be shown, sized and iconed, and
 * placed in two side columns below the GPS button and the licence text. Each tab is then clicked
 * in turn, ending back on the map. For every click, the pager position, the selected tab, the
 * adapter's fragment and the stored last tab must all agree.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belveria.PreferenceConstants;
import com.belveria.data.adapters.HomeRecyclerViewAdapter;
import com.belveria.data.adapters.SectionsPageAdapter;
import com.belveria.ui.screens.fragments.DiscoverFragment;
import com.belveria.ui.screens.fragments.HomeFragment;
import com.belveria.ui.screens.fragments.MapFragment;
import com.belveria.ui.screens.fragments.MyDataFragment;
import com.belveria.ui.screens.fragments.SearchFragment;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The main screen, opened from the launcher once the first launch is done: its five tabs (home,
 * discover, map, my data, search), the map shown first, and a tap on a tab shows that tab's page;
 * the home tab then lists the news.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTabsJobTest {

	private static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = AppLaunch.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}

	@Test
	public void theMainScreenShowsFiveTabsAndATapOnATabShowsItsPage() throws Exception {
		AppLaunch.completeFirstLaunch();
		Activity main = AppLaunch.launch();
		assertTrue(main instanceof MainActivity);

		TabLayout tabs = main.findViewById(R.id.tabLayout);
		ViewPager pager = main.findViewById(R.id.viewPager);
		assertEquals(5, tabs.getTabCount());
		// Only the first four titles are compared; the fifth tab is counted but not checked by
		// title.
		assertEquals(main.getString(R.string.nav_drawer_home), title(tabs, 0));
		assertEquals(main.getString(R.string.nav_drawer_discover), title(tabs, 1));
		assertEquals(main.getString(R.string.nav_drawer_map), title(tabs, 2));
		assertEquals(main.getString(R.string.nav_drawer_mylists), title(tabs, 3));
		// Page 2 is the map, which must be current on a plain start.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(((MainActivity) main).getMapFragment().isResumed());
		// The map's buttons show with their icons, the compass inside its 3D button; no blank close bar.
		View map = main.findViewById(R.id.rlUILayout);
		// Without a layout pass, views have zero width and position, and the size and placement
		// checks below would all fail.
		CatalogJobs.layOut(main);
		for (int id : new int[]{R.id.imbMaptypes, R.id.imbBuildings, R.id.imbZoomPlus, R.id.imbZoomMinus}) {
			ImageButton button = map.findViewById(id);
			assertTrue(button.isShown() && button.getWidth() > 0 && button.getDrawable() != null);
		}
		// The internal 3D view's parent must be the imb3D view itself, which places the compass
		// inside that button.
		assertEquals(map.findViewById(R.id.imb3D), map.findViewById(R.id.imb3DInternal).getParent());
		assertFalse(map.findViewById(R.id.btnClose).isShown());
		// The zoom buttons in their column on the right (app.display.zoomButtons is "right" by default), the others in
		// theirs on the left, each a button's width, both below the licence and the GPS button; the photo button iconed.
		View movers = map.findViewById(R.id.llMoversSide), actions = map.findViewById(R.id.llActionsSide), gps = main.findViewById(R.id.fabGPS);
		// The zoom buttons' parent must be the right column; the other six map buttons' parent
		// must be the left column.
		for (int id : new int[]{R.id.imbZoomPlus, R.id.imbZoomMinus}) assertEquals(movers, map.findViewById(id).getParent());
		for (int id : new int[]{R.id.imb3D, R.id.imbOnlineOffline, R.id.imbBuildings, R.id.imbMaptypes, R.id.imbPhoto, R.id.imbFullScreen}) assertEquals(actions, map.findViewById(id).getParent());
		// The right column must be flush with the map's right edge and the left column at x 0,
		// each narrower than a quarter of the map; for a map 800 wide, that means under 200.
		assertTrue(movers.getRight() == map.getWidth() && actions.getLeft() == 0 && movers.getWidth() < map.getWidth() / 4 && actions.getWidth() < map.getWidth() / 4);
		// Window coordinates are used because the GPS button lies outside the map view. The right
		// column's top must be at or below the button's bottom, and both columns must share one
		// top, below the licence text.
		int[] column = new int[2], fab = new int[2];
		movers.getLocationInWindow(column);
		gps.getLocationInWindow(fab);
		assertTrue(column[1] >= fab[1] + gps.getHeight() && actions.getTop() == movers.getTop() && movers.getTop() >= map.findViewById(R.id.txtMapLicenseText).getBottom());
		assertNotNull(((ImageButton) map.findViewById(R.id.imbPhoto)).getDrawable());

		Class<?>[] pages = {HomeFragment.class, DiscoverFragment.class, MapFragment.class, MyDataFragment.class, SearchFragment.class};
		// The map at 2 is clicked last, so every other page is reached from a different one and
		// the run ends where it started.
		for (int position : new int[]{0, 1, 3, 4, 2}) {
			tabs.getTabAt(position).view.performClick();
			AppLaunch.idle();
			assertEquals(position, pager.getCurrentItem());
			assertEquals(position, tabs.getSelectedTabPosition());
			// The adapter's fragment at the clicked position must be the class at the same index
			// in pages.
			Fragment page = ((SectionsPageAdapter) pager.getAdapter()).getFragment(position);
			assertNotNull(page);
			assertEquals(pages[position], page.getClass());
			// The page must be resumed and have its user-visible hint set, the flag ViewPager sets
			// on the page it shows.
			assertTrue(page.isResumed() && page.getUserVisibleHint());
			assertNotNull(page.getView());
			// Each click stores its position as the last tab; the default of -1 makes a missing
			// value fail.
			assertEquals(position, App.getPreferences().getInt(PreferenceConstants.APP_LOGIC_LAST_TAB, -1));
			if (position == 0) {
				RecyclerView feed = page.getView().findViewById(R.id.rcvTO);
				// The news loads asynchronously, so the test polls until the home adapter holds at
				// least one item.
				AppLaunch.idleUntil("the home tab lists the news", () -> feed.getAdapter() != null && !((HomeRecyclerViewAdapter) feed.getAdapter()).getItems().isEmpty());
			}
		}
	}

	/**
	 * Reads a tab's title from the textView inside its custom view; this throws when the tab has
	 * no custom view.
	 */
	private static String title(TabLayout tabs, int position) {
		return ((TextView) tabs.getTabAt(position).getCustomView().findViewById(R.id.textView)).getText().toString();
	}
}
