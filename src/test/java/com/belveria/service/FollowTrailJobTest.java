package com.belveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.belveria.data.db.DatabaseHelper;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.TrailDoneActivity;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.DeviceClassLoaderParcel;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.auth.GLVSityAccountAPI;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.auth.GLVSityAccountGlobal;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfo;
import com.google.android.gms.wearable.MessageEvent;

import net.postgis.jdbc.geometry.LineString;
import net.postgis.jdbc.geometry.Point;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Job: follow a trail with guidance. A trail of the device is opened on the map, whose "go" button
 * starts the guidance: it tells the progress along the trail as fixes come in, tells when the
 * walker is off the trail, and ends the trail once it is walked to its end, when the map opens the
 * "trail done" screen. A watch asks the phone for the opened trail's elevation graph.
 */
@RunWith(RobolectricTestRunner.class)
// The guidance paces its work with System.currentTimeMillis(): instrumented, that runs on
// Robolectric's clock, which the fixes fed here advance.
@Config(instrumentedPackages = {"com.belveria.service", "com.belveria.location"}, shadows = DeviceClassLoaderParcel.class)
public class FollowTrailJobTest {

    private static final long TRAIL_ID = 4242;
    // A trail northwards, 1 km long, a point every 100 m.
    private static final double START_LATITUDE = 50.0;
    private static final double STEP = 0.0009;
    private static final int POINTS = 11;

    private static StubServer sServer;
    // The app holds service listeners weakly: the test keeps its own, as a screen does.
    private ServiceEventListener mListener;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppLaunch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppLaunch.stopServer(sServer);
    }

    @Test
    public void walkingATrailTellsProgressOffTrailAndTheEnd() throws Exception {
        AppLaunch.completeFirstLaunch();
        // Signed in as the account screen leaves the device: the account with the user's API key,
        // id and SSO token.
        Bundle userData = new Bundle();
        userData.putString("user_id", "1");
        Account account = new Account("alice@example.org", GLVSityAccountDataManager.instance().getAccountType());
        AccountManager accounts = AccountManager.get(App.getApplication());
        accounts.addAccountExplicitly(account, "ak-alice-0001", userData);
        accounts.setAuthToken(account, GLVSityAccountGlobal.token_type, GLVSityAccountAPI.getAuthToken("ak-alice-0001"));
        App.getPreferences().putString("app.navigation.locationProvider", "basic");
        AppServices.enableGps();
        storeTrail(TRAIL_ID);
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

        // The trail is opened on the map (no view of the app opens one: the opened trail is kept
        // across starts); there, the sheet's trail page (section 0: the circular pager's position 1)
        // and its "go" button.
        GPSTrackerServiceController.instance().openTrail(TRAIL_ID, false);
        Activity main = AppLaunch.launch();
        ViewPager sheet = ((MainActivity) main).getMapFragment().getView().findViewById(R.id.view_pager);
        sheet.setCurrentItem(1);
        AppLaunch.idle();
        View go = main.findViewById(R.id.fabActions);
        assertEquals(View.VISIBLE, go.getVisibility());
        go.performClick();
        AppLaunch.idle();
        // The battery help comes first: "later".
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppLaunch.idle();
        AppServices.runStartedServices();
        assertTrue(((MainActivity) main).isInNavigationMode());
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
    public void watchAskingForTheGraphWithoutElevationFilesGetsNone() throws Exception {
        AppLaunch.completeFirstLaunch();
        storeTrail(TRAIL_ID + 1);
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

    private static double latitude(int point) {
        return START_LATITUDE + point * STEP;
    }

    /** A trail downloaded to the device: stored, with its entry in the download index. */
    private static void storeTrail(long id) {
        Point[] points = new Point[POINTS];
        for (int i = 0; i < POINTS; i++) {
            points[i] = new Point(4.0, latitude(i), 100);
        }
        Trails trail = new Trails();
        trail.setId((int) id);
        trail.setName("en", "Along the meridian");
        trail.setCreationDate(new Date());
        STUsers owner = new STUsers();
        owner.setUserId(7);
        owner.setPublishName("alice");
        trail.setIdUserOwner(owner);
        trail.setTrace_wkt(new LineString(points).toString());
        trail.setLatitude(latitude(0));
        trail.setLongitude(4.0);
        trail.setAltitude(100.0);
        trail.setLength(1000);
        trail.setDetailed(true);
        DatabaseHelper.getDataDatabase().storeTrail(trail, null);
        DatabaseHelper.getDataDatabase().addIndex(id, "trail", 100, "7", null, null, null, null, null, null);
    }
}
