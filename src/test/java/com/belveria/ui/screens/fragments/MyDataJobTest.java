package com.belveria.ui.screens.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belveria.PreferenceConstants;
import com.belveria.data.Trail;
import com.belveria.data.adapters.STCatalogObjectRecyclerViewAdapter;
import com.belveria.service.DataDownloadService;

import com.belveria.ui.screens.CommunityActivity;
import com.belveria.ui.screens.FolderActivity;
import com.belveria.ui.screens.UserPageActivity;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.BuildConfig;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.apps.belveria.ShadowSystemAccountManager;
import com.fenvelin.libs.app.App;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: the my-data tab shows the signed-in user's folders and communities; a folder opens its
 * trails (FolderActivity), "my trails" the user's page, a community its page; signing out removes
 * the account from the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class MyDataJobTest {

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
	public void myDataOpensFolderUserPageAndCommunity() throws Exception {
		AppLaunch.completeFirstLaunch();
		// Alice signed in, as the account screen leaves her account and the app then knows her (SignInJobTest).
		Bundle userData = new Bundle();
		userData.putString("user_id", "1");
		AccountManager.get(RuntimeEnvironment.getApplication())
				.addAccountExplicitly(new Account("Alice", BuildConfig.AUTH_ACCOUNT_TYPE), "ak-alice-0001", userData);
		App.getPreferences().putInt(PreferenceConstants.APP_USER_ID, 1);
		App.getPreferences().putString(PreferenceConstants.APP_USER_PUBLISH_NAME, "Alice");
		// Her communities' first load starts the download service.
		AppServices.prepare(DataDownloadService.class);

		Activity main = AppLaunch.launch();
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
		RecyclerView myData = main.findViewById(R.id.rcvMyData);
		AppLaunch.idleUntil("the my-data tab lists Alice's folder", () -> inList(myData, "Weekend ideas") != null);

		parentItem(inList(myData, "Weekend ideas"), myData).performClick();
		Activity folder = AppLaunch.start(nextAppScreen(main, FolderActivity.class));
		assertEquals("Weekend ideas", folder.getTitle().toString());
		AppLaunch.idleUntil("the folder shows its trails", () -> shownTrails(folder) != null);
		assertEquals(List.of("Lake tour", "Ridge loop", "Springs path"), shownTrails(folder));

		myData.scrollToPosition(0);
		AppLaunch.idle();
		assertFalse("signed in, the tab offers no sign-in", myData.findViewById(R.id.btnLogin).isShown());
		myData.findViewById(R.id.llLeft).performClick();
		Activity userPage = AppLaunch.start(nextAppScreen(main, UserPageActivity.class));
		AppLaunch.idleUntil("the user page shows Alice's trails", () -> shownTrails(userPage) != null);
		assertEquals(List.of("My private loop", "North ridge path", "Ridge loop", "Springs path"), shownTrails(userPage));

		// A community is named as its converter names it: its French name (Communities.getName()).
		AppLaunch.idleUntil("the my-data tab lists Alice's community", () -> inList(myData, "Sentiers d'Ardenne") != null);
		parentItem(inList(myData, "Sentiers d'Ardenne"), myData).performClick();
		Activity community = AppLaunch.start(nextAppScreen(main, CommunityActivity.class));
		assertEquals("Sentiers d'Ardenne", community.getTitle().toString());

		// "Change account", then OK: Alice's account leaves the device.
		myData.scrollToPosition(0);
		AppLaunch.idle();
		myData.findViewById(R.id.llChangeAccount).performClick();
		AppLaunch.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppLaunch.idle();
		assertEquals(0, AccountManager.get(main).getAccountsByType(BuildConfig.AUTH_ACCOUNT_TYPE).length);
	}

	/** The next screen of the app that the activity started (skipping other libraries' screens). */
	private static Intent nextAppScreen(Activity from, Class<? extends Activity> expected) {
		AppLaunch.idleUntil(expected.getSimpleName() + " opens", () -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			if (next != null && !next.getComponent().getClassName().startsWith("com.belveria.")) {
				shadowOf(from).getNextStartedActivity();
				return false;
			}
			return next != null;
		});
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The list's shown view whose text is the given one, scrolling the list to each of its items. */
	static View inList(RecyclerView list, String text) {
		int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
		for (int i = 0; i < count; i++) {
			list.scrollToPosition(i);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			View found = withText(list, text);
			if (found != null) return found;
		}
		return null;
	}

	/** The names of the trails that the screen's shown tab lists (sorted), null while it has none. */
	private static List<String> shownTrails(Activity screen) {
		for (Fragment tab : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
			RecyclerView list = tab.isResumed() && tab.getView() != null ? tab.getView().findViewById(R.id.rcvData) : null;
			if (list == null || !list.isShown() || !(list.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter)) continue;
			List<String> names = new ArrayList<>();
			for (Object trail : ((STCatalogObjectRecyclerViewAdapter) list.getAdapter()).getItems()) names.add(((Trail) trail).getName());
			names.sort(null);
			return names.isEmpty() ? null : names;
		}
		return null;
	}

	/** The shown view whose text is the given one, or null. */
	static View withText(View view, String text) {
		if (!view.isShown()) return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The list's item that holds the view. */
	private static View parentItem(View view, View list) {
		assertNotNull(view);
		while (view.getParent() != list) view = (View) view.getParent();
		return view;
	}
}
