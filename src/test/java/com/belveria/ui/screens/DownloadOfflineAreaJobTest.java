/*
 * Drives the offline-area download end to end under Robolectric, against a stub server that the
 * whole class shares. A premium user on mobile data adds a base map and a layer from the areas
 * screen. The test hands the started service intent to a ServiceController, so one service
 * instance is both bound and started. It then polls the areas adapter as the downloads wait,
 * resume through the Wi-Fi warning while the server is stopped, and fail. Finally it restarts the
 * server on the same port and downloads the failed area again from its row's icon.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belveria.data.AreaDownload;
import com.belveria.data.adapters.AreaDownloadRecyclerViewAdapter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.MapIndex;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.MapDownloadService;
import com.belveria.ui.screens.dialogs.WarningDownloadActivity;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.storage.GLVStorageOptions;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/**
 * Job: an offline map area. The user picks a downloadable map and a layer, then an area on the
 * map, whose size is estimated; the download service fetches their tiles from the server once the
 * user lets it download without Wi-Fi, and the offline areas screen follows the download; an area
 * whose tiles failed is downloaded again from its row's error icon.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadOfflineAreaJobTest {

	private static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = AppLaunch.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}

	private interface Check {
		boolean done();
	}

	/**
	 * Polls up to 600 times, with a 100 ms sleep and an app idle between checks, so it waits about
	 * 60 s at most. A check that is already true returns without sleeping. The final assertTrue
	 * evaluates the check once more, so a timeout fails with the given description.
	 */
	private static void waitFor(String what, Check check) throws InterruptedException {
		for (int i = 0; i < 600 && !check.done(); i++) {
			Thread.sleep(100);
			AppLaunch.idle();
		}
		assertTrue(what, check.done());
	}

	private ServiceController<MapDownloadService> downloads;

	/** Android ends the download service with the app; its runner lives across tests. */
	@After
	public void endService() {
		if (downloads != null) {
			// The runner outlives the test, so it is stopped first; destroy then ends the
			// controller's instance, and the idle lets posted work finish before the next test.
			ServiceRunner.getRunner(MapDownloadService.class).stopService();
			downloads.destroy();
			AppLaunch.idle();
		}
	}

	@Test
	public void downloadedAreaIsListed() throws Exception {
		AppLaunch.completeFirstLaunch();
		// Offline maps are premium: a subscriber (Bruno) is signed in.
		sServer.subscribe(2, "premium_year", 365);
		AppLaunch.signedIn(sServer, "ak-bruno-0002", 2);
		// The activation refresh runs after the stub subscription and sign-in are in place;
		// idleUntil then lets its callbacks run until premium is reported.
		GLVAboDataManager.instance().updateSubscriptionsActivations(new GLVDataManagerCallerRequest(0));
		AppLaunch.idleUntil("the subscription is active", SubscriptionUtils::isPremium);
		Application app = RuntimeEnvironment.getApplication();
		// The device is on mobile data (downloads wait for Wi-Fi by default).
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The capabilities hold only the cellular transport and are set on the active network, so
		// any check for Wi-Fi finds none.
		NetworkCapabilities mobile = ShadowNetworkCapabilities.newInstance();
		shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), mobile);
		// ShadowStatFs uses 4096-byte blocks, so 2000000 available blocks give about 8.2e9 bytes,
		// which the add screen must show as "8 GB".
		ShadowStatFs.registerStats(GLVStorageOptions.getCurrentStoragePath(), 3000000, 2000000, 2000000);
		// The download service, as Android runs it: one instance, bound and started, created on its
		// first start.
		downloads = Robolectric.buildService(MapDownloadService.class);
		// Registers the binder of the controller's instance for bindService, so the areas screen
		// binds to the same object that is later created and given the start command.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MapDownloadService.class), downloads.get().onBind(new Intent(app, MapDownloadService.class)));
		Activity areas = AppLaunch.start(new Intent(app, OfflineAreasActivity.class));
		RecyclerView areaList = areas.findViewById(R.id.rcvAreas);
		// Requires the adapter to be attached and empty before adding, so the later count of 2
		// comes only from this test's area.
		waitFor("no area yet", () -> areaList.getAdapter() != null && areaList.getAdapter().getItemCount() == 0);

		areas.findViewById(R.id.fabAdd).performClick();
		// Robolectric records the intent without launching it, so AppLaunch.start creates the add
		// screen from it.
		Intent add = shadowOf(areas).getNextStartedActivity();
		assertEquals(AddAreaDownloadActivity.class.getName(), add.getComponent().getClassName());
		Activity adding = AppLaunch.start(add);

		// Step 1: the downloadable maps; the base map and the marked trails layer are checked.
		ListView maps = adding.findViewById(R.id.lstMaps);
		waitFor("the downloadable maps are listed", () -> maps.getAdapter() != null && maps.getAdapter().getCount() > 0);
		// Both indices stay -1 unless a row's name matches exactly. The names are gathered for the
		// failure message and the printout.
		int base = -1, layer = -1;
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < maps.getAdapter().getCount(); i++) {
			// A fresh row is built from the adapter with a null convertView, so the names can be
			// read without laying out the list.
			View row = maps.getAdapter().getView(i, null, maps);
			TextView name = row.findViewById(R.id.txtName);
			names.append(name == null ? "?" : name.getText()).append('|');
			if (name != null && "Base map".contentEquals(name.getText())) base = i;
			if (name != null && "Marked trails".contentEquals(name.getText())) layer = i;
		}
		System.out.println("Maps: " + names);
		assertTrue("the base map and the layer are offered: " + names, base >= 0 && layer >= 0);
		// Both the base map and the layer are clicked, in that order, and Next is then expected to
		// be enabled.
		maps.performItemClick(maps.getAdapter().getView(base, null, maps), base, base);
		maps.performItemClick(maps.getAdapter().getView(layer, null, maps), layer, layer);
		Button next = adding.findViewById(R.id.btnNext);
		assertTrue(next.isEnabled());
		next.performClick();
		AppLaunch.idle();

		// Step 2: the area, 1 km around the map's centre; the free space of the device (8 GB) is
		// given in one unit; its size counts the map and the layer.
		assertEquals("Free storage space: 8 GB", ((TextView) adding.findViewById(R.id.txtFreeStorageSpace)).getText().toString());
		Spinner range = adding.findViewById(R.id.spiAreaChooser);
		// Selection 0 is the 1 km range that the step's comment describes.
		range.setSelection(0);
		// Next is polled rather than asserted at once, letting the app idle until the area is
		// accepted.
		waitFor("the area can be validated", next::isEnabled);
		String estimation = ((TextView) adding.findViewById(R.id.txtStorageEstimation)).getText().toString();
		// The whole text must match, and the count must be a positive whole number with no leading
		// zero. For example, "Estimated download size: 12 MB" passes, while "0 MB" or "1.5 MB"
		// fail.
		assertTrue(estimation, estimation.matches("Estimated download size: [1-9][0-9]* MB"));
		// The space suffices: both texts read light on their dark bar.
		for (int id : new int[]{R.id.txtFreeStorageSpace, R.id.txtStorageEstimation}) {
			TextView text = adding.findViewById(id);
			// Text luminance minus background luminance must exceed 0.5; white on black gives 1.0.
			// The cast requires each background to be a ColorDrawable.
			assertTrue(Color.luminance(text.getCurrentTextColor()) - Color.luminance(((ColorDrawable) text.getBackground()).getColor()) > 0.5f);
		}
		next.performClick();
		// The click requested the service start; the controller now creates the instance, and idle
		// runs what the creation posts.
		downloads.create();
		AppLaunch.idle();
		assertTrue(adding.isFinishing());
		// The add screen must finish with RESULT_OK, which is later handed to the areas screen.
		assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());

		Intent start = shadowOf(app).getNextStartedService();
		// Other libraries start their own services too (Firebase's sessions).
		while (start != null && !MapDownloadService.class.getName().equals(start.getComponent().getClassName())) {
			start = shadowOf(app).getNextStartedService();
		}
		assertNotNull("the download service is started", start);
		// The first MapDownloadService intent found is delivered as start id 1 with no flags.
		downloads.withIntent(start).startCommand(0, 1);
		// Passes the add screen's result back to the areas screen as Android would on return.
		shadowOf(areas).receiveResult(add, Activity.RESULT_OK, null);
		waitFor("the map and the layer are listed", () -> areaList.getAdapter().getItemCount() == 2);
		// Progress below 101 means neither area has reached its end state.
		assertTrue("they wait for Wi-Fi", area(areaList, 0).getProgress() < 101 && area(areaList, 1).getProgress() < 101);

		// A waiting area's status icon resumes the downloads: the Wi-Fi warning lets them run on mobile data.
		areaList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		// An exact 1080 x 1920 layout makes the RecyclerView create child rows, so that
		// getChildAt(0) exists.
		areaList.layout(0, 0, 1080, 1920);
		areaList.getChildAt(0).findViewById(R.id.imgStatus).performClick();
		Intent warning = shadowOf(areas).getNextStartedActivity();
		// Other libraries may open their own screens (the watch SDK's prompt).
		while (warning != null && !warning.getComponent().getClassName().startsWith("com.belveria.")) warning = shadowOf(areas).getNextStartedActivity();
		assertNotNull("a screen is opened", warning);
		assertEquals(WarningDownloadActivity.class.getName(), warning.getComponent().getClassName());
		// The server is down meanwhile: their tiles fail.
		int port = sServer.getPort();
		sServer.stop();
		// The server is stopped before Download is pressed, so every tile request of both areas
		// fails.
		AppLaunch.start(warning).findViewById(R.id.btnDownload).performClick();
		// The rows follow the download service to the end (101), without the list being read again.
		waitFor("the rows show the areas downloaded", () -> area(areaList, 0).getProgress() == 101 && area(areaList, 1).getProgress() == 101);
		// Every map index in the database must also have reached 101, not just the adapter rows.
		for (MapIndex index : DatabaseHelper.getMapDatabase().getMapIndices()) assertEquals(101, index.getProgress());
		// A second layout rebinds the first row, so its status icon reflects the finished, failed
		// state.
		areaList.layout(0, 0, 1080, 1920);
		ImageView status = areaList.getChildAt(0).findViewById(R.id.imgStatus);
		// The drawable is identified by the resource it was created from, which must be the error
		// icon.
		assertEquals(R.drawable.ic_error_noborder_white_24dp, shadowOf(status.getDrawable()).getCreatedFromResId());

		// The server back, on Wi-Fi, the failed area's icon downloads it again (its tiles there kept).
		sServer = StubServer.start(port, null);
		NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
		shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
		// The same ImageView found after the failure is clicked, now with Wi-Fi active and the
		// server up.
		status.performClick();
		// Besides progress 101, the first area's result map must report "0" failed tiles as a
		// string.
		waitFor("the area is downloaded again", () -> area(areaList, 0).getProgress() == 101 && "0".equals(area(areaList, 0).getResult().get("failedTiles")));
	}

	/**
	 * Reads the adapter's own item list, so the position follows the adapter's order rather than
	 * the laid-out children.
	 */
	private static AreaDownload area(RecyclerView list, int position) {
		return ((AreaDownloadRecyclerViewAdapter) list.getAdapter()).getItems().get(position);
	}
}
