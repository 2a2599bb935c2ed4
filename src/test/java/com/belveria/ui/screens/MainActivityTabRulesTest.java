/*
 * Checks which ViewPager page MainActivity opens on once the first launch is done. With the last
 * tab stored as 1, a plain launch shows page 1. A link naming tab 3 shows page 3 over the stored
 * value, and a link naming tab 7, beyond the pages, shows page 2.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.belveria.PreferenceConstants;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Which tab the main screen opens on: the one a sitytrail://main?tab=N link names, else the one
 * last shown; a tab that does not exist gives the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTabRulesTest {

	private static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = AppLaunch.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}

	/**
	 * Sends the link to SplashActivity as a view intent, starts whatever the splash routes to, and
	 * returns that screen's current pager page.
	 */
	private static int openedTab(String link) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		Activity splash = AppLaunch.start(intent);
		Activity main = AppLaunch.start(shadowOf(splash).getNextStartedActivity());
		return ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem();
	}

	@Test
	public void theLinkedTabWinsOverTheLastOneAndAMissingTabGivesTheMap() throws Exception {
		AppLaunch.completeFirstLaunch();
		App.getPreferences().putInt(PreferenceConstants.APP_LOGIC_LAST_TAB, 1);
		// Without a tab in the intent, the stored last tab decides the page.
		assertEquals(1, ((ViewPager) AppLaunch.launch().findViewById(R.id.viewPager)).getCurrentItem());
		assertEquals(3, openedTab("sitytrail://main?tab=3"));
		// Seven is past the last page, so the page falls back to 2 rather than to a stored tab.
		assertEquals(2, openedTab("sitytrail://main?tab=7"));
	}
}
