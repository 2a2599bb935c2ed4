/*
 * Static helpers that start the app under Robolectric as a device would, and keep activities, the
 * server's address and account state in order across the tests of one JVM. startServer and
 * stopServer bracket a test class and publish the server's URL as a system property for the app
 * created next. start() builds each activity through its setup and records its controller; when a
 * new Application appears, it first tears down the activities of earlier tests. launchIntent and
 * nextAppScreen take intents from an activity's shadow and skip those of other packages. idleUntil
 * and idle drive the main looper while background requests run in real time.
 */
package com.fenvelin.apps.belveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belveria.PreferenceConstants;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.auth.GLVSityAccountGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test support: the app started as a user starts it (the launcher activity, then the screen it
 * opens), its clients pointed at the stand-in server of stubs/server.
 */
public final class AppLaunch {

	// Activities started here. Robolectric never destroys them, and what they hold stays taken for
	// the next tests of the JVM (the map's local tile servers: ten fixed ports).
	private static final List<ActivityController<? extends Activity>> sStarted = new ArrayList<>();
	/**
	 * The Application in which the activities of sStarted were started; a different one means a
	 * new test has begun.
	 */
	private static Application sStartedIn;

	private AppLaunch() {
	}

	/** Starts the stand-in server for the app created next; call it from a @BeforeClass. */
	public static StubServer startServer() throws IOException {
		StubServer server = StubServer.start();
		// The property has to be set before the app reads it, which is why this runs in a
		// @BeforeClass.
		System.setProperty(HostedBelveriaApp.SERVER_PROPERTY, server.getBaseUrl());
		return server;
	}

	public static void stopServer(StubServer server) {
		// Cleared before the server stops, so an app created later gets no URL of a stopped
		// server.
		System.clearProperty(HostedBelveriaApp.SERVER_PROPERTY);
		server.stop();
	}

	/** The account that the sign-in leaves on the device (see SignInJobTest for the sign-in itself): the user's API key and an SSO token of the server. */
	public static void signedIn(StubServer server, String apiKey, int userId) throws Exception {
		String answer;
		// Asks the server for a token for the API key and reads the whole answer as UTF-8.
		try (InputStream in = new URL(server.getBaseUrl() + "API/token/create?apikey=" + apiKey).openStream()) {
			answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Keeps only the SSOTOKEN value; if the answer has no such field, replaceAll leaves the
		// whole answer as the token.
		String token = answer.replaceAll("(?s).*\"SSOTOKEN\"\\s*:\\s*\"([^\"]+)\".*", "$1");
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// The account name is "user" followed by the id, so id 3 gives user3.
		Account account = new Account("user" + userId, GLVSityAccountDataManager.instance().getAccountType());
		Bundle data = new Bundle();
		data.putString("user_id", "" + userId);
		// The API key is stored as the account's password, and the token as its auth token of the
		// library's token type.
		accounts.addAccountExplicitly(account, apiKey, data);
		accounts.setAuthToken(account, GLVSityAccountGlobal.token_type, token);
	}

	/**
	 * Removes the account that a sign-in left: the account data manager lives across tests; call it
	 * from an @After. A request of the test still in flight at the removal (the user's details that
	 * the main screen reloads) can store its token in the manager after the removal cleared it; the
	 * requests are let end and that token dropped, as a new process holds none.
	 */
	public static void signOut() throws Exception {
		GLVSityAccountDataManager.instance().removeAccount();
		// Waits until the manager itself reports no account.
		idleUntil("the account is removed", () -> !GLVSityAccountDataManager.instance().hasAccount());
		// Twenty rounds of 100 ms sleep and idle, about 2 s of real time, let requests still in
		// flight end and post their results.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			idle();
		}
		// Reflection on the manager's own field, since the token it stored after the removal is
		// dropped here.
		Field token = GLVSityAccountDataManager.class.getDeclaredField("_authToken");
		token.setAccessible(true);
		token.set(GLVSityAccountDataManager.instance(), null);
	}

	/** The user leaves the screen: it is paused and stopped, as a device does. */
	public static void leave(Activity screen) {
		// Pause, then stop, in the order in which a device calls them.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
	}

	/** The screen comes back to the front, as when the screen that covered it closes. */
	public static void bringToFront(Activity screen) {
		// Leaving first puts the restart after a stop, in lifecycle order.
		leave(screen);
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnRestart(screen);
		instrumentation.callActivityOnStart(screen);
		instrumentation.callActivityOnResume(screen);
	}

