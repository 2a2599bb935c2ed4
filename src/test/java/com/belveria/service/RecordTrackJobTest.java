/*
 * Exercises the track recorder through the UI against a stub server. One test swaps a measure,
 * starts recording, feeds ten fixes around a pause, changes the weight in the health settings,
 * adds a camera photo and saves, then checks the stored trail. A second test checks the
 * missing-permission message on launch, on return to the screen and on the GPS button. A third
 * checks that closing the battery help with the back key still starts the recording. Fixes go in
 * through AppServices.feedLocation, and the saved trail reaches the test through a listener kept
 * in a field.
 */
package com.belveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belveria.data.Record;
import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.adapters.MeasureRecyclerViewAdapter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.managers.RecordManager;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.SettingsActivity;
import com.belveria.ui.screens.fragments.RecorderExpandableFragment;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.media.PhotosCapture;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Job: record a track. From the launched app, the record page's measures are chosen, the map's
 * record button starts the recording, GPS fixes come in, a weight given on the health settings
 * changes the calories shown, the pause button pauses and resumes it (the way gone while paused is
 * not walked distance), a photo taken joins the record, the record button saves it, as a trail of
 * the device's database with every fix.
 * Without the location permission, refused on the main screen, the map tells that it is missing.
 */
@RunWith(RobolectricTestRunner.class)
// The recorder takes the time of its fixes from System.currentTimeMillis(): instrumented, that
// runs on Robolectric's clock, which the fixes fed here advance.
@Config(instrumentedPackages = "com.belveria.location")
public class RecordTrackJobTest {

    /**
     * Started once in startServer and stopped in stopServer, shared by all three tests.
     */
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

