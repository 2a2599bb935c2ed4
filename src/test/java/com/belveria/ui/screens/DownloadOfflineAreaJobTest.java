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
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.MapIndex;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.MapDownloadService;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.storage.GLVStorageOptions;

import java.util.List;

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
 * Job: an offline map area. The user picks a downloadable map, then an area on the map; the
 * download service fetches its tiles from the server and the offline areas screen lists the area.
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
		GLVAboDataManager.instance().updateSubscriptionsActivations(new GLVDataManagerCallerRequest(0));
		AppLaunch.idleUntil("the subscription is active", SubscriptionUtils::isPremium);
		Application app = RuntimeEnvironment.getApplication();
		// The device is on Wi-Fi (downloads wait for it by default).
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
		shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
		ShadowStatFs.registerStats(GLVStorageOptions.getCurrentStoragePath(), 3000000, 2000000, 2000000);
		// The download service, as Android runs it: one instance, bound and started, created on its
		// first start.
		downloads = Robolectric.buildService(MapDownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MapDownloadService.class), downloads.get().onBind(new Intent(app, MapDownloadService.class)));
		Activity areas = AppLaunch.start(new Intent(app, OfflineAreasActivity.class));
		RecyclerView areaList = areas.findViewById(R.id.rcvAreas);
		waitFor("no area yet", () -> areaList.getAdapter() != null && areaList.getAdapter().getItemCount() == 0);

		areas.findViewById(R.id.fabAdd).performClick();
		Intent add = shadowOf(areas).getNextStartedActivity();
		assertEquals(AddAreaDownloadActivity.class.getName(), add.getComponent().getClassName());
		Activity adding = AppLaunch.start(add);

		// Step 1: the downloadable maps; the base map is checked.
		ListView maps = adding.findViewById(R.id.lstMaps);
		waitFor("the downloadable maps are listed", () -> maps.getAdapter() != null && maps.getAdapter().getCount() > 0);
		int base = -1;
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < maps.getAdapter().getCount(); i++) {
			View row = maps.getAdapter().getView(i, null, maps);
			TextView name = row.findViewById(R.id.txtName);
			names.append(name == null ? "?" : name.getText()).append('|');
			if (name != null && "Base map".contentEquals(name.getText())) base = i;
		}
		System.out.println("Maps: " + names);
		assertTrue("the base map is offered: " + names, base >= 0);
		maps.performItemClick(maps.getAdapter().getView(base, null, maps), base, base);
		Button next = adding.findViewById(R.id.btnNext);
		assertTrue(next.isEnabled());
		next.performClick();
		AppLaunch.idle();

		// Step 2: the area, 1 km around the map's centre; the free space of the device (8 GB) is
		// given in one unit.
		assertEquals("Free storage space: 8 GB", ((TextView) adding.findViewById(R.id.txtFreeStorageSpace)).getText().toString());
		Spinner range = adding.findViewById(R.id.spiAreaChooser);
		range.setSelection(0);
		waitFor("the area can be validated", next::isEnabled);
		next.performClick();
		downloads.create();
		AppLaunch.idle();
		assertTrue(adding.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());

		Intent start = shadowOf(app).getNextStartedService();
		// Other libraries start their own services too (Firebase's sessions).
		while (start != null && !MapDownloadService.class.getName().equals(start.getComponent().getClassName())) {
			start = shadowOf(app).getNextStartedService();
		}
		assertNotNull("the download service is started", start);
		downloads.withIntent(start).startCommand(0, 1);
		// The area's index reaches 101: finished.
		waitFor("the tiles are downloaded", () -> {
			List<MapIndex> indices = DatabaseHelper.getMapDatabase().getMapIndices();
			return indices.size() == 1 && indices.get(0).getProgress() == 101;
		});

		shadowOf(areas).receiveResult(add, Activity.RESULT_OK, null);
		waitFor("the area is listed", () -> areaList.getAdapter().getItemCount() == 1);
	}
}