	/** Leaves the first launch as FirstLaunchActivity does once the licence is accepted. */
	public static void completeFirstLaunch() {
		// Both flags set, as FirstLaunchActivity leaves them once the licence is accepted.
		App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, true);
		App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_FIRST_SETUP_DONE, true);
	}

	/** Opens the launcher activity and returns the app's screen that it opens. */
	public static Activity launch() throws ClassNotFoundException {
		return start(launchIntent());
	}

	/** Opens the launcher activity and returns the intent of the app's screen that it opens. */
	public static Intent launchIntent() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// A package without a launcher activity fails here.
		assertNotNull(launcher);
		return launchIntent(launcher);
	}

	/** Opens the launcher's intent (the app's icon or one of its shortcuts) and returns the intent of the app's screen that it opens. */
	public static Intent launchIntent(Intent launcher) throws ClassNotFoundException {
		// The launcher activity is started, and start() waits until it has routed.
		Activity splash = start(launcher);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Other libraries may open their own screens first (the watch SDK's install prompt).
		while (next != null && !next.getComponent().getClassName().startsWith("com.belveria.")) {
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("the launcher opens one of the app's screens", next);
		return next;
	}

	/** Starts the activity that the intent names, as Android does, and lets its work run. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		// The class comes from the intent's component, so the intent must name one.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Runs before the new activity is built, so the activities of an earlier Application are
		// ended first.
		destroyActivitiesOfEarlierTests();
		// setup drives the activity through create, start, resume and being made visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		// Recorded so that a later test with a new Application can end it.
		sStarted.add(controller);
		Activity activity = controller.get();
		idle();
		// The launcher routes once the server's preferences have come (or failed).
		if (activity instanceof com.belveria.ui.screens.SplashActivity) idleUntil("the launcher routes", activity::isFinishing);
		// The system's permission prompt that the screen opened first (the main screen asks for the
		// location) is no screen of the app: it stays unanswered unless the test grants the permission.
		while (shadowOf(activity).peekNextStartedActivity() != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(shadowOf(activity).peekNextStartedActivity().getAction())) {
			// Drops the permission request so the next started intent is the app's own screen.
			shadowOf(activity).getNextStartedActivity();
		}
		return activity;
	}

	/** The next screen of the app that the activity started (skipping other libraries' screens). */
	public static Intent nextAppScreen(Activity from, Class<? extends Activity> expected) {
		// Peeks at the next intent; one from another library is consumed and the wait goes on.
		idleUntil(expected.getSimpleName() + " opens", () -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			if (next != null && !next.getComponent().getClassName().startsWith("com.belveria.")) {
				shadowOf(from).getNextStartedActivity();
				return false;
			}
			// True only once an app screen's intent is waiting.
			return next != null;
		});
		Intent next = shadowOf(from).getNextStartedActivity();
		// The full class name must match the expected screen.
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Runs the main thread until the condition holds, while the app's background threads (its
	 * requests to the server) work in real time; fails after 30 s.
	 */
	public static void idleUntil(String what, java.util.function.BooleanSupplier condition) {
		// A 30 s deadline on the wall clock, independent of the looper's clock.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what);
			try {
				// Sleeping 20 ms gives background threads real time to work; then the main looper
				// runs what they posted.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the condition holds, one more idle runs the work due in the next 10 s of looper
		// time.
		idle();
	}

	/** Ends the activities that earlier tests (another Application) left, as a device ends them. */
	private static void destroyActivitiesOfEarlierTests() {
		Application app = RuntimeEnvironment.getApplication();
		// The same Application means these activities belong to the running test, so they are
		// kept.
		if (app == sStartedIn) return;
		// Ended from the last started to the first.
		for (int i = sStarted.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = sStarted.get(i);
			// Each step on its own: a library's listener of the old Application may fail one.
			for (Runnable step : new Runnable[]{controller::pause, controller::stop, controller::destroy}) {
				try {
					step.run();
				} catch (RuntimeException e) {
					System.err.println("Activity of an earlier test: " + e);
				}
			}
		}
		sStarted.clear();
		// Later calls within the same Application skip the teardown.
		sStartedIn = app;
	}

	/** Runs what the main thread has due in the next seconds. */
	public static void idle() {
		// Advances the main looper's clock by 10 s, running the messages due in that window
		// without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
	}
}
