/*
 * Opens the trail editor straight from an intent in trace-editing mode, with GPS on and no
 * location permission granted. DrawTrailJobTest.allowAskedLocation asserts that a request was made
 * and grants it. A fed fix must then be readable from the app's location manager.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;

import com.belveria.location.LocationManagerFactory;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.ShadowSystemAccountManager;
import com.fenvelin.libs.app.App;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The trail editor, when it is the first screen to use the location (opened over a stopped screen)
 * and the permission is not yet granted, asks for it once started instead of failing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class EditorLocationPermissionTest {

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
	public void theEditorFirstToUseTheLocationAsksForThePermission() throws Exception {
		AppLaunch.completeFirstLaunch();
		sServer.subscribe(1, "premium_year", 365);
		AppLaunch.signedIn(sServer, "ak-alice-0001", 1);
		// Set, like the GPS provider below, before the editor starts.
		App.getPreferences().putString("app.navigation.locationProvider", "basic");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Opened without the permission: the editor asks for it, and once allowed the fixes come.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditCatalogObjectDetailsActivity.class);
		// The action is passed as the enum constant's name.
		intent.putExtra(EditCatalogObjectDetailsActivity.EXTRA_ACTION, EditCatalogObjectDetailsActivity.TrailActionType.EDIT_TRAIL_TRACE.name());
		Activity editor = AppLaunch.start(intent);
		DrawTrailJobTest.allowAskedLocation(editor);
		AppServices.feedLocation(50.30, 5.70, 300, 2);
		// The latitude of the fed fix must come back within 1e-6.
		assertEquals(50.30, LocationManagerFactory.getLocationManager().getLocation().getLatitude(), 1e-6);
	}
}
