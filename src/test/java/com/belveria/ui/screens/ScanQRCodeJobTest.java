/*
 * Follows a QR scan from the discover tab to the screen its code names, against a class-wide stub
 * server. The camera permission is granted first. The reader is started from the intent it was
 * asked for with, and its detector callback is called directly in place of a camera. The reader's
 * result is then handed back to the main screen by hand, which must start the details activity for
 * the scanned app link.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * Job: "scan a QR code" on the discover tab opens the reader; a code read that is an app link
 * opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeJobTest {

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
    public void scannedAppLinkOpensItsScreen() throws Exception {
        AppLaunch.completeFirstLaunch();
        // Granted before launch, so the permission is already held when the scan card is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = (MainActivity) AppLaunch.launch();
        // Tab 1 is the discover tab, which holds the scan card.
        main.setCurrentTab(1);
        AppLaunch.idle();

        View scan = main.findViewById(R.id.cvQRCode);
        assertNotNull("the discover tab offers the QR code reader", scan);
        scan.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(QRCodeReaderActivity.class.getName(), started.intent.getComponent().getClassName());
        // The reader is started for result with request code 2022; OpenedLinksAndFilesRulesTest
        // feeds scan results back under the same number.
        assertEquals(2022, started.requestCode);

        QRCodeReaderActivity reader = (QRCodeReaderActivity) AppLaunch.start(started.intent);
        // The camera's detector hands its code to the activity on its UI thread.
        reader.runOnUiThread(() -> reader.handleNewBarcode("sitytrail://trails/2"));
        // Runs the posted call. Reading an app link must finish the reader with RESULT_OK.
        AppLaunch.idle();
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());

        // The reader's result is passed to the main screen by hand, paired with the intent that
        // started it.
        shadowOf(main).receiveResult(started.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(CatalogObjectDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The scanned link reaches the details screen unchanged as its data.
        assertEquals(Uri.parse("sitytrail://trails/2"), opened.getData());
    }
}
