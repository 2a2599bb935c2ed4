/*
 * Walks the app from its first launch through its main screens on a small portrait phone, touching
 * each control at its centre as a user would. touch() checks the control with fault() and fails at
 * once if it cannot be touched. assertUsable() walks a whole screen's view tree and only records
 * faults in sFaults, which the test checks at its end, so one run reports every unusable control.
 * fault() tests that a control is shown, has size and lies on the display, then uses topAt() and
 * isInside() to find which view would take a touch at its centre. The server must be started
 * before the app is launched.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belveria.data.adapters.NavigationDrawerMenuAdapter;
import com.belveria.data.adapters.SectionsPageAdapter;
import com.belveria.ui.screens.dialogs.LicenceDialog;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.apps.belveria.ShadowSystemAccountManager;
import com.fenvelin.libs.auth.ui.GLVSityAccountAuthenticatorActivity;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The ways in from the start on a phone of 360 by 740 dp, each step a touch: the first launch's
 * licence and slides, the main screen's five tabs, the sign-in from the my-data tab, the discover
 * tab's trails, and an entry of the drawer. Each control touched, and each control of the screens
 * reached, is shown, not 0 px, on the screen and not covered by another view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port-xxhdpi", shadows = ShadowSystemAccountManager.class)
public class SmallPhoneWalkTest {

	/**
	 * Started once for the class, before any activity is created, so that the app created next
	 * uses it.
	 */
	private static StubServer sServer;
	/**
	 * Faults gathered by assertUsable over the whole walk, each text once; a failing touch also
	 * prints them, and the test asserts the list is empty at its end.
	 */
	private static final List<String> sFaults = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = AppLaunch.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}

	@Test
	public void eachWayInFromTheStartIsReachedByTouch() throws Exception {
		// The launcher must route to FirstLaunchActivity, which shows its licence as a dialog
		// fragment; if it routes elsewhere, the cast fails.
		FirstLaunchActivity first = (FirstLaunchActivity) AppLaunch.launch();
		LicenceDialog licence = null;
		// If there is more than one LicenceDialog, the last one wins; if there is none, licence
		// stays null and the next assertion fails.
		for (Fragment fragment : first.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof LicenceDialog) licence = (LicenceDialog) fragment;
		}
		assertNotNull(licence);
		// The dialog window's tree is checked before its positive button is touched.
		assertUsable(licence.getDialog().getWindow().getDecorView());
		touch(((AlertDialog) licence.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		// At most ten slides: each round checks the slide screen and touches next until the
		// activity finishes, and the bound ends the loop if it never does.
		for (int i = 0; i < 10 && !first.isFinishing(); i++) {
			assertUsable(first.getWindow().getDecorView());
			touch(first.findViewById(R.id.btnNext));
		}
		// The screen that FirstLaunchActivity started is taken from its shadow; nextAppScreen
		// fails unless it is MainActivity.
		MainActivity main = (MainActivity) AppLaunch.start(AppLaunch.nextAppScreen(first, MainActivity.class));

		TabLayout tabs = main.findViewById(R.id.tabLayout);
		ViewPager pager = main.findViewById(R.id.viewPager);
		// The order 0, 1, 2, 4, 3 shows and checks every page and leaves the pager on tab 3, the
		// my-data tab used next.
		for (int position : new int[]{0, 1, 2, 4, 3}) {
			showTab(tabs, pager, position);
			assertUsable(main.getWindow().getDecorView());
		}

		// The my-data tab offers to sign in; the account screen opens.
		View myData = ((SectionsPageAdapter) pager.getAdapter()).getFragment(3).getView();
		// The button can appear only after the tab's content has loaded; touching it earlier would
		// fail in assertReachable.
		AppLaunch.idleUntil("the my-data tab offers to sign in", () -> myData.findViewById(R.id.btnLogin).isShown());
		touch(myData.findViewById(R.id.btnLogin));
		// The account system opens the account screen (after the watch SDK's own prompt).
		List<Intent> opened = new ArrayList<>();
		// Each round takes the next started intent and keeps only one that names the account
		// authenticator activity; other intents are consumed and dropped.
		AppLaunch.idleUntil("the account screen opens", () -> {
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null && next.getComponent() != null && GLVSityAccountAuthenticatorActivity.class.getName().equals(next.getComponent().getClassName())) opened.add(next);
			return !opened.isEmpty();
		});
		// idleUntil stops as soon as one matching intent has been kept, so the list holds exactly
		// one.
		Activity signIn = AppLaunch.start(opened.get(0));
		assertUsable(signIn.getWindow().getDecorView());
		// Pauses, stops, restarts, starts and resumes the main screen, as when the sign-in screen
		// on top of it closes.
		AppLaunch.bringToFront(main);
		AppLaunch.idle();

		// The discover tab's "discover the catalogue" opens the trails.
		showTab(tabs, pager, 1);
		View discover = ((SectionsPageAdapter) pager.getAdapter()).getFragment(1).getView();
		touch(discover.findViewById(R.id.btnDiscover));
		// The screen that the discover button started must be usable as well.
		assertUsable(CatalogJobs.opened(main).getWindow().getDecorView());
		AppLaunch.bringToFront(main);

		// The drawer, opened as a swipe does; its settings entry opens the settings.
		DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
		// Opened without animation, so after idling the drawer is fully open and its rows are laid
		// out.
		drawer.openDrawer(GravityCompat.START, false);
		AppLaunch.idle();
		assertUsable(main.findViewById(R.id.rcvDrawer));
		RecyclerView entries = main.findViewById(R.id.rcvDrawer);
		View settings = null;
		// Only rows attached as children of the list are searched, so the settings entry must be
		// laid out within this screen height; otherwise settings stays null and the assertion
		// fails.
		for (int i = 0; i < entries.getChildCount(); i++) {
			NavigationDrawerMenuAdapter.ViewHolder row = (NavigationDrawerMenuAdapter.ViewHolder) entries.getChildViewHolder(entries.getChildAt(i));
			if (row.listObject.getItemId() == R.id.action_settings) settings = row.itemView;
		}
		assertNotNull(settings);
		touch(settings);
		Activity settingsScreen = AppLaunch.start(AppLaunch.nextAppScreen(main, SettingsActivity.class));
		assertUsable(settingsScreen.getWindow().getDecorView());

		// The failure message lists every fault gathered, so one failed run reports all unusable
		// controls of the walk.
		assertTrue(sFaults.toString(), sFaults.isEmpty());
	}

	/** Touches the tab; the frames that a device draws meanwhile scroll the pager to its page. */
	private static void showTab(TabLayout tabs, ViewPager pager, int position) {
		// The pager's current item changes at once, but its scroll needs frames before the page is
		// in place.
		touch(tabs.getTabAt(position).view);
		assertEquals(position, pager.getCurrentItem());
		View page = ((SectionsPageAdapter) pager.getAdapter()).getFragment(position).getView();
		// Each round runs computeScroll and advances the main looper by one 16 ms frame, for at
		// most 100 frames. It stops when the page's left edge equals the pager's scroll offset;
		// for example, page 1 of a 1080 px pager with no margin is in place at scrollX 1080.
		for (int frame = 0; frame < 100 && page.getLeft() != pager.getScrollX(); frame++) {
			pager.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
		}
		// Lets what the shown page starts (loads, layout) settle before the screen is checked.
		AppLaunch.idle();
	}

	/** A user's touch on the middle of the control: it must be reachable, and it is the one that gets the touch. */
	private static void touch(View control) {
		// Fails before any event is sent, with this control's fault and those gathered so far.
		assertReachable(control);
		int[] at = new int[2];
		control.getLocationInWindow(at);
		// The centre in window coordinates, the same point fault() gave to topAt; a 200 by 100 px
		// button at (40, 300) is touched at (140, 350).
		float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Dispatching from the root view sends the touch through the whole hierarchy, so any view
		// covering the point would take it, as on a device.
		View root = control.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Same down time, event 50 ms later, same point: a tap that gives the target its click.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the main-thread work due in the next 10 s, so screens and dialogs started by the
		// tap exist before the next step.
		AppLaunch.idle();
	}

	/** Each shown control of the screen, and of the rows that a list shows whole, can be touched. */
	private static void assertUsable(View view) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		// The second child of a SlidingUpPanelLayout is its sliding panel. The panel itself is not
		// checked, and only its children whose top is above the display's bottom are walked.
		boolean panel = view.getParent() instanceof SlidingUpPanelLayout && ((SlidingUpPanelLayout) view.getParent()).getChildAt(1) == view;
		if (view.isClickable() && !panel) {
			String fault = fault(view);
			// A fault is recorded once by its text, so checking the main screen after each tab
			// does not repeat it.
			if (fault != null && !sFaults.contains(fault)) sFaults.add(fault);
		}
		if (!(view instanceof ViewGroup)) return;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			// A pager's page beside the one shown, a row that a list scrolls to, and what a collapsed panel holds
			// below the screen are out of sight.
			if (view instanceof ViewPager && child.getLeft() != view.getScrollX()) continue;
			// Children of a scrolling container that stick out above or below its visible window,
			// or past its right edge, are skipped, so only rows shown whole are checked.
			if (scrolls(view) && (child.getTop() < view.getScrollY() || child.getBottom() > view.getScrollY() + view.getHeight() || child.getRight() > view.getWidth())) continue;
			// A collapsed panel's children whose top lies at or below the display height are out
			// of sight and are not walked.
			if (!panel || top(child) < view.getResources().getDisplayMetrics().heightPixels) assertUsable(child);
		}
	}

	/**
	 * Screen coordinates, compared with the display height in pixels.
	 */
	private static int top(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at[1];
	}

	/**
	 * Containers whose children move in and out of sight as they scroll.
	 */
	private static boolean scrolls(View view) {
		return view instanceof RecyclerView || view instanceof AbsListView || view instanceof ScrollView || view instanceof NestedScrollView;
	}

	private static void assertReachable(View control) {
		String fault = fault(control);
		// The message shows this control's fault followed by the faults gathered before it.
		assertTrue(fault + "; before it: " + sFaults, fault == null);
	}

	/** Why the control cannot be touched: hidden, 0 px, off the screen or covered; null when it can. */
	private static String fault(View control) {
		// Simple class name plus the resource entry name when the view has an id; faults are
		// deduplicated by this text, so views sharing class and id share one entry.
		String name = control.getClass().getSimpleName() + (control.getId() == View.NO_ID ? "" : " " + control.getResources().getResourceEntryName(control.getId()));
		// isShown needs the view and all of its ancestors to be visible.
		if (!control.isShown()) return name + " is not shown";
		if (control.getWidth() == 0 || control.getHeight() == 0) return name + " is 0 px";
		DisplayMetrics screen = control.getResources().getDisplayMetrics();
		int[] at = new int[2];
		control.getLocationOnScreen(at);
		// Checked against the display's full size in pixels; at 360 by 740 dp and xxhdpi that is
		// 1080 by 2220 px, so a control whose bottom reaches 2230 is off the screen.
		if (at[0] < 0 || at[1] < 0 || at[0] + control.getWidth() > screen.widthPixels || at[1] + control.getHeight() > screen.heightPixels) return name + " is off the screen";
		// topAt compares the point with each view's window location, so the centre is taken in
		// window coordinates.
		control.getLocationInWindow(at);
		View top = topAt(control.getRootView(), at[0] + control.getWidth() / 2, at[1] + control.getHeight() / 2);
		// The control is reachable when the topmost view at its centre is the control itself, a
		// view inside it, or a view that holds it; any other view covers it.
		return top == control || isInside(top, control) || isInside(control, top) ? null : name + " is covered by " + top;
	}

	/** The view drawn last at the point that takes touches or shows a background. */
	private static View topAt(View view, int x, int y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Views that are not VISIBLE, or that do not contain the point, return null, so their
		// subtrees are never searched.
		if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
		if (view instanceof ViewGroup) {
			// Children are tried from last to first, the order in which they are drawn over one
			// another, so a later sibling over an earlier one wins.
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View top = topAt(((ViewGroup) view).getChildAt(i), x, y);
				if (top != null) return top;
			}
		}
		// A view that is neither clickable nor has a background is passed over, so the search
		// falls back to its parent; a plain label lying over a button does not count as covering
		// it.
		return view.isClickable() || view.getBackground() != null ? view : null;
	}

	private static boolean isInside(View view, View group) {
		// Climbs the parents until it reaches one that is not a View (the root's parent).
		for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
			if (parent == group) return true;
		}
		return false;
	}
}
