/*
 * Checks rules of the trail sharers against a StubServer shared by the class. The first test opens
 * a details screen through the app's own scheme. It then calls TrailSharer.share directly with a
 * Trail built in memory: copying the link fills the clipboard, while both GPX methods stop at a
 * dialog and start no chooser, because no subscription is set up. The second test signs in through
 * AccountManager, stores a private trail fetched with authentication, and opens it at launch. It
 * then checks that the share button first asks to make the trail public, and that confirming
 * updates both the device and the server before the share methods appear.
 */
package com.belveria.data.sharers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belveria.data.Trail;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.share.ShareMethod;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.dialogs.ShareMethodDialogFragment;
import com.belveria.ui.screens.fragments.TrailExpandableFragment;
import com.belveria.utils.AppUriResolver;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.DeviceClassLoaderParcel;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountAPI;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.auth.GLVSityAccountGlobal;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.GLVSityAPIExecutor;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.util.dialogs.DialogBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The trail sharer's other methods: the link copied to the clipboard, and the GPX file export that
 * only a premium user gets (billing answers unpaid here); a private trail made public before its
 * share methods are offered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceClassLoaderParcel.class)
public class ShareTrailRulesTest {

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
    public void copyLinkFillsTheClipboardAndGpxExportIsPremiumOnly() throws Exception {
        AppLaunch.completeFirstLaunch();
        // resolve turns the URI into an intent for trail 1's details, and AppLaunch.start runs
        // that screen.
        Activity details = AppLaunch.start(new AppUriResolver(Uri.parse("sitytrail://trails/1")).resolve(RuntimeEnvironment.getApplication()));
        while (shadowOf(details).getNextStartedActivity() != null) ;
        // Only the id and the title are set; the copied link is built from id 1.
        Trail trail = new Trail();
        trail.setID(1);
        trail.setTitle("Ridge loop");

        new TrailSharer(details).share(ShareMethod.CopyLink, trail);
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is the text of the primary clip's first item.
        assertEquals("https://hikebook.example/t/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Both GPX methods must end the same way: a dialog is shown and no activity is started.
        for (ShareMethod gpx : new ShareMethod[]{ShareMethod.OpenGpx, ShareMethod.SendGpx}) {
            new TrailSharer(details).share(gpx, trail);
            AppLaunch.idle();
            // DialogBuilder looks the dialog up by its id; null means the not-premium message
            // never appeared.
            assertNotNull(gpx + ": the not premium message", DialogBuilder.getDialog((FragmentActivity) details, -999));
            assertNull(gpx + ": no file chooser", shadowOf(details).getNextStartedActivity());
        }
    }

    @Test
    public void aPrivateTrailIsMadePublicBeforeItsShareMethods() throws Exception {
        AppLaunch.completeFirstLaunch();
        // Alice signed in; her private loop is on the device and opened on the map.
        Bundle userData = new Bundle();
        // Adding the account directly, with its user id, key and auth token under the type and
        // token type the library reads, signs the user in without any login screen.
        userData.putString("user_id", "1");
        Account account = new Account("alice@example.org", GLVSityAccountDataManager.instance().getAccountType());
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, "ak-alice-0001", userData);
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, GLVSityAccountGlobal.token_type, GLVSityAccountAPI.getAuthToken("ak-alice-0001"));
        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
        // Trail 9 is fetched through executeTaskWithAuthentication, which runs the lambda with the
        // client; the tries argument is not used.
        Trails privateLoop = (Trails) GLVSityAPIExecutor.executeTaskWithAuthentication(tries -> client.getTrailDetails(9, true), client);
        // Precondition: the server must hold trail 9 as private, or the test below proves nothing.
        assertEquals("private", privateLoop.getStatus());
        DatabaseHelper.getDataDatabase().storeTrail(privateLoop, null);
        DatabaseHelper.getDataDatabase().addIndex(9, "trail", 100, "");
        App.getPreferences().putString("app.openedTrail.id", "9");
        MainActivity main = (MainActivity) AppLaunch.launch();

        TrailExpandableFragment panel = (TrailExpandableFragment) main.getMapFragment().getBottomSheetFragment().findFragmentForClass(TrailExpandableFragment.class);
        panel.getView().findViewById(R.id.fabShare).performClick();
        AppLaunch.idle();
        // After the first tap no share dialog exists yet, because the status question comes first.
        assertNull("no share methods yet", main.getSupportFragmentManager().findFragmentByTag("dialog"));
        DialogFragment asked = (DialogFragment) DialogBuilder.getDialog(main, CatalogObjectSharer.DIALOG_SHARE_CHANGE_STATUS);
        assertNotNull("the user is asked to make the trail public", asked);
        // button1 is the positive button of the Android alert dialog, which confirms making the
        // trail public.
        asked.getDialog().findViewById(android.R.id.button1).performClick();

        // The status change is awaited by polling until a ShareMethodDialogFragment sits under the
        // "dialog" tag.
        AppLaunch.idleUntil("the share methods are offered", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ShareMethodDialogFragment);
        // Both copies must have changed: the one stored on the device and the one on the server.
        assertEquals("public", DatabaseHelper.getDataDatabase().getTrail(9).getStatus());
        assertEquals("public", ((Trails) GLVSityAPIExecutor.executeTaskWithAuthentication(tries -> client.getTrailDetails(9, true), client)).getStatus());
    }
}
