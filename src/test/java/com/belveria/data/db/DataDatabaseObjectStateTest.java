/*
 * Robolectric tests for the object states that DataDatabase keeps per type string and id. Each
 * test opens a database named "datadb-test" at version 19 on a fresh application and closes it
 * afterwards. The asserted numbers are states as getObjectState returns them: -3 where no entry
 * exists, -4 for the negative trail ids looked up here, and otherwise the stored state, followed
 * through a redirect unless asked not to.
 */
package com.belveria.data.db;

import static org.junit.Assert.assertEquals;

import com.fenvelin.libs.app.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The download / upload state of trails and places kept in the device's indexer table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DataDatabaseObjectStateTest.TestApp.class)
public class DataDatabaseObjectStateTest {

    public static class TestApp extends App {
    }

    private DataDatabase mDatabase;

    @Before
    public void setUp() {
        mDatabase = new DataDatabase(RuntimeEnvironment.getApplication(), "datadb-test", null, 19);
    }

    @After
    public void tearDown() {
        mDatabase.close();
    }

    @Test
    public void objectNotOnTheDeviceHasNoEntryState() {
        assertEquals(-3, mDatabase.getObjectState("trail", 42));
    }

    @Test
    public void addOrUpdateIndexInsertsThenUpdatesTheSameObject() {
        // An empty last argument gives no redirect target.
        mDatabase.addOrUpdateIndex(42, "trail", 50, "");
        assertEquals(50, mDatabase.getObjectState("trail", 42));

        // Adding the same type and id again updates the entry's state rather than adding a second
        // entry.
        mDatabase.addOrUpdateIndex(42, "trail", 101, "");
        assertEquals(101, mDatabase.getObjectState("trail", 42));
        // Same id, other type: another object.
        assertEquals(-3, mDatabase.getObjectState("place", 42));
    }

    @Test
    public void specialTrailWithoutIdIsIndexedOnFirstLookup() {
        // The negative id has no entry yet, but this lookup stores it with state -4.
        assertEquals(-4, mDatabase.getObjectState("trail", -7));
        // Now stored, so asked again it is found rather than inserted twice.
        assertEquals(-4, mDatabase.getObjectState("trail", -7));
        // With both extra flags false, another negative id returns -3 like an object with no
        // entry.
        assertEquals(-3, mDatabase.getObjectState("trail", -8, false, false));
    }

    @Test
    public void redirectedObjectTakesTheStateOfItsDestination() {
        // Trail 10 gets state -10 and "11" as its last argument, pointing it at trail 11.
        mDatabase.addIndex(10, "trail", -10, "11");
        mDatabase.addIndex(11, "trail", 101, "");

        assertEquals(101, mDatabase.getObjectState("trail", 10));
        // With true, the lookup returns trail 10's own state instead of following the redirect.
        assertEquals(-10, mDatabase.getObjectState("trail", 10, true));
    }
}
