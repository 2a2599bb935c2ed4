/*
 * One long run on the main screen against StubServer, in this order. The offline maps entry is
 * tapped without and then with an active subscription, and the create entry's action list starts
 * place creation. A push is then delivered to the messaging service, and the SOS and share entries
 * are tapped. Every tap goes through drawerItem, which forces the drawer open and laid out and
 * finds the row whose item id matches. State carries across the steps: the subscription and
 * sign-in made before the second offline maps tap stay in effect, and the user id stored before
 * the push decides whose unread count the badge shows.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belveria.data.adapters.MenuRecyclerViewAdapter;
import com.belveria.data.adapters.NavigationDrawerMenuAdapter;
import com.belveria.PreferenceConstants;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.CloudMessagingService;
import com.belveria.service.MapDownloadService;
import com.belveria.ui.screens.dialogs.CreatePlaceMethodChooserDialogFragment;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;


/**
 * Job: the main screen's navigation drawer. Offline maps stay locked for a user without a
 * subscription and open for a subscriber; "create", then "create a place", starts the place
 * creation; a push counts the unread notifications on their entry; SOS shares the GPS position;
 * "share the app" shares it.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerJobTest {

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
	public void offlineMapsAreLockedUntilSubscribedAndCreateOpensThePlaceCreation() throws Exception {
		AppLaunch.completeFirstLaunch();
		// Set before the launch, so the screen starts with this provider and with GPS on.
		App.getPreferences().putString("app.navigation.locationProvider", "basic");
		AppServices.enableGps();
		// With a fix, the map's GPS page gets the ground's elevation files.
		AppServices.prepare(MapDownloadService.class);
		MainActivity main = (MainActivity) AppLaunch.launch();
		while (shadowOf(main).getNextStartedActivity() != null) ;

		// Without a subscription: the lock holds.
		assertFalse(SubscriptionUtils.isPremium());
		tapDrawerItem(main, R.id.action_offline_maps);
		// No activity is started: the tap is held back while isPremium is false.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// A subscriber (Bruno) signs in.
		sServer.subscribe(2, "premium_year", 365);
		AppLaunch.signedIn(sServer, "ak-bruno-0002", 2);
		// Requests the activation refresh directly; the update completes asynchronously, hence the
		// polling for isPremium.
		GLVAboDataManager.instance().updateSubscriptionsActivations(new GLVDataManagerCallerRequest(0));
		AppLaunch.idleUntil("the subscription is active", SubscriptionUtils::isPremium);
		tapDrawerItem(main, R.id.action_offline_maps);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull("offline maps open", next);
		assertEquals(OfflineAreasActivity.class.getName(), next.getComponent().getClassName());

		// Create, then "create a place".
		tapDrawerItem(main, R.id.action_create);
		Dialog actions = ShadowDialog.getLatestDialog();
		RecyclerView list = actions.findViewById(R.id.rcvActions);
		// Laying out the list creates its child rows; without it, getChildCount would be zero and
		// nothing would be clicked.
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			MenuRecyclerViewAdapter.ViewHolder holder = (MenuRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
			// Only rows present after the layout are searched; the matching row's itemView is
			// clicked.
			if (holder.listObject.getItemId() == R.id.action_create_place) holder.itemView.performClick();
		}
		AppLaunch.idle();
		// Any CreatePlaceMethodChooserDialogFragment attached to the activity counts; OR-ing keeps
		// the flag set once one is seen.
		boolean chooser = false;
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			chooser |= fragment instanceof CreatePlaceMethodChooserDialogFragment;
		}
		assertTrue("the place creation asks how to place it", chooser);

		// The app knows Bruno; a push comes: the badge counts his unread notification.
		App.getPreferences().putInt(PreferenceConstants.APP_USER_ID, 2);
		// A message with no data from this sender is enough to start the service's handling.
		new CloudMessagingService().onMessageReceived(new RemoteMessage.Builder("bruno@fcm.googleapis.com").build());
		// The badge updates asynchronously. The row is looked up again on each poll because the
		// drawer's rows can be rebound, and it must show 1 and be visible.
		AppLaunch.idleUntil("the badge counts the unread notification", () -> {
			NavigationDrawerMenuAdapter.ViewHolder row = drawerItem(main, R.id.action_notifications);
			return row != null && "1".contentEquals(row.txtNotifCount.getText()) && row.txtNotifCount.isShown();
		});

		// SOS shares the GPS position.
		AppServices.feedLocation(50.4321, 5.8765, 300, 2);
		tapDrawerItem(main, R.id.action_sos);
		// The started activity carries the share intent in EXTRA_INTENT, and the text is read from
		// that inner intent.
		Intent sos = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sos.getStringExtra(Intent.EXTRA_TEXT).contains("query=50.4321,5.8765"));

		tapDrawerItem(main, R.id.action_share);
		// The share entry's started intent must carry the drawer's share label as its title.
		assertEquals(main.getString(R.string.nav_drawer_share), shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TITLE));
	}

	/** Opens the drawer as a swipe does, then taps the entry. */
	private static void tapDrawerItem(MainActivity main, int itemId) {
		// Fails with the entry's resource name when no row matches.
		NavigationDrawerMenuAdapter.ViewHolder holder = drawerItem(main, itemId);
		assertNotNull("the drawer lists " + main.getResources().getResourceEntryName(itemId), holder);
		holder.itemView.performClick();
		AppLaunch.idle();
	}

	/** Opens the drawer as a swipe does; the entry's row, null when not listed. */
	private static NavigationDrawerMenuAdapter.ViewHolder drawerItem(MainActivity main, int itemId) {
		// Lays the drawer out at a fixed size, then closes and reopens the start drawer without
		// animation so that it is open whatever its state was. After idling, a second layout gives
		// the drawer's list child rows to search.
		DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
		layout(drawer);
		drawer.closeDrawer(GravityCompat.START, false);
		drawer.openDrawer(GravityCompat.START, false);
		AppLaunch.idle();
		layout(drawer);
		RecyclerView list = main.findViewById(R.id.rcvDrawer);
		for (int i = 0; i < list.getChildCount(); i++) {
			NavigationDrawerMenuAdapter.ViewHolder holder = (NavigationDrawerMenuAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
			if (holder.listObject.getItemId() == itemId) return holder;
		}
		return null;
	}

	/**
	 * Measures exactly 1080 by 2000 and places the view at the origin.
	 */
	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 2000);
	}

}
