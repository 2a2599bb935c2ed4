/*
 * Builds the settings link with AppUriBuilder, naming the navigation preference fragment's class
 * as its object, and follows it as an external link would go. The link is resolved through the
 * package manager, started in the launcher, then passed to the main screen, then to
 * SettingsActivity, which is handed the fragment in PreferenceActivity's EXTRA_SHOW_FRAGMENT. The
 * vibrate switch is then found in the page's list by its key and clicked. Its new state is checked
 * both on the preference and in the app's stored preferences.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belveria.utils.AppUriBuilder;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.libs.app.App;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Settings as the app opens them (the sitytrail://settings/<page> link that the home tab, the map
 * and the measures build): the link opened from outside goes through the launcher screen and the
 * main screen to the settings page it names, where a switch changed is stored in the app's
 * preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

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
	public void theSettingsLinkOpensTheNavigationSettingsWhereASwitchIsStored() throws Exception {
		AppLaunch.completeFirstLaunch();
		Intent link = new Intent(Intent.ACTION_VIEW, new AppUriBuilder().screen("settings")
				.object(SettingsActivity.NavigationPreferenceFragment.class.getName()).build());
		// Asks the package manager which activity matches the link's intent filters; null means
		// the app declares none for it.
		ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertNotNull("the app opens its links", handler);
		// The resolved activity is made explicit on the intent, so AppLaunch.start opens exactly
		// that one.
		link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);

		Activity splash = AppLaunch.start(link);
		Activity main = AppLaunch.start(shadowOf(splash).getNextStartedActivity());
		assertTrue(main instanceof MainActivity);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(SettingsActivity.NavigationPreferenceFragment.class.getName(), next.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
		Activity settings = AppLaunch.start(next);

		// The first framework fragment of the settings activity is the page that the extra named.
		PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		assertTrue(page instanceof SettingsActivity.NavigationPreferenceFragment);
		ListView list = page.getView().findViewById(android.R.id.list);
		ListAdapter items = list.getAdapter();
		// Stays -1 until a match is found; the loop keeps the last matching position, and the
		// assertion below fails if no item has the key.
		int position = -1;
		for (int i = 0; i < items.getCount(); i++) {
			if ("app.navigation.vibrate".equals(((Preference) items.getItem(i)).getKey())) position = i;
		}
		assertTrue("the navigation page lists its switches", position >= 0);
		SwitchPreference vibrate = (SwitchPreference) items.getItem(position);
		// The switch starts on, so a single click must turn it off.
		assertTrue(vibrate.isChecked());

		// Clicking the list row, not the switch widget, toggles the SwitchPreference. The idle
		// lets the change be written before it is read.
		list.performItemClick(null, position, items.getItemId(position));
		AppLaunch.idle();

		assertFalse(vibrate.isChecked());
		// Read with a default of true, so only a stored false passes.
		assertFalse(App.getPreferences().getBoolean("app.navigation.vibrate", true));
	}
}
