/*
 * Drives the main screen's my-data tab end to end against the server, with a signed-in account and
 * a user id already on the device. A shared setup method sets the preferences and the account,
 * launches the app and waits for a folder row. The tests then click rows that they find by text
 * through inList, withText and parentItem, and start the screens those rows open with AppLaunch.
 * They read the screens' catalogue lists through shownList and shownNames. save and
 * deleteFromDevice wait on each object's state in the data database and run the started services
 * in between, so the offline checks at the end see only what was stored on the device.
 */
package com.belveria.ui.screens.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belveria.PreferenceConstants;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Trail;
import com.belveria.data.adapters.MyDataRecyclerViewAdapter;
import com.belveria.data.adapters.STCatalogObjectRecyclerViewAdapter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.service.DataDownloadService;

import com.belveria.ui.screens.CommunityActivity;
import com.belveria.ui.screens.FolderActivity;
import com.belveria.ui.screens.UserPageActivity;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.BuildConfig;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.apps.belveria.ShadowSystemAccountManager;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.GLVSityAPIExecutor;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job: the my-data tab shows the signed-in user's folders and communities; a folder opens its
 * trails (FolderActivity), "my trails" the user's page, a community its page; signing out removes
 * the account from the device. A new list is private; places and trails saved on the device are
 * listed offline by their community, their lists (once in each, also when deleted from the device
 * and saved again) and their owner's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class MyDataJobTest {

	/**
	 * Started before, and stopped after, all tests of the class.
	 */
	private static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = AppLaunch.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}

	/** The main screen of the app started with Alice signed in, on its my-data tab once her folder is listed. */
	private static Activity myDataOfAlice() throws Exception {
		// With the licence and first setup marked done, the launcher routes straight to the main
		// screen instead of the first-launch slides.
		AppLaunch.completeFirstLaunch();
		// Alice signed in, as the account screen leaves her account and the app then knows her (SignInJobTest).
		Bundle userData = new Bundle();
		// The account's user id matches the app user id of 1 stored below; the tab's lists are
		// fetched for that user.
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
		// Selecting tab 3 takes effect on the main thread; the wait scrolls through the list until
		// the folder row is found, for up to 30 s.
		AppLaunch.idleUntil("the my-data tab lists Alice's folder", () -> inList(myData, "Weekend ideas") != null);
		return main;
	}

	@Test
	public void myDataOpensFolderUserPageAndCommunity() throws Exception {
		Activity main = myDataOfAlice();
		RecyclerView myData = main.findViewById(R.id.rcvMyData);

		// parentItem climbs from the matching text view to the row that is a direct child of the
		// list, and clicking that row opens the folder.
		parentItem(inList(myData, "Weekend ideas"), myData).performClick();
		Activity folder = AppLaunch.start(AppLaunch.nextAppScreen(main, FolderActivity.class));
		assertEquals("Weekend ideas", folder.getTitle().toString());
		// shownTrails stays null until a resumed tab's list holds trails, so the wait ends only
		// after the folder's trails have arrived.
		AppLaunch.idleUntil("the folder shows its trails", () -> shownTrails(folder) != null);
		// shownNames sorts the names, so the expected list is alphabetical whatever order the
		// server sends.
		assertEquals(List.of("Lake tour", "Ridge loop", "Springs path"), shownTrails(folder));

		// The header with the account controls sits at position 0; inList has scrolled the list
		// away from it, so it is scrolled back and bound before its buttons are looked up.
		myData.scrollToPosition(0);
		AppLaunch.idle();
		assertFalse("signed in, the tab offers no sign-in", myData.findViewById(R.id.btnLogin).isShown());
		// The header's left control opens the user's own page.
		myData.findViewById(R.id.llLeft).performClick();
		Activity userPage = AppLaunch.start(AppLaunch.nextAppScreen(main, UserPageActivity.class));
		AppLaunch.idleUntil("the user page shows Alice's trails", () -> shownTrails(userPage) != null);
		assertEquals(List.of("My private loop", "North ridge path", "Ridge loop", "Springs path"), shownTrails(userPage));

		// A community is named as its converter names it: its French name (Communities.getName()).
		AppLaunch.idleUntil("the my-data tab lists Alice's community", () -> inList(myData, "Sentiers d'Ardenne") != null);
		// Found again by text and climbed to its row, as with the folder.
		parentItem(inList(myData, "Sentiers d'Ardenne"), myData).performClick();
		Activity community = AppLaunch.start(AppLaunch.nextAppScreen(main, CommunityActivity.class));
		assertEquals("Sentiers d'Ardenne", community.getTitle().toString());

		// "Change account", then OK: Alice's account leaves the device.
		myData.scrollToPosition(0);
		AppLaunch.idle();
		// Opens a confirmation dialog; its positive button removes the account.
		myData.findViewById(R.id.llChangeAccount).performClick();
		AppLaunch.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppLaunch.idle();
		// Counting the device's accounts by type checks that the account itself is gone, not only
		// the app's state.
		assertEquals(0, AccountManager.get(main).getAccountsByType(BuildConfig.AUTH_ACCOUNT_TYPE).length);
	}

	@Test
	public void newListIsPrivateUntilShared() throws Exception {
		Activity main = myDataOfAlice();
		RecyclerView myData = main.findViewById(R.id.rcvMyData);
		// Private as created, it becomes public to be shared: the app asks first.
		newList(myData, "Autumn walks").findViewById(R.id.imbShare).performClick();
		AppLaunch.idle();
		// withText searches the dialog's tree for the caption; null fails the assertion.
		assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.dialog_caption_share_item_becoming_public)));
	}

	@Test
	public void communityAndListItemsSavedOnTheDeviceAreListedOffline() throws Exception {
		Activity main = myDataOfAlice();
		RecyclerView myData = main.findViewById(R.id.rcvMyData);
		// A second list of hers also holds her list's place (Lookout) and trail (Springs path).
		int rainyDays = (int) ((MyDataRecyclerViewAdapter.FolderViewHolder) myData.getChildViewHolder(newList(myData, "Rainy days"))).listObject.getID();
		AtomicReference<Object> added = new AtomicReference<>();
		// The calls run on their own thread while idleUntil keeps the main looper running; the
		// result or the exception lands in added, which ends the wait.
		new Thread(() -> {
			try {
				GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
				// Both calls run through executeTaskWithAuthentication with the app's key; the
				// task returns true once both have returned.
				added.set(GLVSityAPIExecutor.executeTaskWithAuthentication(apiLevel -> { client.addPoiToFolder(1, rainyDays); client.addTrailToFolder(4, rainyDays); return true; }, client));
			} catch (Exception e) {
				added.set(e);
			}
		}).start();
		AppLaunch.idleUntil("the second list holds them", () -> added.get() != null);
		// A stored exception fails this check and shows as the value that differs from true.
		assertEquals(true, added.get());
		// A place of her community (and of her lists), one of her own, and two of her trails (one of her list), saved from their lists.
		AppLaunch.idleUntil("the my-data tab lists Alice's community", () -> inList(myData, "Sentiers d'Ardenne") != null);
		parentItem(inList(myData, "Sentiers d'Ardenne"), myData).performClick();
		Activity communityPlaces = AppLaunch.start(AppLaunch.nextAppScreen(main, CommunityActivity.class));
		// On the community screen, save picks the last tab, its places.
		save(communityPlaces, Place.class, "Lookout");
		// The screen is paused and stopped before the next one is opened from the main screen.
		AppLaunch.leave(communityPlaces);
		myData.scrollToPosition(0);
		AppLaunch.idle();
		// The header's left control opens the user's page again, where her place and trails are
		// saved.
		myData.findViewById(R.id.llLeft).performClick();
		Activity userPage = AppLaunch.start(AppLaunch.nextAppScreen(main, UserPageActivity.class));
		save(userPage, Place.class, "Queen's spring");
		save(userPage, Trail.class, "Springs path");
		save(userPage, Trail.class, "North ridge path");
		AppLaunch.leave(userPage);
		// Deleted from the device in her second list and saved again, they are linked once to each of their lists.
		parentItem(inList(myData, "Rainy days"), myData).performClick();
		Activity rainyList = AppLaunch.start(AppLaunch.nextAppScreen(main, FolderActivity.class));
		// deleteFromDevice waits until the state is -3, the value that save waits to move away
		// from, so the second save goes through the same steps as a first one.
		deleteFromDevice(rainyList, Place.class, "Lookout");
		save(rainyList, Place.class, "Lookout");
		deleteFromDevice(rainyList, Trail.class, "Springs path");
		save(rainyList, Trail.class, "Springs path");
		AppLaunch.leave(rainyList);
		// And a place of Chloe's, saved from her page (opened by a link to it).
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sitytrail://users/3")).setComponent(main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()).getComponent());
		Activity linked = AppLaunch.start(AppLaunch.launchIntent(link));
		// A place of another user that belongs neither to the community nor to the signed-in user,
		// so it must not appear in the offline lists below.
		save(AppLaunch.start(AppLaunch.nextAppScreen(linked, UserPageActivity.class)), Place.class, "Fountain");

		// Without a connection, the community's places are those stored on the device that are its own.
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Empty capabilities for the active network leave the app with no usable connection, so
		// the screens below list what is stored on the device.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
		parentItem(inList(myData, "Sentiers d'Ardenne"), myData).performClick();
		Activity community = AppLaunch.start(AppLaunch.nextAppScreen(main, CommunityActivity.class));
		((TabLayout) community.findViewById(R.id.tabLayout)).getTabAt(2).select();
		AppLaunch.idle();
		AppLaunch.idleUntil("the community lists its places", () -> shownNames(community, Place.class) != null);
		// Only Lookout is expected: the other places stored on the device belong to other owners.
		assertEquals(List.of("Lookout"), shownNames(community, Place.class));

		// Her lists' trails and places are those stored on the device that they hold, each once.
		for (String list : List.of("Weekend ideas", "Rainy days")) {
			parentItem(inList(myData, list), myData).performClick();
			Activity folder = AppLaunch.start(AppLaunch.nextAppScreen(main, FolderActivity.class));
			AppLaunch.idleUntil("the list shows its trails", () -> shownNames(folder, Trail.class) != null);
			assertEquals(List.of("Springs path"), shownNames(folder, Trail.class));
			((TabLayout) folder.findViewById(R.id.tabLayout)).getTabAt(1).select();
			AppLaunch.idleUntil("the list shows its places", () -> shownNames(folder, Place.class) != null);
			assertEquals(List.of("Lookout"), shownNames(folder, Place.class));
		}

		// Her places ("my places") are those stored on the device that she owns. (Other started
		// screens' lists of id 1 may show first: their results reach every list of that id.)
		myData.scrollToPosition(0);
		AppLaunch.idle();
		// The header's right control opens the user's page on her places.
		myData.findViewById(R.id.llRight).performClick();
		Activity myPlaces = AppLaunch.start(AppLaunch.nextAppScreen(main, UserPageActivity.class));
		// The exact list is awaited instead of being compared once, because results for another
		// screen's list of the same id may arrive first.
		AppLaunch.idleUntil("her page lists her places", () -> List.of("Lookout", "Queen's spring").equals(shownNames(myPlaces, Place.class)));
	}

	/** Saves the trail or place of the screen's trails or places tab on the device with its download button. */
	private static void save(Activity screen, Class<?> type, String name) {
		// row() selects the matching tab, waits until the name is listed, and returns the holder
		// of its row.
		STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder row = row(screen, type, name);
		// The row's download control starts the save.
		row.itemView.findViewById(R.id.prgIcon).performClick();
		STCatalogObject saved = row.listObject;
		// The type key under which the data database keeps the object's state.
		String kind = type == Place.class ? "place" : "trail";
		// The list queues it on its own thread (the service, created before, would find nothing to do).
		AppLaunch.idleUntil(name + " is queued", () -> DatabaseHelper.getDataDatabase().getObjectState(kind, (int) saved.getID()) != -3);
		// Runs the services started so far, which process the queued object.
		AppServices.runStartedServices();
		// 101 is the state that this wait treats as stored.
		AppLaunch.idleUntil(name + " is stored", () -> DatabaseHelper.getDataDatabase().getObjectState(kind, (int) saved.getID()) == 101);
	}

	/** Deletes the saved trail or place of the screen's trails or places tab from the device: a long press, then confirmed. */
	private static void deleteFromDevice(Activity screen, Class<?> type, String name) {
		STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder row = row(screen, type, name);
		// A long press opens a dialog of actions for the row.
		row.itemView.performLongClick();
		ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.lvActions);
		// The first action is clicked by position, with a row view built from the adapter as the
		// clicked view; a confirmation dialog follows.
		actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
		AppLaunch.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the object's state is back to -3, the state that save starts from.
		AppLaunch.idleUntil(name + " is deleted", () -> DatabaseHelper.getDataDatabase().getObjectState(type == Place.class ? "place" : "trail", (int) row.listObject.getID()) == -3);
	}

	/** The row of the screen's trails or places tab (its last two tabs) that shows the named one. */
	private static STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder row(Activity screen, Class<?> type, String name) {
		TabLayout tabs = screen.findViewById(R.id.tabLayout);
		// The places tab is the last one and the trails tab the one before it; with four tabs,
		// places is index 3 and trails index 2.
		tabs.getTabAt(tabs.getTabCount() - (type == Place.class ? 1 : 2)).select();
		AppLaunch.idle();
		// shownNames is called twice because the first call can return null.
		AppLaunch.idleUntil(name + " is listed", () -> shownNames(screen, type) != null && shownNames(screen, type).contains(name));
		RecyclerView list = shownList(screen, type);
		View root = screen.getWindow().getDecorView();
		// Lays out the whole window at 1080 by 1920 px so that rows within that height get
		// holders; rows beyond it have no holder and are skipped.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		// Returns the first holder whose object has the name; if none is laid out, null.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
			if (row instanceof STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder && name.equals(nameOf(((STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) row).listObject))) return (STCatalogObjectRecyclerViewAdapter.CatalogObjectViewHolder) row;
		}
		return null;
	}

	/** Makes a new list with the my-data tab's add button; its item once listed. */
	private static View newList(RecyclerView myData, String name) {
		// The add control opens a dialog that asks for the name.
		myData.findViewById(R.id.llAdd).performClick();
		AppLaunch.idle();
		AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
		// The name goes into the first EditText found in the dialog's tree.
		editText(naming.getWindow().getDecorView()).setText(name);
		naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The row shows up once the list has been created and the tab reloaded.
		AppLaunch.idleUntil("the new list is listed", () -> inList(myData, name) != null);
		return parentItem(inList(myData, name), myData);
	}

	/** The EditText in the view. */
	private static EditText editText(View view) {
		if (view instanceof EditText) return (EditText) view;
		// Depth first, with children in order; returns the first EditText met, or null when there
		// is none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** The list's shown view whose text is the given one, scrolling the list to each of its items. */
	static View inList(RecyclerView list, String text) {
		// A list with no adapter counts as empty, so the result is null.
		int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
		for (int i = 0; i < count; i++) {
			// Each position in turn is scrolled to and the list re-laid at its own size, so the
			// row at i is bound. The whole shown list is then searched, so the match can be any
			// visible row, not only row i.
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
		return shownNames(screen, Trail.class);
	}

	/** The names of the trails or places that the screen's tab lists (sorted), null while it has none. */
	private static List<String> shownNames(Activity screen, Class<?> type) {
		RecyclerView list = shownList(screen, type);
		if (list == null) return null;
		List<String> names = new ArrayList<>();
		// Names come from the adapter's items, not from the views, so rows that are not laid out
		// count too.
		for (Object item : ((STCatalogObjectRecyclerViewAdapter) list.getAdapter()).getItems()) names.add(nameOf(item));
		// A null comparator sorts the names in their natural order.
		names.sort(null);
		return names;
	}

	private static String nameOf(Object item) {
		// Any item that is not a Trail is cast to Place.
		return item instanceof Trail ? ((Trail) item).getName() : ((Place) item).getName();
	}

	/** The screen's shown list of trails or places, null while it lists none. */
	private static RecyclerView shownList(Activity screen, Class<?> type) {
		// Returns the first resumed fragment's shown data list whose first item is of the type. An
		// empty list is skipped, hence null while nothing is listed.
		for (Fragment tab : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
			RecyclerView list = tab.isResumed() && tab.getView() != null ? tab.getView().findViewById(R.id.rcvData) : null;
			// Only lists backed by the catalogue adapter are considered.
			if (list == null || !list.isShown() || !(list.getAdapter() instanceof STCatalogObjectRecyclerViewAdapter)) continue;
			List<?> items = ((STCatalogObjectRecyclerViewAdapter) list.getAdapter()).getItems();
			if (!items.isEmpty() && type.isInstance(items.get(0))) return list;
		}
		return null;
	}

	/** The shown view whose text is the given one, or null. */
	static View withText(View view, String text) {
		if (!view.isShown()) return null;
		// contentEquals compares the characters of any CharSequence, styled text included.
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
