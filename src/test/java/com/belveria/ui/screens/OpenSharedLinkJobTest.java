/*
 * Drives shared links and an opened GPX file end to end through the launcher activity, against one
 * stub server started for the whole class. Each case builds an ACTION_VIEW intent and passes it to
 * openWithApp. That helper starts the launcher, skips any started activity outside the app's own
 * package prefix, and starts the main screen. The test then follows the main screen's next started
 * activity, or checks the device database. Each test calls completeFirstLaunch first, since
 * openWithApp asserts that the screen reached is MainActivity. The GPX case reserves the next
 * unsynced trail id before opening the file, so it can look the imported row up afterwards.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.belveria.data.db.DatabaseHelper;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.belveria.entities.Trails;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/**
 * Job: a shared link or a GPX file opened with the app goes through the launcher to the screen it
 * names: the trail's details from the server, a user's or a folder's page under its name, or the
 * imported trail in the device database and the my data tab.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenSharedLinkJobTest {

    /**
     * One server instance for every test of the class: it is started before the first test and
     * stopped after the last.
     */
    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppLaunch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppLaunch.stopServer(sServer);
    }

    /** Opens the launcher activity with the intent, as Android does for a link or a file; returns the main screen. */
    private static Activity openWithApp(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher component is taken from the package manager rather than named, so the
        // intent goes to the activity the manifest marks as the launcher.
        // getLaunchIntentForPackage gives null when there is none, and this line would then throw.
        intent.setComponent(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent());
        Activity splash = AppLaunch.start(intent);
        // The launcher may start activities from other packages before the main screen. The loop
        // pops them until the first whose class name is under the app's package prefix. If the
        // queue runs out first, next is null and is handed to AppLaunch.start as such.
        Intent next = shadowOf(splash).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().startsWith("com.belveria.")) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity main = AppLaunch.start(next);
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    @Test
    public void trailLinkOpensTheTrailDetailsAndGpxFileIsImported() throws Exception {
        AppLaunch.completeFirstLaunch();
        Application app = RuntimeEnvironment.getApplication();

        // The website link that TrailSharer shares.
        Activity main = openWithApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://hikebook.example/t/1")));
        // The main screen turns the website link into the app's own trail URI and starts the
        // details screen with it. The asserted data shows the link's trail id 1 carried over
        // unchanged.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertNotNull(details);
        assertEquals(Uri.parse("sitytrail://trails/1"), details.getData());
        Activity screen = AppLaunch.start(details);
        assertEquals(CatalogObjectDetailsActivity.class, screen.getClass());
        // The trail's description, from the server, is shown.
        WebView wbvInfo = screen.findViewById(R.id.wbvInfo);
        // The description comes from the stub server after the screen opens, so the test polls
        // until the WebView has received any data before checking its text.
        CatalogJobs.waitFor(() -> shadowOf(wbvInfo).getLastLoadData() != null);
        assertTrue(shadowOf(wbvInfo).getLastLoadData().data.contains("Description: Ridge loop"));

        // A GPX file opened with the app.
        File gpx = new File(app.getCacheDir(), "Morning walk.gpx");
        try (FileWriter out = new FileWriter(gpx)) {
            out.write("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><name>Morning walk</name><trkseg>"
                    + "<trkpt lat=\"50.41\" lon=\"5.94\"><ele>380</ele></trkpt><trkpt lat=\"50.42\" lon=\"5.95\"><ele>390</ele></trkpt>"
                    + "<trkpt lat=\"50.43\" lon=\"5.95\"><ele>400</ele></trkpt></trkseg></trk></gpx>");
        }
        // Read before the import: the first free unsynced trail id is the one the imported trail
        // is expected to get, so the row is looked up under this id afterwards.
        long importedId = DatabaseHelper.getDataDatabase().getFirstAvailableNotSyncID("trail");
        // setDataAndType sets both at once, because setData alone clears a previously set type and
        // setType alone clears the data.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml");
        main = openWithApp(view);
        // Waits in real time for up to 50 × 100 ms = 5 s and stops early once the row exists. It
        // does not fail by itself if the row never appears; the assertion below does.
        for (int i = 0; i < 50 && DatabaseHelper.getDataDatabase().getTrail(importedId) == null; i++) {
            Thread.sleep(100);
        }
        // Runs pending main-looper work, so the page switch made after the import has happened
        // before the pager is read.
        AppLaunch.idle();
        Trails imported = DatabaseHelper.getDataDatabase().getTrail(importedId);
        assertNotNull("the GPX trail is in the device database", imported);
        // Page index 3 of the main pager is where the import must leave the user, the my data tab.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void userAndFolderLinksOpenTheirPagesUnderTheirNames() throws Exception {
        AppLaunch.completeFirstLaunch();
        // The user link with id 2 must start UserPageActivity directly from the main screen.
        Activity main = openWithApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://hikebook.example/u/2")));
        Activity user = AppLaunch.start(shadowOf(main).getNextStartedActivity());
        assertEquals(UserPageActivity.class, user.getClass());
        CatalogJobs.settle();
        CatalogJobs.layOut(user);
        assertEquals("Bruno", user.getTitle().toString());
        // The server gives no date of joining for another user: the profile says so.
        List<String> profile = CatalogJobs.texts(user.getWindow().getDecorView());
        // The whole list of texts is the failure message, so a failing run prints everything the
        // profile showed.
        assertTrue(profile.toString(), profile.contains(user.getString(R.string.unknown)));
        // His places tab lists his places.
        ((TabLayout) user.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // Tab index 2 of the user page lists the places. They load after the tab is selected, so
        // the test waits until a row ending with the place name appears.
        CatalogJobs.waitFor(() -> shows(user, "Lake inn"));
        assertTrue(CatalogJobs.texts(user.getWindow().getDecorView()).toString(), shows(user, "Lake inn"));

        // A second trip through the launcher within the same test, this time for the folder link
        // with id 2.
        main = openWithApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://hikebook.example/l/2")));
        Activity folder = AppLaunch.start(shadowOf(main).getNextStartedActivity());
        assertEquals(FolderActivity.class, folder.getClass());
        CatalogJobs.settle();
        assertEquals("Alps 2025", folder.getTitle().toString());
        ((TabLayout) folder.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab index 1 of the folder page lists its places. Both names are checked once the first
        // one shows.
        CatalogJobs.waitFor(() -> shows(folder, "Pass hut"));
        assertTrue(CatalogJobs.texts(folder.getWindow().getDecorView()).toString(), shows(folder, "Pass hut") && shows(folder, "Panorama peak"));
    }

    /** Whether a text of the laid-out screen ends with the name (list rows read "date • name"). */
    private static boolean shows(Activity screen, String name) {
        // Lays the screen out on every call, so rows added since the last pass are measured and
        // their texts included. endsWith is used rather than equals because of the date prefix.
        CatalogJobs.layOut(screen);
        return CatalogJobs.texts(screen.getWindow().getDecorView()).stream().anyMatch(t -> t.endsWith(name));
    }
}
