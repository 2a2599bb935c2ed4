/*
 * Queues places for download through DataDownloadServiceController, runs the data download
 * service, then reads the markers the main map draws for them. The service is prepared before
 * launch and run by runStartedServices once the controller is started. The helper shownPlaces
 * turns the map's visible place markers into a sorted name list, which each step compares with the
 * expected names. The second case queues a place id the server does not have and waits for its
 * download index to record the failure.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belveria.PreferenceConstants;
import com.belveria.data.Place;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.service.DataDownloadService;
import com.belveria.service.DataDownloadServiceController;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.apps.belveria.ShadowSystemAccountManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.maps.markers.GMarker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: places saved on the device show on the main map (its places layer, the user's own by
 * default); the map's places page hides and shows them with its eye and filters them (FilterActivity,
 * request 6598).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class PlacesOnMapJobTest {

	private static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		// One stub server for the class, shared by both tests.
		sServer = AppLaunch.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}

	@Test
	public void placesSavedOnTheDeviceShowOnTheMapWhereTheEyeAndTheFilterAct() throws Exception {
		AppLaunch.completeFirstLaunch();
		// Signs user id 1 in on the stub server. The preferences below store the same id and a
		// publish name.
		AppLaunch.signedIn(sServer, "ak-alice-0001", 1);
		App.getPreferences().putInt(PreferenceConstants.APP_USER_ID, 1);
		App.getPreferences().putString(PreferenceConstants.APP_USER_PUBLISH_NAME, "Alice");
		// The map was left over the Ardennes, Alice's two places and Chloe's fountain in view.
		App.getPreferences().putFloat("app.map.x", 5.965f);
		// The saved camera: longitude in x, latitude in y and zoom in z. It is stored before
		// launch, so the map opens with the downloaded places in view.
		App.getPreferences().putFloat("app.map.y", 50.468f);
		App.getPreferences().putFloat("app.map.z", 9f);
		// Prepared before the main screen launches; runStartedServices below then runs the service
		// the controller starts.
		AppServices.prepare(DataDownloadService.class);
		MainActivity main = (MainActivity) AppLaunch.launch();
		MapboxControllerImpl map = CatalogJobs.map(main.getMapFragment().getView());

		// Saved on the device while the map shows, as a list's download button saves them.
		for (long id : new long[]{1, 3, 6}) {
			// Only the id is set on each queued place; the names checked on the map come from the
			// download.
			Place place = new Place();
			place.setID(id);
			DataDownloadServiceController.instance().addPlaceToDownloads(place);
		}
		// All three ids are queued first, then the downloads are started and the started service
		// is run.
		DataDownloadServiceController.instance().start();
		AppServices.runStartedServices();
		// The places layer shows the user's own places (its filter's default).
		AppLaunch.idleUntil("the map draws Alice's places", () -> shownPlaces(map).equals(List.of("Lookout", "Queen's spring")));

		// The places page: its eye hides and shows them.
		((ViewPager) main.getMapFragment().getView().findViewById(R.id.view_pager)).setCurrentItem(2);
		// Page 2 of the map fragment's pager is the places page. The idle lets it bind its buttons
		// before they are clicked.
		AppLaunch.idle();
		// On this page fabRecord2 is the eye. The first click hides every place marker, and the
		// second shows the same two again.
		main.findViewById(R.id.fabRecord2).performClick();
		assertEquals(List.of(), shownPlaces(map));
		main.findViewById(R.id.fabRecord2).performClick();
		assertEquals(List.of("Lookout", "Queen's spring"), shownPlaces(map));

		// Its filter, not only the user's own places: Chloe's fountain too.
		main.findViewById(R.id.fabRecord1).performClick();
		// The filter button may start other activities for result as well. The loop below skips
		// them until FilterActivity's intent, which is then started by hand.
		AppLaunch.idle();
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		while (!asked.intent.getComponent().getClassName().equals(FilterActivity.class.getName())) asked = shadowOf(main).getNextStartedActivityForResult();
		Activity filter = AppLaunch.start(asked.intent);
		CatalogJobs.layOut(filter);
		RecyclerView rows = filter.findViewById(R.id.rcvFilters);
		// The third filter row is expanded by a click. The list is laid out again before that
		// row's chkMeOnly box is looked up and cleared.
		rows.getChildAt(2).findViewById(R.id.llFilterItem).performClick();
		AppLaunch.idle();
		CatalogJobs.layOut(filter);
		((CheckBox) rows.getChildAt(2).findViewById(R.id.chkMeOnly)).setChecked(false);
		filter.findViewById(R.id.btnApply).performClick();
		// The filter's result is passed back to the main screen by hand, paired with the intent
		// that asked for it.
		shadowOf(main).receiveResult(asked.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		// With the own-places limit cleared, the other user's fountain joins the two places,
		// giving three names in sorted order.
		AppLaunch.idleUntil("the map draws the fountain too", () -> shownPlaces(map).equals(List.of("Fountain", "Lookout", "Queen's spring")));
	}

	@Test
	public void aPlaceGoneFromTheServerIsMarkedFailed() throws Exception {
		AppLaunch.completeFirstLaunch();
		AppServices.prepare(DataDownloadService.class);
		AppLaunch.launch();

		// Saved from a list shown before the place was deleted on the server.
		Place gone = new Place();
		// An id the stub server has no place for, as if it had been deleted after the list was
		// shown.
		gone.setID(999);
		DataDownloadServiceController.instance().addPlaceToDownloads(gone);
		DataDownloadServiceController.instance().start();
		AppServices.runStartedServices();
		// Polls the download index for this place until its progress is -2, the value the test
		// takes as failed.
		AppLaunch.idleUntil("the place is marked failed", () -> DatabaseHelper.getDataDatabase().getIndexForObject(999, DataDownloadServiceController.TYPE_PLACE).getProgress() == -2);
	}

	/** The names of the places that the map shows, sorted. */
	private static List<String> shownPlaces(MapboxControllerImpl map) {
		List<String> names = new ArrayList<>();
		for (GMarker marker : CatalogJobs.markers(map, Place.class)) {
			// Markers that are on the map but hidden are skipped, so the eye's hide leaves an
			// empty list.
			if (marker.isVisible()) names.add(marker.getTitle());
		}
		// Sorting in natural String order makes the comparisons with List.of independent of marker
		// order.
		names.sort(null);
		return names;
	}
}
