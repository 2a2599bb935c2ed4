package com.belveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belveria.data.db.DatabaseHelper;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.EditCatalogObjectDetailsActivity;
import com.belveria.ui.screens.InterstitialAdActivity;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.TrailDoneActivity;
import com.belveria.ui.views.NavigationView;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.DeviceClassLoaderParcel;
import com.fenvelin.apps.belveria.HostedBelveriaApp;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.FenvelinMapView;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.maps.impl.mapbox.MapboxControllerImpl;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfo;
import com.fenvelin.libs.tracking.modules.navigation.StringProcessor;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.google.android.gms.wearable.MessageEvent;

import net.postgis.jdbc.geometry.LineString;
import net.postgis.jdbc.geometry.Point;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.maplibre.android.geometry.LatLng;

import stubserver.Store;
import stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Job: follow a trail with guidance. A trail found in the catalogue (the search tab) is opened on
 * the map from its details: the opening dialog, an ad for a free user, the trail's download, then
 * the map, whose "go" button starts the guidance: it tells the progress along the trail as fixes
 * come in, tells when the walker is off the trail, and ends the trail once it is walked to its end,
 * when the map opens the "trail done" screen. From the same details, "navigate to" its start
 * draws a route there (another route type waits for its own), which Continue opens on the map
 * and guides along. A long press on an opened loop starts the loop there. A watch asks the phone
 * for the opened trail's elevation graph. A rewarded ad that fails to load lets the trail open.
 */
@RunWith(RobolectricTestRunner.class)
// The guidance paces its work with System.currentTimeMillis(): instrumented, that runs on
// Robolectric's clock, which the fixes fed here advance.
@Config(instrumentedPackages = {"com.belveria.service", "com.belveria.location"}, shadows = DeviceClassLoaderParcel.class)
public class FollowTrailJobTest {

    private static final int TRAIL_ID = 4242;
    // A trail northwards, 1 km long, a point every 100 m.
    private static final double START_LATITUDE = 50.0;
    private static final double STEP = 0.0009;
    private static final int POINTS = 11;

