/*
 * Drives the live beacon end to end against a stub server. The app is launched after its
 * first-launch steps, and a subscription and a signed-in account are set up for the server's user
 * 2. The map sheet's button opens the beacon settings, where a new link is asked for and
 * confirmed. A GPS fix must then bring a beacon update event, the point on the user's page at the
 * server and the page's sent and remaining texts. A second tap and a confirmation stop the beacon,
 * which shows in an event, in the isLive preference and in the page's ready state. The server is
 * started once for the whole class.
 */
package com.belveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.belveria.ui.screens.MainActivity;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.auth.GLVSityAccountGlobal;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.sityapi.SityAPIKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job: the live beacon. From the launched app, the map's live beacon button opens the beacon's
 * settings (here with a new link asked for); once they are chosen, the beacon service sends the GPS
 * location of the signed-in user (a subscriber: the beacon is a premium feature) to the server at
 * its frequency, until the same button stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveBeaconJobTest {

    /**
     * Started once in startServer and stopped in stopServer; the test uses it for the
     * subscription, the token and the user's page.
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
    public void theBeaconSendsTheLocationToTheServer() throws Exception {
        AppLaunch.completeFirstLaunch();
        // The subscription is registered for user 2, whose page is read below, before the account
        // is added, so the premium beacon finds a subscriber when it starts.
        sServer.subscribe(2, "premium_year", 365);
        signIn("bruno@example.org", "ak-bruno-0002");
        // "basic" is the provider that enableGps and feedLocation drive, the same choice the
        // record test makes.
        App.getPreferences().putString("app.navigation.locationProvider", "basic");
        AppServices.enableGps();
        AppServices.prepare(BeaconService.class);
        // Gathers every event code as it comes; only contains is checked, so repeated codes do no
        // harm.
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
        // Registered before the launch so that no event of the beacon is missed.
        ServiceRunner.getRunner(BeaconService.class).addServiceListener(mListener);

        // On the map, the sheet's live beacon page (section 4: the circular pager's position 5),
        // its button, then the beacon's settings: "OK".
        Activity main = AppLaunch.launch();
        ViewPager sheet = ((MainActivity) main).getMapFragment().getView().findViewById(R.id.view_pager);
        sheet.setCurrentItem(5);
        AppLaunch.idle();
        // The same button starts and stops the beacon, so it is kept for the stop at the end.
        View live = main.findViewById(R.id.fabActions);
        assertEquals(View.VISIBLE, live.getVisibility());
        // The page tells that the beacon is off.
        assertTrue(main.findViewById(R.id.llBeaconReady).isShown());
        assertFalse(main.findViewById(R.id.txtLastPositionSent).isShown());
        live.performClick();
        AppLaunch.idle();
        // The beacon's link is known (the server made one at the first ask): "generate a new link".
        CheckBox newLink = ShadowDialog.getLatestDialog().findViewById(R.id.chkGeneratesNewLink);
        // The checkbox shows only once the link is known, so the test waits for it instead of
        // clicking a hidden box.
        AppLaunch.idleUntil("the beacon's link is known", newLink::isShown);
        // Read before the click: the new link is then seen as a change from this value.
        String oldCode = App.getPreferences().getString("app.user.beaconCode", null);
        newLink.performClick();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The fallback to oldCode makes a missing key count as no change rather than as a new
        // link.
        AppLaunch.idleUntil("the new link is kept", () -> !oldCode.equals(App.getPreferences().getString("app.user.beaconCode", oldCode)));
        // Service starts are only queued under Robolectric; this runs them so that the beacon
        // service begins.
        AppServices.runStartedServices();

        // A fix, then the beacon's first period (30 s, the first choice of its settings).
        AppServices.feedLocation(50.4, 4.6, 120, 30);
        // One fix does not send anything until the beacon's first period passes; the wait is
        // bounded so a silent beacon fails the test.
        assertTrue("a location update is sent", AppServices.idleUntil(() -> events.contains(BeaconService.EVENT_BEACON_UPDATED), 10000));
        // The service itself also records the time of its last update.
        assertNotNull(AppServices.get(BeaconService.class).getLastUpdateSent());
        // The user's page on the server shows the last location of the beacon.
        String me = read(sServer.getBaseUrl() + SityAPIKey.getAppKey() + "/belveria/users/2");
        // WKT puts longitude first, so the fix fed as latitude 50.4 and longitude 4.6 must read
        // POINT(4.6 50.4).
        assertTrue(me, me.contains("POINT(4.6 50.4)"));
        // The page shows when the location was last sent and the time left.
        assertFalse(main.findViewById(R.id.llBeaconReady).isShown());
        TextView sent = main.findViewById(R.id.txtLastPositionSent);
        assertTrue(sent.isShown());
        assertTrue(sent.getText().toString(), sent.getText().toString().startsWith("Last location sent at"));
        assertTrue(((TextView) main.findViewById(R.id.txtDurationInfo)).getText().toString().startsWith("Remaining time"));
        // The page must also hold the new beacon code in quotes, which ties the link chosen in the
        // dialog to the one on the server.
        assertTrue(me, me.contains("\"" + App.getPreferences().getString("app.user.beaconCode", null) + "\""));

        // The same button stops it: "stop".
        live.performClick();
        AppLaunch.idle();
        // On the second tap the dialog offers to stop; its positive button confirms.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(events.contains(BeaconService.EVENT_BEACON_STOPPED));
        // The default is true, so a missing key fails the test instead of passing as false.
        assertEquals(false, App.getPreferences().getBoolean("app.logic.isLive", true));
        assertTrue(main.findViewById(R.id.llBeaconReady).isShown());
        assertFalse(sent.isShown());
    }

    /**
     * Clicks a button of the newest AppCompat dialog, then idles so that its effects are done
     * before the next check.
     */
    private static void tapDialogButton(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppLaunch.idle();
    }

    /** The account that the sign-in screen leaves: the user's account with an SSO token of the server. */
    private static void signIn(String email, String apiKey) throws Exception {
        // Trades the API key for an SSO token at the stub server; the JSON is not parsed, and the
        // regex takes the SSOTOKEN string.
        String answer = read(sServer.getBaseUrl() + "API/token/create?apikey=" + apiKey);
        Matcher token = Pattern.compile("\"SSOTOKEN\"\\s*:\\s*\"([^\"]+)\"").matcher(answer);
        assertTrue(answer, token.find());
        AccountManager accounts = AccountManager.get(App.getApplication());
        Account account = new Account(email, GLVSityAccountDataManager.instance().getAccountType());
        // No password and no extras: only the auth token, stored under the account type and the
        // token type used by the account library, is needed.
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, GLVSityAccountGlobal.token_type, token.group(1));
    }

    /**
     * Reads the whole body and decodes it as UTF-8; try-with-resources closes the stream even when
     * the read fails.
     */
    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
