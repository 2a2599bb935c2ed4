/*
 * Checks BeaconServiceController and BeaconService through App's preferences. start writes the
 * live flag, the frequency and an end time derived from the duration, then starts the service.
 * When the service is created, it reads the live flag and stops itself if the flag is off. It also
 * stops without the location permission, which these tests do not grant, and in that case it
 * clears the flag as well.
 */
package com.belveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belveria.data.Beacon;
import com.fenvelin.libs.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The live beacon: its controller starts the service with the beacon's settings, and the service
 * only keeps running in live mode with the location permission.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconServiceTest.TestApp.class)
public class BeaconServiceTest {

    public static class TestApp extends App {
    }

    @Test
    public void startingABeaconStoresItsSettingsAndStartsTheService() {
        Beacon beacon = new Beacon();
        beacon.setFrequency(60000L);
        beacon.setDuration(3600000L);
        // The time is read before start, so the stored end can be bounded on both sides without
        // knowing exactly when start ran.
        long before = System.currentTimeMillis();

        BeaconServiceController.instance().start(beacon);

        assertTrue(App.getPreferences().getBoolean("app.logic.isLive", false));
        assertEquals(60000L, App.getPreferences().getLong("app.logic.beacon.frequency", 0));
        long end = App.getPreferences().getLong("app.logic.beacon.end", 0);
        // The end must be start time plus duration. Started at time t, it stores t + 3,600,000,
        // which lies between before + 3,600,000 and now + 3,600,000.
        assertTrue(end >= before + 3600000L && end <= System.currentTimeMillis() + 3600000L);
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService returns the intent that was handed to the application to start a
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(BeaconService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void outsideLiveModeTheServiceStopsAtOnce() {
        App.getPreferences().putBoolean("app.logic.isLive", false);

        // create() runs only onCreate, so the self-stop must happen there.
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutTheLocationPermissionTheServiceStopsAndLeavesLiveMode() {
        App.getPreferences().putBoolean("app.logic.isLive", true);

        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        // The default is true, so a missing key would also fail the check.
        assertFalse(App.getPreferences().getBoolean("app.logic.isLive", true));
    }
}