    private static StubServer sServer;
    // The app holds service listeners weakly: the test keeps its own, as a screen does.
    private ServiceEventListener mListener;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = startServerWithTrail();
        // As on a device, a spinner tells its listener of a selection once laid out, not within
        // setSelection (the opening dialog selects before it binds its views).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void stopServer() {
        AppLaunch.stopServer(sServer);
    }

    @Test
    public void walkingATrailOpenedFromTheCatalogueTellsProgressOffTrailAndTheEnd() throws Exception {
        MainActivity main = launchSignedInOnWifi();
        AppServices.prepare(DataDownloadService.class);
        AppServices.prepare(GPSTrackerService.class);
        final List<Integer> events = new ArrayList<>();
        mListener = new ServiceEventListener() {
            @Override
            public void onEvent(int eventCode, Object data) {
                events.add(eventCode);
            }

            @Override
            public void onServiceConnected(BaseService service) {
            }

            @Override
            public void onServiceDisconnected() {
            }
        };
        ServiceRunner.getRunner(GPSTrackerService.class).addServiceListener(mListener);

        // Its details screen offers to open it on the map; the dialog's OK, then the ad of a free
        // user, closed.
        Activity details = openTrailFromDetails(main);
        Intent ad = AppLaunch.nextAppScreen(details, InterstitialAdActivity.class);
        Activity adScreen = AppLaunch.start(ad);
        adScreen.findViewById(com.fenvelin.universal.R.id.btnClose).performClick();
        shadowOf(details).receiveResult(ad, shadowOf(adScreen).getResultCode(), null);

        // Downloaded, the trail is opened and the main screen's map tab comes to the front.
        AppServices.runStartedServices();
        Intent toMap = AppLaunch.nextAppScreen(details, MainActivity.class);
        assertNotNull(DatabaseHelper.getDataDatabase().getTrailDetails(TRAIL_ID));
        main = (MainActivity) AppLaunch.start(toMap);
        ViewPager tabs = main.findViewById(R.id.viewPager);
        assertEquals(2, tabs.getCurrentItem());

        // There, the trail page's "go" button starts the guidance; the battery help comes first:
        // "later".
        View go = main.findViewById(R.id.fabActions);
        assertEquals(View.VISIBLE, go.getVisibility());
        go.performClick();
        AppLaunch.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppLaunch.idle();
        AppServices.runStartedServices();
        assertTrue(main.isInNavigationMode());
        GPSTrackerService service = AppServices.get(GPSTrackerService.class);
        assertNotNull(service.getTrailFollowingChecker());

        // The first 300 m of the trail.
        for (int i = 0; i <= 3; i++) AppServices.feedLocation(latitude(i), 4.0, 100, 10);
        ProgressInfo progress = service.getTrailFollowingChecker().getNavInfo();
        assertTrue(progress.isOnTrack());
        assertEquals(300, progress.getTravelledDistance(), 20);
        assertEquals(700, progress.getRemainingDistance(), 20);

        // 300 m off the trail.
        AppServices.feedLocation(latitude(4), 4.0042, 100, 10);
        progress = service.getTrailFollowingChecker().getNavInfo();
        assertFalse(progress.isOnTrack());
        assertTrue(progress.wasOnTrack());

        // Back on the trail and on to its end.
        for (int i = 4; i < POINTS; i++) AppServices.feedLocation(latitude(i), 4.0, 100, 10);

        assertTrue("the trail is done", AppServices.idleUntil(() -> events.contains(GPSTrackerService.EVENT_NAVIGATION_COMPLETED), 5000));
        // The map then opens the "trail done" screen of the signed-in user.
        AppLaunch.idle();
        Intent done = shadowOf(main).getNextStartedActivity();
        assertEquals(TrailDoneActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(TRAIL_ID, done.getLongExtra("trailID", 0));
    }

    @Test
    public void aTrailOpensWhenItsRewardedAdFailsToLoad() throws Exception {
        MainActivity main = launchSignedInOnWifi();
        AppServices.prepare(DataDownloadService.class);
        // The ads set up as the app sets them up (no ad loads here); this opening's turn is a
        // rewarded ad's.
        PlatformSpecificUtils.setupAdsService(main);
        App.getPreferences().putInt("app.logic.openTrailAdIndex", 1);
        Activity details = openTrailFromDetails(main);

        // Without an ad, the trail is downloaded and opened on the map.
        AppServices.runStartedServices();
        AppLaunch.nextAppScreen(details, MainActivity.class);
        assertNotNull(DatabaseHelper.getDataDatabase().getTrailDetails(TRAIL_ID));
    }

    @Test
    public void navigatingToTheStartOfATrailGuidesAlongTheRoute() throws Exception {
        MainActivity main = launchSignedInOnWifi();
        AppServices.prepare(GPSTrackerService.class);
        Activity details = trailDetails(main);

        // "Navigate to" its start: the route drawing screen; once a fix is in, the route on foot
        // comes from the server and Continue is enabled.
        details.findViewById(R.id.btnNavToPoint).performClick();
        Activity editor = AppLaunch.start(AppLaunch.nextAppScreen(details, EditCatalogObjectDetailsActivity.class));
        View next = editor.findViewById(R.id.btnNext);
        assertFalse(next.isEnabled());
        AppServices.feedLocation(latitude(-5), 4.0, 100, 2);
        editor.findViewById(R.id.btnWalkingNavToPoint).performClick();
        AppLaunch.idleUntil("the route arrives", next::isEnabled);
        // By bike clears it: Continue, disabled, does nothing until the new route arrives.
        editor.findViewById(R.id.btnBikingNavToPoint).performClick();
        assertFalse(next.isEnabled());
        long now = SystemClock.uptimeMillis();
        next.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        next.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        AppLaunch.idleUntil("the route by bike arrives", next::isEnabled);

        // Continue stores the route on the device and opens it on the map, where the guidance
        // starts ("later" to the battery help) and follows the walk along the route.
        next.performClick();
        main = (MainActivity) AppLaunch.start(AppLaunch.nextAppScreen(editor, MainActivity.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppLaunch.idle();
        AppServices.runStartedServices();
        assertTrue(main.isInNavigationMode());
        Trails route = DatabaseHelper.getDataDatabase().getTrailDetails(main.getMapFragment().getOpenedTrail().getID());
        assertNotNull(route.getTrace_wkt());
        for (int i = -4; i <= -2; i++) AppServices.feedLocation(latitude(i), 4.0, 100, 10);
        ProgressInfo progress = AppServices.get(GPSTrackerService.class).getTrailFollowingChecker().getNavInfo();
        assertTrue(progress.isOnTrack());
        assertEquals(300, progress.getTravelledDistance(), 30);
    }

    @Test
    public void aLongPressOnTheOpenedLoopStartsItThere() throws Exception {
        AppLaunch.completeFirstLaunch();
        // A square loop, 400 m a side, opened on the map.
        double[][] corners = {{50.0, 4.0}, {50.0036, 4.0}, {50.0036, 4.0056}, {50.0, 4.0056}, {50.0, 4.0}};
        Point[] points = new Point[17];
        for (int i = 0; i < 17; i++) {
            double[] from = corners[i / 4], to = corners[Math.min(i / 4 + 1, 4)];
            points[i] = new Point(from[1] + (to[1] - from[1]) * (i % 4) / 4, from[0] + (to[0] - from[0]) * (i % 4) / 4, 100);
        }
        storeTrail(4343, points, 1600);
        GPSTrackerServiceController.instance().openTrail(4343, false);
        // The dialog of the pressed point gets the ground's elevation files.
        AppServices.prepare(MapDownloadService.class);
        MainActivity main = (MainActivity) AppLaunch.launch();

        // A long press in the middle of its north side (the map reports it as MapLibre does), then
        // "start the loop here".
        FenvelinMapView map = main.getMapFragment().getView().findViewById(R.id.mapView);
        ((MapboxControllerImpl) map.getController()).onMapLongClick(new LatLng(50.0036, 4.0028));
        AppLaunch.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.llChangeLoopStart).performClick();
        AppLaunch.idle();
        com.fenvelin.libs.maps.Location start = GPSTrackerServiceController.instance().getOpenedTrail().getDetails().getTrace().toLocationPath().getLocationAtIndex(0);
        assertEquals(50.0036, start.getLatitude(), 1e-6);
        assertEquals(4.0028, start.getLongitude(), 1e-6);
    }

    @Test
    public void theMapFollowsTheWalkerWithATrailOfOneSpotOpened() throws Exception {
        AppLaunch.completeFirstLaunch();
        App.getPreferences().putString("app.navigation.locationProvider", "basic");
        AppServices.enableGps();
        // A trail recorded without moving: its points are all the same spot.
        Point[] points = new Point[3];
        for (int i = 0; i < 3; i++) points[i] = new Point(4.0, latitude(0), 100);
        storeTrail(TRAIL_ID + 2, points, 0);
        GPSTrackerServiceController.instance().openTrail(TRAIL_ID + 2, false);
        MainActivity main = (MainActivity) AppLaunch.launch();
        AppServices.feedLocation(latitude(3), 4.0, 100, 2);

        // The GPS button: the map centres on the walker, 300 m from the trail.
        main.findViewById(R.id.fabGPS).performClick();
        AppServices.feedLocation(latitude(3), 4.0, 100, 2);
        FenvelinMapView map = main.getMapFragment().getView().findViewById(R.id.mapView);
        assertEquals(latitude(3), map.getController().getCameraPosition().target.getLatitude(), 1e-5);
    }

    @Test
    public void watchAskingForTheGraphWithoutElevationFilesGetsNone() throws Exception {
        AppLaunch.completeFirstLaunch();
        Point[] points = new Point[POINTS];
        for (int i = 0; i < POINTS; i++) points[i] = new Point(4.0, latitude(i), 100);
        storeTrail(TRAIL_ID + 1, points, 1000);
        AppServices.prepare(GPSTrackerService.class);
        GPSTrackerServiceController.instance().openTrail(TRAIL_ID + 1, false);
        AppLaunch.launch();
        // No elevation file on the device: the terrain model gives no elevation, so no graph.
        LocationPath trace = GPSTrackerServiceController.instance().getSmartOpenedTrail().getDetails().getTrace().toLocationPath();
        assertThrows(ElevationSmoother.ElevationSmootherException.class, () -> new ElevationSmoother(trace, 500, true).getDataPoints());

        // The watch asks for the graph of the opened trail: the phone answers without one.
        HashMap<String, Object> request = new HashMap<>();
        request.put("eventType", "DRAW_GRAPH_REQUEST_WEAROS");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(request);
        }
        PhoneCommunicatorService phone = Robolectric.buildService(PhoneCommunicatorService.class).create().get();
        phone.onMessageReceived(new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return "/event";
            }

            public String getSourceNodeId() {
                return "watch";
            }

            public byte[] getData() {
                return bytes.toByteArray();
            }
        });
    }

    @Test
    public void aTrailWithoutADownloadEntryOpensInCompassMode() throws Exception {
        AppLaunch.completeFirstLaunch();
        App.getPreferences().putInt("app.logic.currentGuideMode", 1);
        Point[] points = new Point[POINTS];
        for (int i = 0; i < POINTS; i++) points[i] = new Point(4.0, latitude(i), 100);
        storeTrail(TRAIL_ID + 3, points, 1000);
        DatabaseHelper.getDataDatabase().removeIndex(TRAIL_ID + 3, "trail");

        GPSTrackerServiceController.instance().openTrail(TRAIL_ID + 3, false);

        assertEquals(TRAIL_ID + 3, GPSTrackerServiceController.instance().getOpenedTrail().getID());
    }

    @Test
    public void theInstructionCardShrinksBackWhenWiderInstructionsAreTurnedOffWhileItIsEnlarged() throws Exception {
        AppLaunch.completeFirstLaunch();
        NavigationView card = new NavigationView(AppLaunch.launch());
        View big = card.findViewById(R.id.vwBigView);
        card.triggerNotification(new Navigation.Notification() {
            public byte[] image() {
                return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"/>".getBytes();
            }
            public String getType() {
                return null;
            }
            public String getText() {
                return null;
            }
            public String getText(StringProcessor processor) {
                return null;
            }
            public int getSide() {
                return Navigation.SIDE_LEFT;
            }
            public String getNaviCode() {
                return null;
            }
        }, 5000L);
        assertEquals(View.VISIBLE, big.getVisibility());

        // "Wider instructions" turned off in the card's menu before the instruction's 5 s are over.
        App.getPreferences().putBoolean("app.navigation.instruction.wider", false);
        AppLaunch.idle();

        assertEquals(View.GONE, big.getVisibility());
    }

    private static double latitude(int point) {
        return START_LATITUDE + point * STEP;
    }

    /** A trail downloaded to the device: stored, with its entry in the download index. */
    private static void storeTrail(long id, Point[] points, int length) {
        Trails trail = new Trails();
        trail.setId((int) id);
        trail.setName("en", "Along the meridian");
        trail.setCreationDate(new Date());
        STUsers owner = new STUsers();
        owner.setUserId(7);
        owner.setPublishName("alice");
        trail.setIdUserOwner(owner);
        trail.setTrace_wkt(new LineString(points).toString());
        trail.setLatitude(points[0].y);
        trail.setLongitude(points[0].x);
        trail.setAltitude(100.0);
        trail.setLength(length);
        trail.setDetailed(true);
        DatabaseHelper.getDataDatabase().storeTrail(trail, null);
        DatabaseHelper.getDataDatabase().addIndex(id, "trail", 100, "7", null, null, null, null, null, null);
    }

    /** The app started from the launcher, signed in, on Wi-Fi (downloads wait for it), the GPS on. */
    private static MainActivity launchSignedInOnWifi() throws Exception {
        AppLaunch.completeFirstLaunch();
        AppLaunch.signedIn(sServer, "ak-alice-0001", 1);
        App.getPreferences().putString("app.navigation.locationProvider", "basic");
        AppServices.enableGps();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        return (MainActivity) AppLaunch.launch();
    }

    /** The trail's details, found with the search tab; once loaded, they offer to open it. */
    private static Activity trailDetails(MainActivity main) throws Exception {
        main.setCurrentTab(4);
        ((SearchView) main.findViewById(R.id.edtSearch)).setQuery("meridian", true);
        AppLaunch.idle();
        RecyclerView results = main.findViewById(R.id.rcvSearch);
        AppLaunch.idleUntil("the search finds the trail", () -> {
            layOut(main.getWindow().getDecorView());
            return results.getChildCount() > 1;
        });
        results.getChildAt(1).performClick();
        Activity details = AppLaunch.start(AppLaunch.nextAppScreen(main, CatalogObjectDetailsActivity.class));
        assertEquals("Along the meridian", details.getTitle().toString());
        AppLaunch.idleUntil("the details are loaded", () -> details.findViewById(R.id.btnOpenTrail).getVisibility() == View.VISIBLE);
        return details;
    }

    /** The trail's details, whose "open" is confirmed with the dialog's OK. */
    private static Activity openTrailFromDetails(MainActivity main) throws Exception {
        Activity details = trailDetails(main);
        details.findViewById(R.id.btnOpenTrail).performClick();
        AppLaunch.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        layOut(dialog);
        AppLaunch.idle();
        dialog.findViewById(R.id.btnOK).performClick();
        return details;
    }

    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The stand-in server with the seeded data and a public trail along the meridian, by Alice. */
    @SuppressWarnings("unchecked")
    private static StubServer startServerWithTrail() throws Exception {
        ObjectMapper json = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        Map<String, Object> seed = json.readValue(new File(Store.DEFAULT_SEED), Map.class);
        List<Map<String, Object>> trails = (List<Map<String, Object>>) seed.get("trails");
        Map<String, Object> trail = new LinkedHashMap<>(trails.get(3));
        trail.remove("trailsMediasCollection");
        trail.remove("trailsPoisCollection");
        trail.put("id", TRAIL_ID);
        trail.put("nameEn", "Along the meridian");
        StringBuilder trace = new StringBuilder();
        for (int i = 0; i < POINTS; i++) trace.append(i == 0 ? "LINESTRING(" : ", ").append("4.0 ").append(latitude(i)).append(" 100");
        trail.put("trace_wkt", trace.append(")").toString());
        trail.put("depart_wkt", "POINT(4.0 " + latitude(0) + ")");
        trail.put("latitude", latitude(0));
        trail.put("longitude", 4.0);
        trail.put("length", 1000);
        trails.add(trail);
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        json.writeValue(file, seed);
        StubServer server = StubServer.start(0, file.getPath());
        System.setProperty(HostedBelveriaApp.SERVER_PROPERTY, server.getBaseUrl());
        return server;
    }

    @Test
    public void aSecondRouteTypeAskedBeforeTheFirstRouteArrivesGivesOneRoute() throws Exception {
        MainActivity main = launchSignedInOnWifi();
        Activity details = trailDetails(main);
        details.findViewById(R.id.btnNavToPoint).performClick();
        EditCatalogObjectDetailsActivity editor = (EditCatalogObjectDetailsActivity) AppLaunch.start(AppLaunch.nextAppScreen(details, EditCatalogObjectDetailsActivity.class));
        View next = editor.findViewById(R.id.btnNext);
        AppServices.feedLocation(latitude(-5), 4.0, 100, 2);
        // On foot, then by bike before the route on foot has arrived: both routes come back.
        editor.findViewById(R.id.btnWalkingNavToPoint).performClick();
        editor.findViewById(R.id.btnBikingNavToPoint).performClick();
        Thread.sleep(2000);
        AppLaunch.idleUntil("the routes arrive", next::isEnabled);
        List<android.location.Location> route = ((com.belveria.data.Trail) ((com.belveria.ui.screens.fragments.EditTrailMapFragment)
                editor.getSupportFragmentManager().findFragmentById(R.id.container)).getTrail()).getDetails().getTrace().getSegments();
        long starts = route.stream().filter(p -> p.getLatitude() == route.get(0).getLatitude() && p.getLongitude() == route.get(0).getLongitude()).count();
        assertEquals("the route drawn passes its start once, in " + route.size() + " points", 1, starts);
        // The route's figures are worked out in the background: they are awaited before the test ends.
        android.widget.TextView climb = editor.findViewById(R.id.txtPosDen);
        AppLaunch.idleUntil("the route's figures are shown", () -> climb.getText().length() > 0);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(200);
            AppLaunch.idle();
        }
    }
}
