/*
 * Walks a premium user through drawing a trail. The location permission that the main screen asks
 * for is granted. The drawer and the create dialog open the trail editor. Three fed GPS fixes,
 * each followed by the GPS button and a tap on the map, add three points. A name, an English
 * description and a camera photo fill the next step. OK stores the trail under the first free
 * local id. Running the started services sends it, and the test reads it back from the stub server
 * on a worker thread. allowAskedLocation is also used by the editor permission test.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belveria.data.adapters.MenuRecyclerViewAdapter;
import com.belveria.data.adapters.NavigationDrawerMenuAdapter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.media.PhotosCapture;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.DataDownloadService;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.apps.belveria.ShadowSystemAccountManager;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job: draw a trail (a subscriber: drawer, create, trail). The main screen asks for the location
 * permission; the trail is drawn by tapping the map where the GPS button brings it, then named and
 * described, a photo taken with the camera is attached, and OK stores it on the device, whence it
 * is sent to the server with its name, description and trace.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSystemAccountManager.class)
public class DrawTrailJobTest {

	/**
	 * Pairs of latitude and longitude. The stored WKT lists them as longitude then latitude with
	 * -9999 as a third value, so {50.30, 5.70} appears as "5.7 50.3 -9999".
	 */
	private static final double[][] POINTS = {{50.30, 5.70}, {50.31, 5.70}, {50.31, 5.72}};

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
	public void drawnTrailIsStoredWithItsPhotoAndSent() throws Exception {
		AppLaunch.completeFirstLaunch();
		// Written before the main screen launches, like the GPS provider state below, so the app
		// finds both when it starts.
		App.getPreferences().putString("app.navigation.locationProvider", "basic");
		AppServices.prepare(DataDownloadService.class);
		// The GPS is on, the app not yet allowed to use the location.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sServer.subscribe(1, "premium_year", 365);
		AppLaunch.signedIn(sServer, "ak-alice-0001", 1);
		MainActivity main = (MainActivity) AppLaunch.launch();
		// The main screen asks for the location permission: the user allows it.
		allowAskedLocation(main);
		// Activation is refreshed after the permission step; idleUntil then runs the callbacks
		// until premium is reported.
		GLVAboDataManager.instance().updateSubscriptionsActivations(new GLVDataManagerCallerRequest(0));
		AppLaunch.idleUntil("the subscription is active", SubscriptionUtils::isPremium);

		// Drawer, create, then "create a trail".
		DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
		// The drawer opens without animation. The decor layout makes the drawer's RecyclerView
		// create its rows before they are read.
		drawer.openDrawer(GravityCompat.START, false);
		layOut(main.getWindow().getDecorView());
		RecyclerView items = main.findViewById(R.id.rcvDrawer);
		// Only laid-out children are searched. If no row carries the create id, nothing is clicked
		// and the dialog lookup below fails.
		for (int i = 0; i < items.getChildCount(); i++) {
			NavigationDrawerMenuAdapter.ViewHolder holder = (NavigationDrawerMenuAdapter.ViewHolder) items.getChildViewHolder(items.getChildAt(i));
			if (holder.listObject.getItemId() == R.id.action_create) holder.itemView.performClick();
		}
		AppLaunch.idle();
		// The latest dialog is the create menu that the drawer item opened; its actions list is
		// laid out before it is searched.
		RecyclerView actions = ShadowDialog.getLatestDialog().findViewById(R.id.rcvActions);
		layOut(actions);
		for (int i = 0; i < actions.getChildCount(); i++) {
			MenuRecyclerViewAdapter.ViewHolder holder = (MenuRecyclerViewAdapter.ViewHolder) actions.getChildViewHolder(actions.getChildAt(i));
			if (holder.listObject.getItemId() == R.id.action_create_trail) holder.itemView.performClick();
		}
		AppLaunch.idle();
		// Other libraries may start activities first, so intents are skipped until the editor's
		// one.
		Intent next = shadowOf(main).getNextStartedActivity();
		while (!next.getComponent().getClassName().equals(EditCatalogObjectDetailsActivity.class.getName())) next = shadowOf(main).getNextStartedActivity();
		Activity editor = AppLaunch.start(next);

		// Three points: at each place, the GPS button brings the map there and a tap adds it.
		View map = editor.findViewById(R.id.mapView);
		for (double[] point : POINTS) {
			// Each point is fed as a fix before the GPS button moves the map to it, so a tap at
			// the map's middle adds that point.
			AppServices.feedLocation(point[0], point[1], 300, 2);
			editor.findViewById(R.id.imgBtnGpsPos).performClick();
			tap(map);
		}
		// Next must be enabled once the three points are in.
		assertTrue(editor.findViewById(R.id.btnNext).isEnabled());
		editor.findViewById(R.id.btnNext).performClick();
		AppLaunch.idle();

		// Its name and description in English, and a photo taken with the camera.
		((Spinner) editor.findViewById(R.id.spiLocale)).setSelection(1);
		// Idling after the locale change lets the screen switch to English fields before the texts
		// are typed, as getNameEn later expects.
		AppLaunch.idle();
		((EditText) editor.findViewById(R.id.edtName)).setText("Quarry circuit");
		((EditText) editor.findViewById(R.id.edtDescription)).setText("Round the old quarry");
		// The camera permission is granted beforehand, so tapping the media item goes straight to
		// the camera intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		RecyclerView media = editor.findViewById(R.id.rcvMedia);
		layOut(editor.getWindow().getDecorView());
		// The first media child is the entry that starts the camera.
		media.getChildAt(0).performClick();
		AppLaunch.idle();
		// The camera is never run: the test writes the JPEG itself where the app expects the
		// capture, then returns RESULT_OK for that intent.
		ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(30, 120, 200));
		try (FileOutputStream out = new FileOutputStream(PhotosCapture.getCapturedPhotoUri())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The media list must grow to two items once the photo is attached.
		AppLaunch.idleUntil("the photo is attached", () -> media.getAdapter().getItemCount() == 2);

		// OK: stored on the device with its trace and photo.
		long localId = DatabaseHelper.getDataDatabase().getFirstAvailableNotSyncID("trail");
		editor.findViewById(R.id.btnNext).performClick();
		AppLaunch.idle();
		Trails stored = DatabaseHelper.getDataDatabase().getTrailDetails(localId);
		assertNotNull("the trail is stored on the device", stored);
		assertEquals("Quarry circuit", stored.getNameEn());
		// The trace must hold the three points in drawing order.
		assertEquals("LINESTRING (5.7 50.3 -9999, 5.7 50.31 -9999, 5.72 50.31 -9999)", stored.getTrace_wkt());
		assertEquals(1, stored.getTrailsMediasCollection().size());

		// Sent: the server has it with its name, description and trace.
		AppServices.runStartedServices();
		AppLaunch.idleUntil("the trail is sent", () -> {
			ObjectIndex index = DatabaseHelper.getDataDatabase().getIndexForObject(localId, "trail");
			// Polls the index for this local id until its progress is -10, the state this test
			// treats as sent; its data then holds the server id parsed below.
			return index != null && index.getProgress() == -10;
		});
		int serverId = Integer.parseInt(DatabaseHelper.getDataDatabase().getIndexForObject(localId, "trail").getData());
		AtomicReference<Object> read = new AtomicReference<>();
		// The API call runs on its own thread while idleUntil keeps the app's looper going. An
		// exception is also stored, so the wait ends and the cast below fails rather than timing
		// out.
		new Thread(() -> {
			try {
				GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
				read.set(GLVSityAPIExecutor.executeTaskWithAuthentication(apiLevel -> client.getTrailDetails(serverId), client));
			} catch (Exception e) {
				read.set(e);
			}
		}).start();
		AppLaunch.idleUntil("the trail is read back", () -> read.get() != null);
		Trails sent = (Trails) read.get();
		assertEquals("Quarry circuit", sent.getNameEn());
		assertEquals("Round the old quarry", sent.getDescEn());
		// The server's copy must hold exactly the trace stored on the device.
		assertEquals(stored.getTrace_wkt(), sent.getTrace_wkt());
	}

	/** The user allows the location permission that the screen asked for. */
	static void allowAskedLocation(Activity activity) {
		// The last request recorded by the shadow; the assertion fails if the screen never asked.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertNotNull("the location permission is asked", asked);
		// The application is granted every requested permission before the callback, so permission
		// checks made inside it already pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// Two grant results are passed, so the callback gets matching results for a request of up
		// to two permissions.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		AppLaunch.idle();
	}

	/** A finger put down on the view's middle and lifted at once. */
	private static void tap(View view) {
		// The root is laid out first so the view has a non-zero size, and idle lets a resized map
		// settle.
		layOut(view.getRootView());
		AppLaunch.idle();
		long time = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		// Down and up are dispatched at the same point 50 ms apart, and an idle then lets the tap
		// be handled.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppLaunch.idle();
	}

	private static void layOut(View view) {
		// Every caller gets the same exact 1080 x 2000 size, so RecyclerViews create their rows
		// and the map's middle falls at the same place.
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 2000);
	}
}
