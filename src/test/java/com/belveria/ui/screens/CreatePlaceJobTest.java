/*
 * Tests creating a place end to end for a signed-in subscriber. The test adds a device account and
 * marks its user as subscribed on the stub server. It waits for the launcher shortcut, then
 * follows the dialogs and the editor with typed coordinates, a name and a category. It checks that
 * the place is stored locally, runs the prepared download service so the place is uploaded, and
 * polls the upload index for the server's id. It then reads the place back through the API client
 * on a worker thread and compares its fields.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belveria.data.db.DatabaseHelper;
import com.belveria.service.DataDownloadService;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.BuildConfig;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.apps.belveria.ShadowSystemAccountManager;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.GLVSityAPIExecutor;
import com.fenvelin.libs.sityapi.SityAPIKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job: the signed-in subscriber creates a place from the launcher's shortcut ("at coordinates", then
 * its name and category); it is stored on the device and sent to the server, which gives it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class CreatePlaceJobTest {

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
	public void createPlaceAtCoordinates() throws Exception {
		AppLaunch.completeFirstLaunch();
		Bundle userData = new Bundle();
		userData.putString("user_id", "1");
		AccountManager.get(RuntimeEnvironment.getApplication())
				.addAccountExplicitly(new Account("Alice", BuildConfig.AUTH_ACCOUNT_TYPE), "ak-alice-0001", userData);
		// Prepared before launch so that the service started during the flow can be run later with
		// runStartedServices.
		AppServices.prepare(DataDownloadService.class);
		// A device where the user let the app use the location.
		AppServices.enableGps();

		// A subscriber: the launcher offers "create a place" once the app has learned the subscription
		// (asked on coming to the foreground); the user taps that shortcut.
		sServer.subscribe(1, "premium_year", 365);
		AppLaunch.launch();
		AppLaunch.idleUntil("the launcher offers the shortcut", () -> createPlaceShortcut() != null);
		MainActivity main = (MainActivity) AppLaunch.start(AppLaunch.launchIntent(createPlaceShortcut()));
		// The latest dialog is the create-place chooser shown for the shortcut; llAtCoordinates is
		// its "at coordinates" choice.
		ShadowDialog.getLatestDialog().findViewById(R.id.llAtCoordinates).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Other screens' intents are dropped until the place editor's intent comes.
		while (next != null && !next.getComponent().getClassName().equals(EditCatalogObjectDetailsActivity.class.getName())) {
			next = shadowOf(main).getNextStartedActivity();
		}
		assertNotNull("the place editor opens", next);
		EditCatalogObjectDetailsActivity editor = (EditCatalogObjectDetailsActivity) AppLaunch.start(next);

		// The editor opens a coordinates dialog at once. Both decimal fields are filled before the
		// positive button is pressed.
		Dialog coordinates = ShadowDialog.getLatestDialog();
		((TextView) coordinates.findViewById(R.id.txtDecimal_Lat)).setText("50.4321");
		((TextView) coordinates.findViewById(R.id.txtDecimal_Lon)).setText("5.9876");
		((AlertDialog) coordinates).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppLaunch.idle();
		editor.findViewById(R.id.btnNext).performClick();
		AppLaunch.idle();

		// The name goes under the language picked above it; the list starts with French: pick English.
		((Spinner) editor.findViewById(R.id.spiLocale)).setSelection(1);
		AppLaunch.idle();
		// The name's label is taken as the first child of the name field's parent.
		TextView label = (TextView) ((ViewGroup) editor.findViewById(R.id.edtName).getParent()).getChildAt(0);
		assertEquals("Place name (EN)", label.getText().toString());
		((EditText) editor.findViewById(R.id.edtName)).setText("River view");
		// Its category, from the server's place categories that the chooser lists under their groups.
		RecyclerView categories = editor.findViewById(R.id.rcvCategories);
		// Laid out so the category list's last child, which opens the chooser, has a view to
		// click.
		CatalogJobs.layOut(editor);
		categories.getChildAt(categories.getChildCount() - 1).performClick();
		AppLaunch.idle();
		RecyclerView choices = ShadowDialog.getLatestDialog().findViewById(R.id.rcvActivities);
		// The chooser's list is laid out on its own at 1080 × 1920 px because it is in a dialog,
		// not in the editor's window.
		choices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		choices.layout(0, 0, 1080, 1920);
		assertEquals(List.of("Nature and views", "Viewpoint", "Water source", "Food and lodging", "Restaurant"), CatalogJobs.texts(choices));
		// Child 2 is the third row, "Water source" in the texts above, if each row holds one text.
		choices.getChildAt(2).performClick();
		AppLaunch.idle();
		editor.findViewById(R.id.btnNext).performClick();
		AppLaunch.idle();
		// Read right after the second Next, while the new place is still unsent.
		long localId = firstLocalPlaceId();
		assertNotNull("the place is stored on the device", DatabaseHelper.getDataDatabase().getPoi(localId));
		assertFalse("no storage warning", ShadowToast.showedToast(editor.getString(R.string.error_storage_dir_not_available)));

		AppServices.runStartedServices();
		AppLaunch.idleUntil("the place is sent", () -> serverId(localId) != null);
		AtomicReference<Object> read = new AtomicReference<>();
		Thread reader = new Thread(() -> {
			try {
				GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
				// The call is made on its own thread while the main looper is idled.
				// executeTaskWithAuthentication adds the account's authentication, and the result
				// or the exception is stored in read.
				read.set(GLVSityAPIExecutor.executeTaskWithAuthentication(apiLevel -> client.getPoiDetails(serverId(localId)), client));
			} catch (Exception e) {
				read.set(e);
			}
		});
		reader.start();
		AppLaunch.idleUntil("the place is read back", () -> read.get() != null);
		// Comparing classes first means a caught exception fails here, naming its class.
		assertEquals(Pois.class, read.get().getClass());
		Pois place = (Pois) read.get();
		assertEquals("River view", place.getNameEn());
		assertEquals(50.4321, place.getLatitude(), 1e-6);
		assertEquals(5.9876, place.getLongitude(), 1e-6);
		// 1002 is the main category id the test expects for the row it picked.
		assertEquals(Integer.valueOf(1002), place.getMainCategory().getId());
	}

	/** The intent of the launcher's "create a place" shortcut, null while the app does not offer it. */
	private static Intent createPlaceShortcut() {
		for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication())) {
			// Returns the intent of the dynamic shortcut with id HomeQuickActionTypeCreatePoi. It
			// returns null while the app has not published it yet, which idleUntil relies on.
			if (shortcut.getId().equals("HomeQuickActionTypeCreatePoi")) return shortcut.getIntent();
		}
		return null;
	}

	/** The device's id of the new place: the first of the ids given to places not yet sent. */
	private static long firstLocalPlaceId() {
		// Adds 1 to what getFirstAvailableNotSyncID returns for "place".
		return DatabaseHelper.getDataDatabase().getFirstAvailableNotSyncID("place") + 1;
	}

	/** The server's id of the place once sent (the upload index holds it), else null. */
	private static Integer serverId(long localId) {
		com.belveria.data.entities.ObjectIndex index = DatabaseHelper.getDataDatabase().getIndexForObject(localId, "place");
		// Until the upload is done the index may be missing or hold no data, and data that is not
		// a number also counts as not sent. Either way null keeps the caller polling.
		if (index == null || index.getData() == null || index.getData().isEmpty()) return null;
		try {
			return Integer.parseInt(index.getData());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
