package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belveria.ui.screens.dialogs.LicenceDialog;
import com.belveria.ui.views.YoutubeLinkView;
import com.belveria.utils.SettingInitializer;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.HostedBelveriaApp;
import com.fenvelin.apps.belveria.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import java.util.Map;

/**
 * The first launch from the launcher: the licence is read and accepted in its dialog, the
 * presentation slides (the server's videos) are gone through, and the main screen opens; the next
 * launch opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchJobTest {

	/**
	 * Shared by every test in the class, so a test that changes the server's rows must put them
	 * back before later tests read them.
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

	@Test
	public void acceptingTheLicenceAndGoingThroughTheSlidesOpensTheMainScreen() throws Exception {
		Activity first = AppLaunch.launch();
		assertTrue(first instanceof FirstLaunchActivity);
		assertFalse(SettingInitializer.isFirstSetupDone());

		// The licence dialog is found among the screen's fragments by its type; if none is present
		// the assertion below fails with its message.
		DialogFragment licence = null;
		for (Fragment fragment : ((FirstLaunchActivity) first).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof LicenceDialog) licence = (DialogFragment) fragment;
		}
		assertNotNull("the licence is asked for", licence);
		String notice = ((TextView) licence.getDialog().findViewById(R.id.txtMessage)).getText().toString();
		assertTrue(notice, notice.contains("accept its licence"));
		licence.getDialog().findViewById(R.id.btnSeeLicence).performClick();
		// Robolectric only records the started intent, so the first-launch screen stays in front
		// and the dialog can still be accepted.
		assertTrue(shadowOf(first).getNextStartedActivity().getDataString().endsWith("/privacy_policy.html"));
		((AlertDialog) licence.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog close and the slides move on before the video row is read.
		AppLaunch.idle();

		// The video slide shows the videos that the server's preferences name; a tap opens one.
		ViewGroup videos = first.findViewById(R.id.llVideos);
		// One row per video named in the server's seeded preference.
		assertEquals(2, videos.getChildCount());
		((ViewGroup) videos.getChildAt(1)).getChildAt(0).performClick();
		assertEquals("https://www.youtube.com/watch?v=bLvRecord2", shadowOf(first).getNextStartedActivity().getDataString());

		// Next is tapped at most ten times, so a flow that never finishes fails the assertion
		// below instead of looping forever.
		for (int i = 0; i < 10 && !first.isFinishing(); i++) {
			first.findViewById(R.id.btnNext).performClick();
			AppLaunch.idle();
		}
		assertTrue(first.isFinishing());
		assertTrue(SettingInitializer.isFirstSetupDone());

		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The recorded intent is started by hand, because Robolectric does not start it by itself.
		Activity main = AppLaunch.start(next);
		assertEquals(5, ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount());

		// With the first setup now done, launching again skips the first-launch screen.
		assertTrue(AppLaunch.launch() instanceof MainActivity);
	}

	@Test
	public void aVideoGivenAsAnEmbedLinkShowsItsThumbnail() throws Exception {
		// The server names the first intro video by its full embed link.
		Map<String, Object> videos = null;
		// The rows come live from the server's store, so the change is seen on the app's next
		// request; if no row has this key, videos stays null and the put below throws.
		for (Map<String, Object> pref : CatalogJobs.tables(sServer).get("preferences")) {
			if ("server_intro_videos".equals(pref.get("prefKey"))) videos = pref;
		}
		// put returns the seeded value, kept so the finally block can restore it.
		Object seeded = videos.put("defaultValue", "https://www.youtube.com/embed/bLvIntro01;https://www.youtube.com/watch?v=bLvRecord2");
		try {
			Activity first = AppLaunch.launch();
			for (Fragment fragment : ((FirstLaunchActivity) first).getSupportFragmentManager().getFragments()) {
				// Accepting the licence leads on to the video slide.
				if (fragment instanceof LicenceDialog) ((AlertDialog) ((DialogFragment) fragment).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			AppLaunch.idle();

			ViewGroup links = first.findViewById(R.id.llVideos);
			// The thumbnail address is built from the id that follows /embed/ in the link.
			assertEquals("https://img.youtube.com/vi/bLvIntro01/mqdefault.jpg", ((YoutubeLinkView) links.getChildAt(0)).getPreviewImageURL());
		} finally {
			// Restored even when the assertion fails, because the other tests share the server.
			videos.put("defaultValue", seeded);
		}
	}

	/** The app on a device whose location interval setting was saved as a word. */
	public static class AppWithWordInterval extends HostedBelveriaApp {
		@Override
		public void onCreate() {
			// Written with commit before super.onCreate, so the word is already saved when the
			// app's startup reads the setting.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("app.debug.location.update.interval", "fast").commit();
			super.onCreate();
		}
	}

	@Test
	@Config(application = AppWithWordInterval.class)
	public void anIntervalSavedAsAWordStillLetsTheAppStart() throws Exception {
		// Skips the first-launch flow; the test passes as long as startup does not throw on the
		// word and the main screen opens.
		AppLaunch.completeFirstLaunch();
		assertTrue(AppLaunch.launch() instanceof MainActivity);
	}

	@Test
	public void theLauncherTurnedWhileTheServerIsAskedStillOpensTheFirstLaunch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Built from the package's own launcher intent; setup runs the screen through create,
		// start and resume.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		// The device is turned before the server's preferences come: the screen is made anew.
		splash.recreate();
		// Taken after recreate, so this is the new instance and not the destroyed one.
		Activity turned = splash.get();
		// Waits until the new instance finishes, which it does only once it has chosen the next
		// screen.
		AppLaunch.idleUntil("the turned launcher routes", turned::isFinishing);
		assertEquals(FirstLaunchActivity.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());
	}
}
