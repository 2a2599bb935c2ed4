/*
 * Checks what the main screen refuses, against a class-wide stub server. The tests call
 * MainActivity's onActivityResult and onNewIntent directly rather than going through the launcher.
 * Before each check, the queue of started activities is emptied, so an assertNull afterwards only
 * sees what the tested call started. The file case records the next free unsynced trail id and the
 * current pager page beforehand; a refused import must leave both unchanged.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belveria.data.db.DatabaseHelper;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.io.File;
import java.io.FileWriter;

/**
 * What the main screen does with what it is handed that is not one of its links: a scanned code
 * that is no app link, and a file sent to the app that is no GPX; and the offline maps link for a
 * user without a subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenedLinksAndFilesRulesTest {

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
    public void scannedCodesThatAreNoAppLinkOpenNothing() throws Exception {
        AppLaunch.completeFirstLaunch();
        // Launching may start other activities. The empty-bodied loop after this line pops them
        // until none are left, so the assertions below only see what the scan results start.
        MainActivity main = (MainActivity) AppLaunch.launch();
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // Plain text, and an app-scheme link naming no known screen, must both be ignored. Each
        // code is also the assertion message, so a failure names the case.
        for (String code : new String[]{"just some text", "sitytrail://nowhere/1"}) {
            // 2022 is the request code the QR reader is started with, as ScanQRCodeJobTest
            // asserts. Here the read code is carried in the SCAN_RESULT extra.
            main.onActivityResult(2022, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
            assertNull(code, shadowOf(main).getNextStartedActivity());
        }
        // A cancelled scan gives no code.
        main.onActivityResult(2022, Activity.RESULT_CANCELED, null);
        // A cancelled result with a null intent must neither throw nor start anything.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aSentFileThatIsNoGpxImportsNothing() throws Exception {
        AppLaunch.completeFirstLaunch();
        // The file has the GPX extension and is sent with the GPX MIME type, so only its content
        // marks it as not a track.
        File notGpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.gpx");
        try (FileWriter out = new FileWriter(notGpx)) {
            out.write("not a track");
        }
        // Read before the send: had the bad file been imported, a trail would appear under this
        // id.
        long nextId = DatabaseHelper.getDataDatabase().getFirstAvailableNotSyncID("trail");
        MainActivity main = (MainActivity) AppLaunch.launch();
        int tab = ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem();

        Intent send = new Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notGpx));
        // Sent as ACTION_SEND with the file URI in EXTRA_STREAM, unlike the ACTION_VIEW path used
        // for opened files.
        main.onNewIntent(send);
        // A fixed real-time wait, since a refused import gives no event to wait for. Pending
        // main-looper work then runs.
        Thread.sleep(1000);
        AppLaunch.idle();
        assertNull(DatabaseHelper.getDataDatabase().getTrail(nextId));
        // The pager must stay on the page it had before, whereas a successful import switches
        // pages.
        assertEquals(tab, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void theOfflineMapsLinkRefusesAFreeUserAsTheDrawerDoes() throws Exception {
        AppLaunch.completeFirstLaunch();
        MainActivity main = (MainActivity) AppLaunch.launch();
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // The offline maps app link is delivered as a new intent to the main screen that is
        // already running.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sitytrail://downloadmaps")));
        // The areas screen still opens. The refusal dialog comes from it, and it must show no
        // areas behind that dialog.
        Activity areas = AppLaunch.start(shadowOf(main).getNextStartedActivity());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.error_not_premium_feature), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertNull("no areas are shown", areas.findViewById(R.id.fabAdd));
        // button1 is the dialog's positive button. Pressing it must finish the areas screen.
        refusal.findViewById(android.R.id.button1).performClick();
        AppLaunch.idle();
        assertTrue(areas.isFinishing());
    }
}