        // A one-slot array so that the anonymous listener can hand the saved trail back to the
        // test.
        final Trail[] saved = new Trail[1];
        mListener = new ServiceEventListener() {
            @Override
            public void onEvent(int eventCode, Object data) {
                // Only the save event is kept; its data is the saved Trail, and every other event
                // is ignored.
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
        // A tap on the page's second measure offers the others: "Current pace" takes its place.
        RecyclerView measures = ((MainActivity) main).getMapFragment().getBottomSheetFragment()
                .findFragmentForClass(RecorderExpandableFragment.class).getView().findViewById(R.id.rcvRecord);
        // Robolectric does not lay views out by itself; without this the list has no children to
        // click.
        layout(measures);
        measures.getChildAt(1).performClick();
        AppLaunch.idle();
        RecyclerView choices = ShadowDialog.getLatestDialog().findViewById(R.id.rcvMeasures);
        layout(choices);
        // Only laid-out children are scanned; if the pace choice is not among them, nothing is
        // clicked and the assertion below fails.
        for (int i = 0; i < choices.getChildCount(); i++) {
            MeasureRecyclerViewAdapter.ViewHolder choice = (MeasureRecyclerViewAdapter.ViewHolder) choices.getChildViewHolder(choices.getChildAt(i));
            if (choice.listObject.getIdentifier().equals("custom.speed.pace")) choice.itemView.performClick();
        }
        AppLaunch.idle();
        layout(measures);
        // Adapter position 1 is the second measure, the one tapped above.
        assertEquals("custom.speed.pace", ((MeasureRecyclerViewAdapter.ViewHolder) measures.findViewHolderForAdapterPosition(1)).listObject.getIdentifier());

        View record = main.findViewById(R.id.fabActions);
        assertEquals(View.VISIBLE, record.getVisibility());
        // Starting a record goes through the battery help dialog before the service starts.
        record.performClick();
        AppLaunch.idle();
        // The battery help comes first: "later".
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The service start is only queued until this runs it.
        AppServices.runStartedServices();
        assertTrue(RecordManager.isRecording());
        // Recording, the page's buttons show: the pause one among them.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fabRecord2).getVisibility());

        // A walk northwards, 100 m between fixes, a fix every 10 s: the first fix starts the track,
        // the recorder keeps the next ones until four of them show a steady move. Paused after
        // five fixes (the pause button, then "pause"), 700 m further on when resumed (the same
        // button), then five more fixes.
        double[] latitudes = {50.0000, 50.0009, 50.0018, 50.0027, 50.0036, 50.0099, 50.0108, 50.0117, 50.0126, 50.0135};
        // Fixes 0 to 4, each 0.0009 degrees further north: at about 111 km per degree of latitude,
        // that is about 100 m.
        for (int i = 0; i < 5; i++) AppServices.feedLocation(latitudes[i], 4.0, 100, 10);

        // The page's calorie measure counts 70 kg until the user gives a weight: its settings
        // button opens the health settings, where the weight entered changes the measure from the
        // next fix.
        RecyclerView rightMeasures = main.findViewById(R.id.rcvRecordRight);
        // With no weight given, the expected value is registered km times 70, rounded: 0.3 km
        // would read 21.
        assertEquals(String.valueOf(Math.round(registeredKm(rightMeasures) * 70)), calories(rightMeasures));
        caloriesRow(rightMeasures).findViewById(R.id.imbMore).performClick();
        // The row's button starts other activities too; those outside com.belveria. are skipped
        // until the settings intent comes up.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (!next.getComponent().getClassName().startsWith("com.belveria.")) next = shadowOf(main).getNextStartedActivity();
        Activity settings = AppLaunch.start(next);
        // The first fragment of the settings screen must be the health page.
        PreferenceFragment health = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertTrue(health instanceof SettingsActivity.DataHealthPreferenceFragment);
        ListView list = health.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // performItemClick with a null view is enough to open the weight preference's dialog.
            if ("app.user.health.weight".equals(((Preference) list.getAdapter().getItem(i)).getKey())) list.performItemClick(null, i, i);
        }
        AppLaunch.idle();
        android.app.AlertDialog weight = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) weight.findViewById(android.R.id.edit)).setText("82");
        // Confirming stores 82 kg, which the measure uses from the next fix on.
        weight.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Paused, then resumed further on.
        View pause = main.findViewById(R.id.fabRecord2);
        pause.performClick();
        AppLaunch.idle();
        // Pausing asks for a confirmation first; the positive button pauses.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // While paused, fixes at 50.0054, 50.0072 and 50.0090 are fed, since the next step,
        // 50.0108, passes 50.0099. They move about 600 m that must not count as walked.
        for (double latitude = 50.0054; latitude < 50.0099; latitude += 0.0018) AppServices.feedLocation(latitude, 4.0, 100, 10);
        // The same button resumes, with no dialog this time.
        pause.performClick();
        AppLaunch.idle();
        // Fixes 5 to 9, from 50.0099 on; the jump from 50.0036, 0.0063 degrees or about 700 m, is
        // the way gone while paused.
        for (int i = 5; i < latitudes.length; i++) AppServices.feedLocation(latitudes[i], 4.0, 100, 10);
        // Walked so far: 400 m before the pause, 300 m after it (its last 100 m wait in the
        // recorder until the walk goes on or stops).
        double recorded = (Double) AppServices.get(GPSRecorderService.class).getRecord().getDatabase().getLastMeasure("distance.registered").getValue();
        // The 5 m margin covers the degree-to-metre rounding: 7 steps of 0.0009 degrees come to
        // about 700.5 m.
        assertEquals(700, recorded, 5);
        // With 82 kg, 0.7 km must read 57, since 0.7 × 82 = 57.4.
        assertEquals(String.valueOf(Math.round(registeredKm(rightMeasures) * 82)), calories(rightMeasures));

        // The map's photo button, "Photo": the camera permission is asked and granted, the camera
        // takes the picture, which joins the record.
        main.findViewById(R.id.imbPhoto).performClick();
        AppLaunch.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppLaunch.idle();
        // The permission is granted to the shadow before the result is delivered, so the app's own
        // check and the callback agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The loop has an empty body: it skips every started activity until the image-capture
        // intent comes up.
        Intent camera;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals((camera = shadowOf(main).getNextStartedActivity()).getAction())) ;
        // The camera writes the file that the app named (its EXTRA_OUTPUT).
        try (OutputStream out = new FileOutputStream(PhotosCapture.getCapturedPhotoUri())) {
            // A 64 by 48 JPEG is written to the app's chosen URI so that a real image is waiting
            // there when the result arrives.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data intent: the app reads the photo from the file it named, not from the result.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // Kept in a local so that the idleUntil lambda below can read it.
        Record current = AppServices.get(GPSRecorderService.class).getRecord();
        AppLaunch.idleUntil("the photo joins the record", () -> !current.getDatabase().getMedias().isEmpty());


        // The same button then asks what to do with the record: save it.
        record.performClick();
        AppLaunch.idle();
        // The positive button saves the record.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue("the record is saved", AppServices.idleUntil(() -> saved[0] != null, 20000));

        // Every fix is in the saved trail, the last one too.
        Trails stored = DatabaseHelper.getDataDatabase().getTrailDetails(saved[0].getID());
        assertNotNull(stored);
        // Ten fixes fed and ten points expected back, the last 100 m included, although they
        // waited in the recorder until the save.
        LocationPath trace = Trace.fromWKT(stored.getTrace_wkt()).toLocationPath();
        assertEquals(latitudes.length, trace.getSize());
        // The last latitude, 50.0135, must survive the trip through WKT to within 1e-6.
        assertEquals(latitudes[latitudes.length - 1], trace.getLocationAtIndex(latitudes.length - 1).getLatitude(), 1e-6);
        // Saved, the record is cleared and the service is free for the next one.
        assertTrue(AppServices.idleUntil(() -> !RecordManager.isRecording(), 5000));
        // Saving also removes the current record's identifier, so the next start makes a new one.
        assertNull(App.getPreferences().getString("app.logic.currentRecord.identifier", null));
    }

    @Test
    public void withoutTheLocationPermissionTheMapTellsItIsMissing() throws Exception {
        AppLaunch.completeFirstLaunch();
        // The GPS is on, the app not allowed to use the location: the user refuses it to the
        // main screen (the app's default, fused location), which tells it is missing.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity main = AppLaunch.launch();
        // The launch asks for the location permissions by itself; the test answers that very
        // request with its own code.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // One denial for each of the two permissions the request is expected to hold.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppLaunch.idle();
        assertEquals("The location permission is missing.", ShadowToast.getTextOfLatestToast());
        // Left and shown again: so again.
        ShadowToast.reset();
        AppLaunch.bringToFront(main);
        AppLaunch.idle();
        assertEquals("The location permission is missing.", ShadowToast.getTextOfLatestToast());
        // The GPS button shows the same message, this time in a dialog.
        main.findViewById(R.id.fabGPS).performClick();
        AppLaunch.idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The location permission is missing.", message.getText().toString());
    }

    @Test
    public void closingTheBatteryHelpWithBackStillStartsTheRecording() throws Exception {
        AppLaunch.completeFirstLaunch();
        App.getPreferences().putString("app.navigation.locationProvider", "basic");
        AppServices.enableGps();
        // Same setup as the walk test, with no listener, since only the recording state is
        // checked.
        AppServices.prepare(GPSRecorderService.class);

        // The map's record button, then the battery help that comes first, closed with the back
        // key: the recording starts all the same.
        Activity main = AppLaunch.launch();
        ViewPager sheet = ((MainActivity) main).getMapFragment().getView().findViewById(R.id.view_pager);
        sheet.setCurrentItem(3);
        AppLaunch.idle();
        main.findViewById(R.id.fabActions).performClick();
        AppLaunch.idle();
        // Back cancels the dialog without any of its buttons.
        ShadowDialog.getLatestDialog().onBackPressed();
        AppLaunch.idle();
        // Run after the dialog closes, so that a start queued by its cancellation is carried out.
        AppServices.runStartedServices();
        assertTrue(RecordManager.isRecording());
    }

    /** The calorie measure's row in the recording page's list, laid out in full. */
    private static View caloriesRow(RecyclerView measures) {
        AppLaunch.idle();
        // A fixed size of 1080 by 4000 px is tall enough to bind every measure row, so the calorie
        // row is on screen to be found.
        measures.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        measures.layout(0, 0, 1080, 4000);
        for (int i = 0; i < measures.getChildCount(); i++) {
            TextView name = measures.getChildAt(i).findViewById(R.id.txtName);
            if ("Calories burnt".contentEquals(name.getText())) return measures.getChildAt(i);
        }
        // Reached when no laid-out row is named "Calories burnt".
        throw new AssertionError("no calorie measure");
    }

    /**
     * Reads the registered distance, in metres, from the record behind the list's adapter and
     * turns it into kilometres: 700 m gives 0.7.
     */
    private static double registeredKm(RecyclerView measures) {
        return (Double) ((MeasureRecyclerViewAdapter) measures.getAdapter()).getRecord().getDatabase().getLastMeasure("distance.registered").getValue() / 1000;
    }

    /**
     * The shown value is text, compared as a string with the rounded number the test works out.
     */
    private static String calories(RecyclerView measures) {
        return ((TextView) caloriesRow(measures).findViewById(R.id.txtValue)).getText().toString();
    }

    /**
     * Measures and lays the list out again at its present size, so that children bound after a
     * data change become visible.
     */
    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /**
     * The same as in the beacon test: a click on the newest AppCompat dialog's button, then idle.
     */
    private static void tapDialogButton(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppLaunch.idle();
    }
}
