/*
 * Hosts a swipeable ring of five section fragments inside the map's sliding bottom panel and keeps
 * them in step with that panel. Raw pager positions are offset by one from section indexes. On
 * each page change it notifies the host, starts the visible section and stops the others, saves
 * the raw position, points the panel's scrollable view at the visible section and refreshes a
 * small sub-tab label. Fragments reported through onFragmentAttached are collected in
 * mExpandables, and expand, collapse, forceUpdate and the class lookup all walk that list.
 * onAttach must have set the listener before pages change, and collapse needs the indicator that
 * onCreateView finds.
 */
package com.belveria.ui.screens.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.BaseCircularViewPagerAdapter;
import com.CircularViewPagerHandler;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.util.ArrayUtils;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.measure.MeasureTheme;
import com.belveria.service.GPSRecorderService;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.utils.CircularLinePageIndicator;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * Bottom sheet holding a circular view pager of expandable fragments.
 * It also controls the scrollable view of the sliding panel so that the
 * expanded sheet scrolls correctly.
 */
public class BottomSheetFragment extends Fragment implements OnFragmentInteractionListener
{
	/**
	 * Host activity captured in onAttach and cleared in onDetach; it receives the
	 * bottomSheetPageChanged events.
	 */
	private OnFragmentInteractionListener mListener;

	private ViewPager mViewPager;
	private CircularLinePageIndicator mPageIndicator;
	/**
	 * Set only by newInstance and not saved in arguments. A fragment built through the default
	 * constructor keeps it null, and updateSubTab then does nothing.
	 */
	private LinearLayout llSubTab;
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * Attached ExpandableFragment children in attach order. onFragmentAttached adds to it and
	 * onFragmentDetached removes from it.
	 */
	private ArrayList<ExpandableFragment> mExpandables = new ArrayList<>();

	/**
	 * Changes only through setExpanded, which expand and collapse call. updateSubTab reads it to
	 * hide the label.
	 */
	private boolean mExpanded = false;
	public BottomSheetFragment() {
	}

