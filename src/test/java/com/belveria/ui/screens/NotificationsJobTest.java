/*
 * Signs a user in by writing the account straight into AccountManager, with
 * ShadowSystemAccountManager installed through @Config. It then opens the notifications screen
 * through its app link the way the system would: resolve the handler, start the splash, follow it
 * to MainActivity, and follow that to NotificationsActivity. The list is polled until it fills,
 * laid out, and its titles are read in order. Clicking the first row must start the details screen
 * with the trail's link.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belveria.utils.AppUriBuilder;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.apps.belveria.ShadowSystemAccountManager;
import com.fenvelin.libs.auth.GLVSityAccountAPI;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.auth.GLVSityAccountGlobal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications list of a signed-in user (alice of the stand-in server's seed), opened by the
 * app's sitytrail://notifications link through the launcher and main screens: it shows the user's
 * own notifications, newest first; opening one opens its link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class NotificationsJobTest {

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
	public void theNotificationsLinkListsTheSignedInUsersNotifications() throws Exception {
		AppLaunch.completeFirstLaunch();
		// Signed in as the account screen leaves the device (SignInJobTest goes through it): the
		// account with the user's API key as its password, the user's id and an SSO token.
		Bundle userData = new Bundle();
		// The user id is stored as a string in the account's user data.
		userData.putString("user_id", "1");
		Account account = new Account("alice@example.org", GLVSityAccountDataManager.instance().getAccountType());
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// The API key goes in as the account password.
		accounts.addAccountExplicitly(account, "ak-alice-0001", userData);
		// The token stored under the library's token type is derived from the same key through
		// getAuthToken.
		accounts.setAuthToken(account, GLVSityAccountGlobal.token_type, GLVSityAccountAPI.getAuthToken("ak-alice-0001"));

		Intent link = new Intent(Intent.ACTION_VIEW, new AppUriBuilder().screen(NotificationsActivity.class).build());
		// Resolving through the package manager checks that a handler for the link is declared;
		// null means the link would not open the app.
		ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertNotNull("the app opens its links", handler);
		// Targets the resolved component explicitly, so AppLaunch.start builds that very activity.
		link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
		Activity splash = AppLaunch.start(link);
		// The splash routes to the main screen, which in turn must start the screen the link
		// names.
		Activity main = AppLaunch.start(shadowOf(splash).getNextStartedActivity());
		assertTrue(main instanceof MainActivity);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
		Activity screen = AppLaunch.start(next);

		RecyclerView list = screen.findViewById(R.id.rcvNotifications);
		// Notifications arrive asynchronously; polling waits for at least one item.
		AppLaunch.idleUntil("the notifications are listed", () -> list.getAdapter().getItemCount() > 0);
		// Zero measure specs are UNSPECIFIED; the layout at 1080 by 1920 then creates the rows
		// that are read.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
		}
		// The order is part of the check: the newer notification comes first.
		assertEquals(List.of("New review", "Welcome"), titles);

		// Opening a notification opens its link (here the reviewed trail).
		list.getChildAt(0).performClick();
		AppLaunch.idle();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(CatalogObjectDetailsActivity.class.getName(), opened.getComponent().getClassName());
		// The details screen must receive the trail's app link as its data.
		assertEquals("sitytrail://trails/1", opened.getDataString());
	}
}
