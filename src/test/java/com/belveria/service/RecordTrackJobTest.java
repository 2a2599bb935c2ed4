package com.belveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.managers.RecordManager;
import com.belveria.ui.screens.MainActivity;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.maps.LocationPath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Job: record a track. From the launched app, the map's record button starts the recording, GPS
 * fixes come in, the pause button pauses and resumes it (the way gone while paused is not walked
 * distance), the record button saves it, as a trail of the device's database with every fix.
 * Without the location permission, the map tells that it is missing.
 */
@RunWith(RobolectricTestRunner.class)
// The recorder takes the time of its fixes from System.currentTimeMillis(): instrumented, that
// runs on Robolectric's clock, which the fixes fed here advance.
@Config(instrumentedPackages = "com.belveria.location")
public class RecordTrackJobTest {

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
    public void aRecordedWalkWithAPauseIsSavedWithAllItsFixes() throws Exception {
        AppLaunch.completeFirstLaunch();
        // The location of Android's GPS (the fused provider needs Google Play services).
        App.getPreferences().putString("app.navigation.locationProvider", "basic");
        AppServices.enableGps();
        AppServices.prepare(GPSRecorderService.class);

        final Trail[] saved = new Trail[1];
        mListener = new ServiceEventListener() {
            @Override
            public void onEvent(int eventCode, Object data) {
                if (eventCode == GPSRecorderService.EVENT_RECORD_SAVED) saved[0] = (Trail) data;
            }

            @Override
            public void onServiceConnected(BaseService service) {
            }

            @Override
            public void onServiceDisconnected() {
            }
        };
        ServiceRunner.getRunner(GPSRecorderService.class).addServiceListener(mListener);

        // On the map, the sheet's record page (section 2: the circular pager's position 3), then
        // its button.
        Activity main = AppLaunch.launch();
        ViewPager sheet = ((MainActivity) main).getMapFragment().getView().findViewById(R.id.view_pager);
        sheet.setCurrentItem(3);
        AppLaunch.idle();
        View record = main.findViewById(R.id.fabActions);
        assertEquals(View.VISIBLE, record.getVisibility());
        record.performClick();
        AppLaunch.idle();
        // The battery help comes first: "later".
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        AppServices.runStartedServices();
        assertTrue(RecordManager.isRecording());
        // Recording, the page's buttons show: the pause one among them.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fabRecord2).getVisibility());

        // A walk northwards, 100 m between fixes, a fix every 10 s: the first fix starts the track,
        // the recorder keeps the next ones until four of them show a steady move. Paused after
        // five fixes (the pause button, then "pause"), 700 m further on when resumed (the same
        // button), then five more fixes.
        double[] latitudes = {50.0000, 50.0009, 50.0018, 50.0027, 50.0036, 50.0099, 50.0108, 50.0117, 50.0126, 50.0135};
        for (int i = 0; i < 5; i++) AppServices.feedLocation(latitudes[i], 4.0, 100, 10);
        View pause = main.findViewById(R.id.fabRecord2);
        pause.performClick();
        AppLaunch.idle();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        for (double latitude = 50.0054; latitude < 50.0099; latitude += 0.0018) AppServices.feedLocation(latitude, 4.0, 100, 10);
        pause.performClick();
        AppLaunch.idle();
        for (int i = 5; i < latitudes.length; i++) AppServices.feedLocation(latitudes[i], 4.0, 100, 10);
        // Walked so far: 400 m before the pause, 300 m after it (its last 100 m wait in the
        // recorder until the walk goes on or stops).
        double recorded = (Double) AppServices.get(GPSRecorderService.class).getRecord().getDatabase().getLastMeasure("distance.registered").getValue();
        assertEquals(700, recorded, 5);

        // The same button then asks what to do with the record: save it.
        record.performClick();
        AppLaunch.idle();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue("the record is saved", AppServices.idleUntil(() -> saved[0] != null, 20000));

        // Every fix is in the saved trail, the last one too.
        Trails stored = DatabaseHelper.getDataDatabase().getTrailDetails(saved[0].getID());
        assertNotNull(stored);
        LocationPath trace = Trace.fromWKT(stored.getTrace_wkt()).toLocationPath();
        assertEquals(latitudes.length, trace.getSize());
        assertEquals(latitudes[latitudes.length - 1], trace.getLocationAtIndex(latitudes.length - 1).getLatitude(), 1e-6);
        // Saved, the record is cleared and the service is free for the next one.
        assertTrue(AppServices.idleUntil(() -> !RecordManager.isRecording(), 5000));
        assertNull(App.getPreferences().getString("app.logic.currentRecord.identifier", null));
    }

    @Test
    public void withoutTheLocationPermissionTheMapTellsItIsMissing() throws Exception {
        AppLaunch.completeFirstLaunch();
        App.getPreferences().putString("app.navigation.locationProvider", "basic");
        // The GPS is on, the app not allowed to use the location.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity main = AppLaunch.launch();
        main.findViewById(R.id.fabGPS).performClick();
        AppLaunch.idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The location permission is missing.", message.getText().toString());
    }

    private static void tapDialogButton(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppLaunch.idle();
    }
}