	public static BottomSheetFragment newInstance(LinearLayout llSubTab) {
		BottomSheetFragment fragment = new BottomSheetFragment();
		fragment.llSubTab = llSubTab;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_bottom_sheet, container, false);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		// Keeps pages up to five positions away alive, so neighbouring sections stay attached and
		// registered in mExpandables instead of being rebuilt on each swipe.
		mViewPager.setOffscreenPageLimit(5);
		mViewPager.addOnPageChangeListener(
				new CircularViewPagerHandler(mViewPager) {
					@Override
					public void onPageSelected(int page) {
						super.onPageSelected(page);
						mListener.onFragmentInteraction(
								BottomSheetFragment.this,
								Uri.parse("event://bottomSheetPageChanged"),
								null);
						// Receives the raw pager position, which triggerEventsForFragments shifts
						// down by one itself.
						triggerEventsForFragments(page);
						// Stores the raw pager position, not the section index, so onCreateView
						// can pass it straight back to setCurrentItem.
						App.getPreferences().putInt("app.logic.map.lastSubTab", page);
						updateScrollViewComponent(page);
						updateSubTab();
					}
				});
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mPageIndicator = (CircularLinePageIndicator) rootView.findViewById(R.id.upiPager);
		mPageIndicator.setViewPager(mViewPager);
		mPageIndicator.setLineWidth(DPI.toPixels(30.0F));
		mPageIndicator.setStrokeWidth(DPI.toPixels(3.0F));
		mPageIndicator.setSelectedColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
		// The default of 1 is the raw position of section 0: getSelectedPage turns 1 into 0, which
		// shows as "TRAIL".
		int selectedTab = App.getPreferences().getInt("app.logic.map.lastSubTab", 1);
		mViewPager.setCurrentItem(selectedTab);
		// Starts every sheet collapsed. It must come after mPageIndicator is assigned, because
		// collapse changes its layout params.
		collapse();
		return rootView;
	}

	private boolean mWarn = true;

	/**
	 * Flag kept only for callers; nothing in this class reads it.
	 */
	public boolean isActivityMustBeWarned() {
		return mWarn;
	}

	public void setActivityMustBeWarned(boolean warn) {
		mWarn = warn;
	}

	/**
	 * Tells the sliding panel how far its scrollable child can still move. When sliding up it
	 * returns the distance already scrolled from the top. Otherwise it returns the distance left
	 * to the bottom, child bottom minus (view height plus scrollY). For example, 1500 − (600 +
	 * 900) = 0 means the content is at its end. Views that are null or of any other type count as
	 * 0.
	 */
	public static class BottomSheetScrollableViewHelper extends ScrollableViewHelper
	{
		@Override
		public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
			if (scrollableView == null) {
				return 0;
			} else if (scrollableView instanceof NestedScrollView) {
				if (isSlidingUp) {
					return scrollableView.getScrollY();
				} else {
					NestedScrollView nsv = (NestedScrollView) scrollableView;
					View child = nsv.getChildAt(0);
					return (child.getBottom() - (nsv.getHeight() + nsv.getScrollY()));
				}
			} else if (scrollableView instanceof ScrollView) {
				if (isSlidingUp) {
					return scrollableView.getScrollY();
				} else {
					ScrollView sv = (ScrollView) scrollableView;
					View child = sv.getChildAt(0);
					return (child.getBottom() - (sv.getHeight() + sv.getScrollY()));
				}
			} else {
				return 0;
			}
		}
	}

	/**
	 * Takes a raw pager position. It builds a throwaway fragment for the matching section only to
	 * learn its class, then looks up the attached instance of that class. For example, page 4
	 * becomes index 3, an ElevationExpandableFragment. If that instance has no scrollable view, or
	 * none is attached, the panel's scrollable view is cleared.
	 */
	public void updateScrollViewComponent(int pagePosition)
	{
		if (getActivity() == null) {
			return;
		} else if (mSectionsPagerAdapter == null) {
			return;
		}
		// Assumes the host is a MainActivity; the cast fails for any other activity.
		MainActivity activity = (MainActivity) getActivity();
		if (activity.getMapFragment() == null) {
			return;
		}
		SlidingUpPanelLayout panel = activity.getMapFragment().getSlidingUpPanelLayout();

		// Converts the raw pager position to a section index and clamps it at 0, the same mapping
		// getSelectedPage uses.
		int navigationIndex = pagePosition - 1;
		if (navigationIndex < 0) {
			navigationIndex = 0;
		}

		Fragment fragment = mSectionsPagerAdapter.getFragmentForItem(navigationIndex + "", false);
		if (fragment == null) {
			return;
		}
		ExpandableFragment expFragment = (ExpandableFragment) findFragmentForClass(fragment.getClass());
		if (expFragment == null || expFragment.getScrollableView() == null) {
			panel.setScrollableView(null);
		} else {
			panel.setScrollableView(expFragment.getScrollableView());
		}
	}

	/**
	 * Passes no map fragment, so only the expanded state can hide the label here.
	 */
	public void updateSubTab(){
		updateSubTab(null);
	}

	/**
	 * View that indicates current selected tab without opening the sheet.
	 */
	public void updateSubTab(MapFragment mapFragment)
	{
		// Visibility is set before the adapter check, so the label is hidden or shown even when
		// there is no adapter yet.
		if(llSubTab == null){
			return;
		}
		GPSRecorderService gpsService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
		if (gpsService != null) {
			gpsService.getRecord();
		}

		// if fullscreen, set sub tab gone
		if(mapFragment != null && mapFragment.isFullScreen() ){
			llSubTab.setVisibility(View.GONE);
		} else{
			// if expanded, set sub tab gone
			if(isExpanded()){
				llSubTab.setVisibility(View.GONE);
			} else{
				llSubTab.setVisibility(View.VISIBLE);
			}
		}

		// no adapter
		if(mSectionsPagerAdapter == null){
			return;
		}

		// init title to current fragment title
		int pagePos = getSelectedPage();

		TextView txtSubTab = (TextView)llSubTab.findViewById(R.id.txtSubTab);
		CharSequence pageTitle = mSectionsPagerAdapter.getInitials(pagePos + "");
		if(pageTitle != null){
			txtSubTab.setText(pageTitle);
		}
	}

	/**
	 * The items "0" to "4" are section indexes kept as strings. Both getFragmentForItem and
	 * getInitials parse them back with Integer.parseInt, and any other number yields null.
	 */
	public class SectionsPagerAdapter extends BaseCircularViewPagerAdapter<String>
	{
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm, ArrayUtils.buildArrayList(new String[]{"0", "1", "2", "3", "4"}));
		}

		@Override
		protected Fragment getFragmentForItem(String item, boolean init)
		{
			// A non-numeric item throws NumberFormatException.
			int position = Integer.parseInt(item);
			if(position == 0){
				return TrailExpandableFragment.newInstance(init);
			}
			if(position == 1){
				return GPSExpandableFragment.newInstance();
			}
			if(position == 2){
				return RecorderExpandableFragment.newInstance(MeasureTheme.THEME_TRAIL);
			}
			if(position == 3){
				return ElevationExpandableFragment.newInstance(false);
			}
			if(position == 4){
				return BeaconExpandableFragment.newInstance(init);
			}
			// default
			return null;
		}

		/**
		 * Gets initials of a tab to use in tab text when opened but not expaded
		 */
		public String getInitials(String item) {
			// Generate title based on item position
			int id = Integer.parseInt(item);
			switch (id) {
				case 0:
					return "TRAIL";
				case 1:
					return "GPS";
				case 2:
					return "REC";
				case 3:
					return "ALT";
				case 4:
					return "LIVE";
				default:
					return null;
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws when the host does not implement the listener, so mListener is never null after a
		// successful attach.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
			mListener.onFragmentAttached(this);
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(mListener != null) {
			mListener.onFragmentDetached(this);
		}
		mListener = null;
	}

	/**
	 * Pins the page indicator to the bottom with 5dp margins, tells every registered section to
	 * expand, then hides the sub-tab label. The cast assumes the indicator sits in a FrameLayout.
	 */
	public void expand(){
		setExpanded(true);
		// Recalc size of page indicator
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageIndicator.getLayoutParams();
		params.topMargin = DPI.toPixels(5.0F);
		params.bottomMargin = DPI.toPixels(5.0F);
		params.gravity = Gravity.BOTTOM;
		mPageIndicator.setLayoutParams(params);

		for(int i = 0; i < mExpandables.size(); ++i){
			mExpandables.get(i).expand();
		}
		updateSubTab();
	}

	/**
	 * Puts the indicator back at the top with a 105dp top margin and a 10dp bottom margin,
	 * collapses every registered section and shows the label again unless the map is full screen.
	 */
	public void collapse(){
		setExpanded(false);
		// Recalc size of page indicator
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageIndicator.getLayoutParams();
		params.topMargin = DPI.toPixels(105.0F);
		params.bottomMargin = DPI.toPixels(10.0F);
		params.gravity = Gravity.TOP;
		mPageIndicator.setLayoutParams(params);

		// Notify fragments
		for(int i = 0; i < mExpandables.size(); ++i){
			mExpandables.get(i).collapse();
		}
		updateSubTab();
	}

	/**
	 * Maps the raw pager item to a section index by subtracting one and clamping at 0. It returns
	 * 0 before the view exists.
	 */
	public int getSelectedPage() {
		if(mViewPager == null){
			return 0;
		} else {
			if(mViewPager.getCurrentItem() == 0){
				return 0;
			}
			return mViewPager.getCurrentItem() - 1;
		}
	}

	/**
	 * The inverse of getSelectedPage: section 2 becomes raw item 3. It needs the view to exist,
	 * since mViewPager is set in onCreateView.
	 */
	public void setSelectedPage(int tab)
	{
		mViewPager.setCurrentItem(tab + 1);
		updateSubTab();
	}

	/**
	 * Returns the first attached instance of exactly tClass whose isFactice() is false, or null.
	 * Subclasses do not match.
	 */
	public Fragment findFragmentForClass(Class tClass) {
		for(ExpandableFragment frag : mExpandables){
			if(frag.getClass() == tClass && !frag.isFactice()){
				return frag;
			}
		}
		return null;
	}

	@Override
	public void onFragmentInteraction(Fragment fragment, Uri uri, Object data)
	{
		if (fragment instanceof MapFragment) {
			if(uri.getScheme().equals("event")){
				if(uri.getHost().startsWith("changeDisplay")){
					int pos = Integer.parseInt(uri.getQueryParameter("pos"));
					ExpandableFragment liveFrag = (ExpandableFragment) findFragmentForClass(RecorderExpandableFragment.class);
					if(liveFrag instanceof RecorderExpandableFragment && liveFrag != null){
						((RecorderExpandableFragment) liveFrag).updateMeasureAtPos(pos, (String) data);
					}
				}

			}
		}
	}

	/**
	 * Registers the fragment, then re-applies start and stop for the current page, so a section
	 * that attaches late starts at once if it is the visible one.
	 */
	@Override
	public void onFragmentAttached(Fragment fragment) {
		if(fragment instanceof ExpandableFragment)
		{
			mExpandables.add((ExpandableFragment)fragment);
		}
		if(mViewPager != null){
			triggerEventsForFragments(mViewPager.getCurrentItem());
		}
	}

	@Override
	public void onFragmentDetached(Fragment fragment) {
		// Stops the display before removing it, so a removed section is not left running.
		if(fragment instanceof  ExpandableFragment){
			((ExpandableFragment)fragment).stopDisplay();
			mExpandables.remove(fragment);
		}
	}

	/**
	 * Takes a raw pager position. For example, item 3 becomes index 2: the fragment whose
	 * getNavigationIndex() is 2 gets startDisplay and every other fragment gets stopDisplay.
	 */
	private void triggerEventsForFragments(int currentLeftIndex)
	{
		currentLeftIndex -= 1;
		if(currentLeftIndex < 0){
			currentLeftIndex = 0;
		}
		for(int i = 0; i < mExpandables.size(); ++i)
		{
			ExpandableFragment frag = mExpandables.get(i);
			if(frag.getNavigationIndex() != currentLeftIndex){
				// stop the others
				mExpandables.get(i).stopDisplay();
			}
			if(frag.getNavigationIndex() == currentLeftIndex){
				// start the displayed one
				mExpandables.get(i).startDisplay();
			}
		}
	}

	/**
	 * Refreshes every registered section with the map fragment and then notifies the host. Unlike
	 * the class-filtered overload, it also re-evaluates the label against the map's full-screen
	 * state.
	 */
	public void forceUpdate(MapFragment mapFragment)
	{
		for(int i = 0; i < mExpandables.size(); ++i)
		{
			mExpandables.get(i).forceUpdate(mapFragment);
		}

		if (mListener != null) {
			mListener.onFragmentInteraction(
					this,
					Uri.parse("event://bottomSheetPageChanged"),
					null);
		}
		updateSubTab(mapFragment);
	}

	/**
	 * Force update of a specified expandable fragment
	 */
	public void forceUpdate(MapFragment mapFragment, Class tClass)
	{
		// Matches sections whose class is the same as, or a superclass of, tClass.
		for(int i = 0; i < mExpandables.size(); ++i)
		{
			if(mExpandables.get(i).getClass().isAssignableFrom(tClass)){
				mExpandables.get(i).forceUpdate(mapFragment);
			}
		}

		if (mListener != null) {
			mListener.onFragmentInteraction(
					this,
					Uri.parse("event://bottomSheetPageChanged"),
					null);
		}
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public void setExpanded(boolean expanded) {
		this.mExpanded = expanded;
	}
}
