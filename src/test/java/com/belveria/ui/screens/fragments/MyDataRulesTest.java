/*
 * Builds the stub server's seed by copying the default seed, adding a closed community with id 3
 * and a membership in it for user 2, then writing the result to a temporary file that the server
 * is started with. The test signs user 2 in the same way MyDataJobTest signs its user in and opens
 * the my-data tab. It then checks the started intents: the closed community's row opens a dialog
 * and starts no app screen, while the Club alpin row starts the community map screen.
 */
package com.belveria.ui.screens.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belveria.PreferenceConstants;
import com.belveria.service.DataDownloadService;
import com.belveria.ui.screens.CommunityMapActivity;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.AppServices;
import com.fenvelin.apps.belveria.BuildConfig;
import com.fenvelin.apps.belveria.HostedBelveriaApp;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.apps.belveria.ShadowSystemAccountManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.Store;
import stubserver.StubServer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules of the my-data tab's community rows: community 2 opens on the map screen; a closed
 * community opens no screen, only a dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class MyDataRulesTest {

	/**
	 * Started on the modified seed, so the closed community exists before the app first loads.
	 */
	private static StubServer sServer;

	/** The seed plus a closed community ("Old club") of which Bruno is a member. */
	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void startServer() throws Exception {
		// ALLOW_COMMENTS lets the seed file be parsed even if it holds comments, which strict JSON
		// would reject.
		ObjectMapper json = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true);
		Map<String, Object> seed = json.readValue(new File(Store.DEFAULT_SEED), Map.class);
		List<Map<String, Object>> communities = (List<Map<String, Object>>) seed.get("communities");
		// A copy of the first community keeps all of its fields; only the id, the French name and
		// the close date are overridden.
		Map<String, Object> closed = new LinkedHashMap<>(communities.get(0));
		closed.put("id", 3);
		closed.put("nameFr", "Old club");
		// Setting a closeDate is what makes this community the closed one the test expects.
		closed.put("closeDate", 1735689600000L);
		communities.add(closed);
		List<Map<String, Object>> memberships = (List<Map<String, Object>>) seed.get("memberships");
		// Copies membership 2's fields, then points its key and community at id 3 for user 2, so
		// user 2 becomes a member of the new community.
		Map<String, Object> membership = new LinkedHashMap<>(memberships.get(2));
		membership.put("communitiesUsersPK", Map.of("idCommunity", 3, "idUser", 2));
		membership.put("communities", Map.of("id", 3));
		memberships.add(membership);
		File file = File.createTempFile("seed", ".json");
		// The file is removed when the JVM exits; the server needs it only while the class runs.
		file.deleteOnExit();
		json.writeValue(file, seed);
		sServer = StubServer.start(0, file.getPath());
		// The app's server address is taken from this property, so it must be set before any test
		// launches the app.
		System.setProperty(HostedBelveriaApp.SERVER_PROPERTY, sServer.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}

	@Test
	public void communityTwoOpensOnTheMapAndAClosedOneOpensNothing() throws Exception {
		AppLaunch.completeFirstLaunch();
		// Bruno signed in (as MyDataJobTest signs Alice in): member of communities 1, 2 and 3.
		Bundle userData = new Bundle();
		userData.putString("user_id", "2");
		AccountManager.get(RuntimeEnvironment.getApplication())
				.addAccountExplicitly(new Account("Bruno", BuildConfig.AUTH_ACCOUNT_TYPE), "ak-bruno-0002", userData);
		App.getPreferences().putInt(PreferenceConstants.APP_USER_ID, 2);
		App.getPreferences().putString(PreferenceConstants.APP_USER_PUBLISH_NAME, "Bruno");
		AppServices.prepare(DataDownloadService.class);

		Activity main = AppLaunch.launch();
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
		RecyclerView myData = main.findViewById(R.id.rcvMyData);
		// The closed community's row may be listed only after the download service's first load,
		// hence the wait.
		AppLaunch.idleUntil("the my-data tab lists Bruno's closed community", () -> MyDataJobTest.inList(myData, "Old club") != null);

		clickRow(myData, "Old club");
		// The dialog is looked up by the id the fragment uses for it; non-null means it was
		// created by the click.
		assertNotNull("a closed community tells so", DialogBuilder.getDialog((FragmentActivity) main, -480)); // MyDataFragment.DIALOG_DUMMY
		// appScreen drains the started intents, so null here means no app screen was started at
		// all.
		assertNull("and opens no screen", appScreen(main));

		clickRow(myData, "Club alpin");
		Intent next = appScreen(main);
		assertNotNull(next);
		assertEquals(CommunityMapActivity.class.getName(), next.getComponent().getClassName());
	}

	private static void clickRow(RecyclerView list, String text) {
		View row = MyDataJobTest.inList(list, text);
		assertNotNull(text, row);
		while (row.getParent() != list) row = (View) row.getParent();
		row.performClick();
		// Idles so that the click's dialog or started screen exists before the checks run.
		AppLaunch.idle();
	}

	/** The next screen of the app that the activity started (other libraries' screens skipped). */
	private static Intent appScreen(Activity from) {
		Intent next;
		do {
			// Each call removes one started intent, so the loop skips library screens, stops at
			// the first app screen, and returns null once none are left.
			next = shadowOf(from).getNextStartedActivity();
		} while (next != null && !next.getComponent().getClassName().startsWith("com.belveria."));
		return next;
	}
}
