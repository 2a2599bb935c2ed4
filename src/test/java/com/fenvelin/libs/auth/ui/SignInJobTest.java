/*
 * Drives the whole sign-in through the app's screens under Robolectric, with the system account
 * manager shadowed and one stub server shared by both tests. Each test completes the first launch,
 * builds the main activity from the launch intent and reaches the account screen through the
 * my-data tab. signInOnSsoPage then does the browser's part with real HTTP requests to the stub
 * server. The address it ends on is handed to the WebView client's onPageFinished, as if the page
 * had loaded it. The account data manager outlives each test, so signOut runs after every test to
 * leave the next one signed out.
 */
package com.fenvelin.libs.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.belveria.data.User;
import com.belveria.data.UserAuth;
import com.belveria.service.DataDownloadService;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.apps.belveria.ShadowSystemAccountManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.ssoclient.utils.C;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Job: a user signs in from the my-data tab with e-mail and password; the account screen that the
 * account system opens adds the Sity account, and the app then knows the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class SignInJobTest {

	private static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the class and shared by both tests, so only the account state is reset
		// between them.
		sServer = AppLaunch.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void signInFromMyDataTab() throws Exception {
		AppLaunch.completeFirstLaunch();
		// Once the app knows the user, a later load of the user's communities starts the download service.
		AppServices.prepare(DataDownloadService.class);
		Intent mainIntent = AppLaunch.launchIntent();
		// The main activity's class is only known from the launch intent, so it is loaded by name;
		// the unchecked cast is what the method's SuppressWarnings covers.
		ActivityController<Activity> main = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(mainIntent.getComponent().getClassName()), mainIntent).setup();
		AppLaunch.idle();
		// The starting point is that nobody is signed in, which the sign-out after each test keeps
		// true.
		assertNull(UserAuth.authenticatedUser());

		Activity login = openAccountScreenFromMyDataTab(main);

		WebView web = login.findViewById(com.fenvelin.libs.auth.R.id.webView);
		// Under Robolectric the WebView loads nothing itself; its shadow only records the last
		// address it was asked to load, here the SSO login page.
		String page = shadowOf(web).getLastLoadedUrl();
		assertNotNull("the SSO login page is loaded", page);
		String signedIn = signInOnSsoPage(page, "alice@example.org", "alice-pass");
		// The screen's own WebView client is told that the page where the browser ended has
		// finished loading, which is what the screen reacts to.
		shadowOf(web).getWebViewClient().onPageFinished(web, signedIn);

		// The screen closes only after work the test does not call directly, so the looper is run
		// until it finishes; hasAccount is checked only after that.
		AppLaunch.idleUntil("the account screen closes", login::isFinishing);
		assertTrue(GLVSityAccountDataManager.instance().hasAccount());

		// Restarting and resuming the main screen brings it back to the front. The wait also asks
		// for a non-empty name, not just a user, so the assertions below see a fully loaded user.
		main.restart().resume();
		AppLaunch.idleUntil("the app knows the user", () -> UserAuth.authenticatedUser() != null
				&& UserAuth.authenticatedUser().getName().length() > 0);
		User user = UserAuth.authenticatedUser();
		assertEquals("Alice", user.getName());
		// The app's user and the account's logged user must have the same id; getIdUser is boxed,
		// hence longValue.
		assertEquals(user.getID(), GLVSityAccountDataManager.instance().getLoggedUser().getIdUser().longValue());
	}

	/** The account data manager lives across tests: the user signs out after each. */
	@After
	public void signOut() throws Exception {
		// An @After method runs even when the test fails, so a half-done sign-in never carries
		// over into the next test.
		AppLaunch.signOut();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aSignInWhoseTokenRequestFailedIsDoneAgainOnTheSamePage() throws Exception {
		AppLaunch.completeFirstLaunch();
		Intent mainIntent = AppLaunch.launchIntent();
		ActivityController<Activity> main = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(mainIntent.getComponent().getClassName()), mainIntent).setup();
		AppLaunch.idle();
		Activity login = openAccountScreenFromMyDataTab(main);
		WebView web = login.findViewById(com.fenvelin.libs.auth.R.id.webView);
		String page = shadowOf(web).getLastLoadedUrl();

		// Signed in on the page while the network is down: the app's token request fails and the
		// page stays open.
		String server = App.getPreferences().getString("app.debug.server", null);
		// The old address is kept so it can be put back, and the app's requests are sent to an
		// address where they are expected to fail.
		App.getPreferences().putString("app.debug.server", "http://127.0.0.1:1/");
		// Cleared so that the wait below can only be met by a toast from this failed sign-in.
		ShadowToast.reset();
		// signInOnSsoPage talks to sServer directly, not through the preference, so the browser
		// part still succeeds and only the app's own request fails.
		shadowOf(web).getWebViewClient().onPageFinished(web, signInOnSsoPage(page, "alice@example.org", "alice-pass"));
		AppLaunch.idleUntil("the failure is told", () -> ShadowToast.getLatestToast() != null);
		// The screen must stay open after the failure so the user can sign in again on it.
		assertFalse(login.isFinishing());

		// The network back, the user signs in again on the same page: the account is added.
		App.getPreferences().putString("app.debug.server", server);
		// The retry goes through the same WebView client, so it must still be set.
		assertNotNull("the page still watches for the sign-in", shadowOf(web).getWebViewClient());
		shadowOf(web).getWebViewClient().onPageFinished(web, signInOnSsoPage(page, "alice@example.org", "alice-pass"));
		AppLaunch.idleUntil("the account screen closes", login::isFinishing);
		assertTrue(GLVSityAccountDataManager.instance().hasAccount());
	}

	/** Taps "sign in" on the main screen's my-data tab; returns the account screen it opens, started. */
	private static Activity openAccountScreenFromMyDataTab(ActivityController<Activity> main) throws Exception {
		TabLayout tabs = main.get().findViewById(R.id.tabLayout);
		// Tab index 3 is the my-data tab.
		tabs.getTabAt(3).select();
		// The button is only shown once the tab has loaded, so the looper is run until it is
		// visible instead of clicking right away.
		AppLaunch.idleUntil("the my-data tab offers to sign in", () -> visible(main.get().findViewById(R.id.btnLogin)));
		main.get().findViewById(R.id.btnLogin).performClick();

		AppLaunch.idleUntil("the account screen opens", () -> {
			Intent started = shadowOf(main.get()).peekNextStartedActivity();
			// Other libraries and the system may open their own screens (the watch SDK's prompt, the
			// location permission prompt).
			if (started != null && (started.getComponent() == null || !GLVSityAccountAuthenticatorActivity.class.getName().equals(started.getComponent().getClassName()))) {
				// Any other screen is taken off the queue so that the next check sees the next
				// started activity; an intent with a null component also counts as another screen.
				shadowOf(main.get()).getNextStartedActivity();
				return false;
			}
			return started != null;
		});
		// The wait only peeked at the intent; it is taken off the queue here, and by now it is the
		// account screen's intent.
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		// The main screen is paused and stopped, as it would be when another screen covers it,
		// before the account screen starts.
		main.pause().stop();
		return AppLaunch.start(next);
	}

	private static boolean visible(View view) {
		// isShown also requires every ancestor to be visible, so a button inside a hidden tab does
		// not count.
		return view != null && view.isShown();
	}

	/**
	 * Plays the browser that the WebView stands for: the SSO host of the app is the stand-in
	 * server's /sso/ (as a hosts entry would make it); fills in the form, follows the answer and
	 * returns the address of the page that the browser ends on, in the SSO host's terms.
	 */
	private static String signInOnSsoPage(String page, String email, String password) throws Exception {
		String ssoRoot = C.getSsoLoginHost();
		String local = sServer.getBaseUrl() + "sso/";
		// The page must lie under the app's SSO host, so cutting that prefix off gives the path to
		// request under the stub server's /sso/.
		assertTrue(page.startsWith(ssoRoot));
		String form = read(open(local + page.substring(ssoRoot.length())));
		assertTrue("the login page shows its form", form.contains("name=\"password\""));

		// The form is posted back to the /sso/ root with the e-mail and password URL-encoded.
		HttpURLConnection post = open(local);
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// A successful sign-in answers with a 302; open turns off redirect following, so the
		// status and its Location can be read here.
		assertEquals(302, post.getResponseCode());
		String location = post.getHeaderField("Location");
		assertTrue(location, location.startsWith("/sso/"));
		// Location is a path under /sso/, so swapping that prefix for the SSO host gives the
		// browser's final address: "/sso/x" becomes ssoRoot + "x".
		return ssoRoot + location.substring("/sso/".length());
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so callers see the server's own status and Location header.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static String read(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// The body is decoded as UTF-8, whatever charset the response declares.
			return out.toString("UTF-8");
		}
	}
}
