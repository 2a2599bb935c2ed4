/*
 * Robolectric tests for offline mode and for the connectivity listeners, each test running on a
 * fresh App subclass. Before each test, the static singleton fields of the two connectivity
 * classes are cleared by reflection so they are rebuilt against that test's application. The
 * listener test drives connectivity through the shadowed ConnectivityManager. It swaps the
 * capabilities of the active network, broadcasts the connectivity action and idles the main looper
 * so the receiver runs. Meanwhile a recording listener keeps the resulting events in order.
 */
package com.belveria.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.belveria.PreferenceConstants;
import com.fenvelin.libs.app.App;

import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Offline mode, and the connectivity events that start waiting uploads and downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ConnectivityTest.TestApp.class)
public class ConnectivityTest {

    /**
     * This is an empty App subclass, so the App code under test runs on an application that
     * Robolectric creates for the test.
     */
    public static class TestApp extends App {
    }

    private static class Recorder implements AppConnectivity.OnConnectivityStateChangeListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onConnectivityStateChange(String newState, int condition) {
            // Each callback is recorded as a string, so the order and arguments can be checked in
            // one list comparison.
            events.add("state " + newState + " " + condition);
        }

        @Override
        public void onConnectivityAcquired() {
            events.add("acquired");
        }

        @Override
        public void onConnectivityLost() {
            events.add("lost");
        }
    }

    /**
     * Both singletons keep the system service or receiver of the first application; tests sharing
     * the JVM get a new application each, so the singletons start again from none.
     */
    @Before
    public void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{FenvelinConnectivityManager.class, AppConnectivity.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields of the class's own type are cleared, which are the singleton
                // instances; other statics stay as they are.
                if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static void setTransport(ConnectivityManager cm, Network network, Integer transport) {
        // A fresh capabilities object has no transport, so passing null reports a network with no
        // transport at all.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (transport != null) shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
    }

    @Test
    public void switchingOfflineModeTogglesAndRemembersWhoAskedForIt() {
        // Offline mode starts off on a fresh application.
        assertFalse(OfflineManager.instance().isOffline());

        OfflineManager.instance().switchOfflineMode(true);
        assertTrue(OfflineManager.instance().isOffline());
        // Switching on also stores true under APP_LOGIC_OFFLINE_VOLONTARY.
        assertTrue(App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_OFFLINE_VOLONTARY, false));

        // A second call with the same argument turns offline mode off and clears the preference,
        // so the call toggles the mode rather than setting it.
        OfflineManager.instance().switchOfflineMode(true);
        assertFalse(OfflineManager.instance().isOffline());
        assertFalse(App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_OFFLINE_VOLONTARY, false));
    }

    @Test
    public void listenersAreToldWhenTheConnectionIsLostAndBack() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // The active network reports Wi-Fi before listening starts, so the first check sees a
        // sufficient connection.
        setTransport(cm, network, NetworkCapabilities.TRANSPORT_WIFI);

        Recorder recorder = new Recorder();
        AppConnectivity.instance().addOnConnectivityStateChangeListener(recorder);
        // The listener is added before listening starts. Starting while on Wi-Fi records no event,
        // since the expected list begins with the loss.
        AppConnectivity.instance().startListeningForConnectivityEvents(context);
        assertTrue(AppConnectivity.instance().hasSufficientConnection());

        setTransport(cm, network, null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is only queued; idling the main looper runs the receiver before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConnectivity.instance().hasSufficientConnection());

        setTransport(cm, network, NetworkCapabilities.TRANSPORT_WIFI);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> expected = new ArrayList<>();
        // Each change first reports a state with its condition number, then "lost" or "acquired".
        expected.add("state NONE 0");
        expected.add("lost");
        expected.add("state WIFI 10");
        expected.add("acquired");
        assertEquals(expected, recorder.events);

        // The listener is removed from the singleton once the checks are done.
        AppConnectivity.instance().removeOnConnectivityStateChangeListener(recorder);
    }
}
