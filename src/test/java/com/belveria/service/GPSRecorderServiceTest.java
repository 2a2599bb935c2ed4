/*
 * Checks both ends of the recorder service's life under Robolectric with an empty App subclass.
 * Starting through the controller must store a current record identifier in the app's preferences
 * and queue a start of GPSRecorderService. Creating the service while no current record is stored
 * must make it stop itself.
 */
package com.belveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvelin.libs.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The recorder service is started by its controller for a new record, and stops by itself when
 * there is no record to keep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GPSRecorderServiceTest.TestApp.class)
public class GPSRecorderServiceTest {

    public static class TestApp extends App {
    }

    @Test
    public void startingARecordNamesItAsTheCurrentOneAndStartsTheService() {
        // Only the controller is called; the assertions below look for its two effects, the stored
        // identifier and the service start.
        GPSRecorderServiceController.instance().start();

        String identifier = App.getPreferences().getString("app.logic.currentRecord.identifier", null);
        assertNotNull(identifier);
        assertTrue(identifier.startsWith("recorder_"));
        // Robolectric does not run a started service by itself; it keeps the start intent, which
        // getNextStartedService hands back here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(GPSRecorderService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withoutACurrentRecordTheServiceStopsAtOnce() {
        // create() runs only onCreate, with no start intent delivered, so the service must already
        // stop itself there when no identifier is stored.
        GPSRecorderService service = Robolectric.buildService(GPSRecorderService.class).create().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
