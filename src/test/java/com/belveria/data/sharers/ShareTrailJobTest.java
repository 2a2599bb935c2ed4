package com.belveria.data.sharers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belveria.data.db.DatabaseHelper;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.share.ShareManager;
import com.belveria.share.ShareMethod;
import com.belveria.storage.StoragePaths;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.dialogs.QRCodeDialogFragment;
import com.belveria.ui.screens.dialogs.ShareMethodDialogFragment;
import com.belveria.ui.screens.fragments.CatalogObjectDetailsFragment;
import com.belveria.ui.screens.fragments.TrailExpandableFragment;
import com.belveria.utils.AppUriResolver;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.DeviceClassLoaderParcel;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.data.Sharable;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job: the share button of the trail opened on the map offers the share methods; "share" opens the
 * chooser with the trail's link, "QR code" shows that link's QR code. A subscriber's trail is
 * exported from the server as the KML and GPX files that the choosers hand on, or, once gone from
 * the server, gets an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceClassLoaderParcel.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTrailJobTest {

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
    public void shareOpensTheChooserWithTheTrailLinkAndTheQrCodeEncodesIt() throws Exception {
        AppLaunch.completeFirstLaunch();
        // Ridge loop is on the device (as the server sends it) and opened on the map, as the user
        // left it: the app reopens it at start.
        Trails ridgeLoop = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey()).getTrailDetails(1, true);
        DatabaseHelper.getDataDatabase().storeTrail(ridgeLoop, null);
        DatabaseHelper.getDataDatabase().addIndex(1, "trail", 100, "");
        App.getPreferences().putString("app.openedTrail.id", "1");
        MainActivity main = (MainActivity) AppLaunch.launch();

        // The opened trail's panel on the map offers to share it.
        TrailExpandableFragment panel = (TrailExpandableFragment) main.getMapFragment().getBottomSheetFragment().findFragmentForClass(TrailExpandableFragment.class);
        View fabShare = panel.getView().findViewById(R.id.fabShare);
        assertEquals(View.VISIBLE, fabShare.getVisibility());
        fabShare.performClick();
        AppLaunch.idle();

        ShareMethodDialogFragment dialog = (ShareMethodDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        View share = findByText(dialog.getDialog().getWindow().getDecorView(), main.getString(R.string.word_share));
        assertNotNull("the share method is offered", share);
        ((View) share.getParent()).performClick();
        AppLaunch.idle();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://hikebook.example/t/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // The shared link opens the same trail again.
        Intent open = new AppUriResolver(Uri.parse("sitytrail://trails/1")).resolve(main);
        assertEquals(open.getData(), new AppUriResolver(Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT))).resolve(main).getData());

        // "QR code": the image from the server encodes the same link.
        fabShare.performClick();
        AppLaunch.idle();
        dialog = (ShareMethodDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ((View) findByText(dialog.getDialog().getWindow().getDecorView(), main.getString(R.string.share_qrcode)).getParent()).performClick();
        AppLaunch.idle();
        ImageView imgQrCode = ((QRCodeDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog-1")).getDialog().findViewById(R.id.imgQrCode);
        for (int i = 0; i < 100 && imgQrCode.getDrawable() == null; i++) {
            Thread.sleep(50);
            AppLaunch.idle();
        }
        Bitmap image = ((BitmapDrawable) imgQrCode.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        BinaryBitmap code = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), new QRCodeReader().decode(code).getText());
    }

    @Test
    public void subscriberExportsTheirTrailAsKmlAndGpx() throws Exception {
        AppLaunch.completeFirstLaunch();
        // Bruno, a subscriber, has put his own trail on the server.
        sServer.subscribe(2, "premium_year", 365);
        AppLaunch.signedIn(sServer, "ak-bruno-0002", 2);
        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
        client.setUserAPIKey("ak-bruno-0002");
        Trails quarryWalk = new Trails();
        quarryWalk.setNameEn("Quarry walk");
        quarryWalk.setStatus("public");
        quarryWalk.setLength(3400);
        quarryWalk.setTrace_wkt("LINESTRING(5.91 50.41, 5.925 50.418, 5.95 50.419)");
        int id = client.addTrail(quarryWalk).getId();
        MainActivity main = (MainActivity) AppLaunch.launch();
        GLVAboDataManager.instance().updateSubscriptionsActivations(new GLVDataManagerCallerRequest(0));
        AppLaunch.idleUntil("the subscription is active", SubscriptionUtils::isPremium);

        // Its details screen, as its link opens it: "Share as KML".
        new AppUriResolver(Uri.parse("https://hikebook.example/t/" + id)).exec(main);
        FragmentActivity details = (FragmentActivity) AppLaunch.start(shadowOf(main).getNextStartedActivity());
        View shareKml = details.findViewById(R.id.btnPreviewGoogleEarth);
        AppLaunch.idleUntil("the trail is shown", shareKml::isShown);
        shareKml.performClick();
        assertTrue(exportedFile(details).contains("<coordinates>5.91,50.41 5.925,50.418 5.95,50.419</coordinates>"));
        // GPX, as its callers ask for it.
        for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CatalogObjectDetailsFragment) ShareManager.instance().share(details, ShareMethod.SendGpx, (Sharable) ((CatalogObjectDetailsFragment) fragment).getData());
        }
        assertTrue(exportedFile(details).contains("<trkpt lat=\"50.41\" lon=\"5.91\"/><trkpt lat=\"50.418\" lon=\"5.925\"/><trkpt lat=\"50.419\" lon=\"5.95\"/>"));
        // Removed from the server meanwhile, the trail has no export: an error, and no chooser on
        // the file of the earlier export.
        client.removeTrail(id);
        shareKml.performClick();
        AppLaunch.idleUntil("the export ends", () -> DialogBuilder.getDialog(details, -1) != null || shadowOf(details).peekNextStartedActivity() != null);
        assertNull("no file chooser", shadowOf(details).getNextStartedActivity());
    }

    /** What the file of the chooser that the screen opens holds. */
    private static String exportedFile(Activity screen) throws Exception {
        AppLaunch.idleUntil("the file is downloaded", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent file = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A send carries the file as its stream, an open as its data.
        Uri uri = Intent.ACTION_SEND.equals(file.getAction()) ? file.getParcelableExtra(Intent.EXTRA_STREAM) : file.getData();
        return new String(Files.readAllBytes(new File(StoragePaths.getSharingCacheStoragePath(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
