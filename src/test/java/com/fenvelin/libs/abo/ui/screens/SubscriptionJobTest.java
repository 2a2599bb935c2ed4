/*
 * Runs the subscription flows through the app's screens against one StubServer shared by the whole
 * class. Each test completes the first launch, signs a user in on the server, launches the app,
 * and then acts through AppLaunch. signOut runs after each test, because the account state
 * outlives a test. premiumMapRow opens the map choice screen, lays out its list and finds the
 * topographic map row; whether that row is enabled shows whether premium access was given.
 */
package com.fenvelin.libs.abo.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belveria.ui.screens.MapChoiceActivity;
import com.belveria.utils.MapComponentHelper;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.abo.GLVAboSubscriptiongroupResult;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;


/**
 * Job: subscriptions. A purchase started from the shop is refused (the billing library cannot
 * connect here and answers unpaid), and a subscriber gets the premium maps through the
 * subscriptions API.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobTest {

	private static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = AppLaunch.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}


	/** The account data manager lives across tests: the user signs out after each. */
	@After
	public void signOut() throws Exception {
		AppLaunch.signOut();
	}

	@Test
	public void purchaseIsRefusedAndNoAccessIsGiven() throws Exception {
		AppLaunch.completeFirstLaunch();
		AppLaunch.signedIn(sServer, "ak-chloe-0003", 3);
		AppLaunch.launch();
		// The productKey extra must reach the checkout URL as immbuy=premium.year, which the
		// assertion below checks.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class).putExtra("productKey", "premium.year");
		Activity purchase = AppLaunch.start(intent);
		assertFalse("the checkout opens for a signed-in user", purchase.isFinishing());
		// The WebView is taken as the first child of the content view, so the screen must place it
		// there.
		WebView web = (WebView) ((android.view.ViewGroup) purchase.findViewById(android.R.id.content)).getChildAt(0);
		String checkout = shadowOf(web).getLastLoadedUrl();
		System.out.println("Checkout: " + checkout);
		assertTrue(checkout.contains("immbuy=premium.year"));

		// The shop page hands over to Google's billing for the product; the billing library cannot
		// connect here, so nothing is bought: the screen waits, back stays blocked, no access is given.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example/InitiateGoogleTransaction.html?payment_id=77&google_iap_product_id=premium.year");
		// Runs the work posted by onPageFinished before back is pressed.
		AppLaunch.idle();
		purchase.onBackPressed();
		// Back is blocked while the purchase waits, so the screen does not finish.
		assertFalse(purchase.isFinishing());
		// Either there is no subscriptions result at all, or the premium_maps group in it has no
		// activation.
		assertTrue(GLVAboDataManager.instance().getLastSubscriptionsResult() == null
				|| GLVAboDataManager.instance().getLastSubscriptiongroupResult("premium_maps").getActivation() == null);
		assertFalse("the premium map stays locked", premiumMapRow().isEnabled());
	}

	@Test
	public void subscriberGetsThePremiumMaps() throws Exception {
		AppLaunch.completeFirstLaunch();
		// User 2 is subscribed on the server before signing in, so the activation exists when it
		// is asked for.
		sServer.subscribe(2, "premium_year", 365);
		AppLaunch.signedIn(sServer, "ak-bruno-0002", 2);
		AppLaunch.launch();
		// The subscription check asks the subscriptions API for the account's activations.
		GLVAboDataManager.instance().updateSubscriptionsActivations(new GLVDataManagerCallerRequest(0));
		// Waits for both a result and an activation in premium_maps; a result alone is not enough.
		AppLaunch.idleUntil("the subscriptions API answers", () -> GLVAboDataManager.instance().getLastSubscriptionsResult() != null
				&& GLVAboDataManager.instance().getLastSubscriptiongroupResult("premium_maps").getActivation() != null);
		View topo = premiumMapRow();
		assertTrue("the premium map can be chosen", topo.isEnabled());
		topo.performClick();
		AppLaunch.idle();
		// Clicking the enabled row makes stubtopo the current map type.
		assertEquals("stubtopo", new MapComponentHelper().getCurrentMaptype().getMaptypeId());
	}

	/** The topographic map's row on the map choice screen (a premium map). */
	private static View premiumMapRow() throws Exception {
		Activity screen = AppLaunch.start(new Intent(RuntimeEnvironment.getApplication(), MapChoiceActivity.class));
		AppLaunch.idleUntil("the map types are listed", () -> {
			RecyclerView list = screen.findViewById(R.id.rcvMaps);
			return list != null && list.getAdapter() != null;
		});
		RecyclerView list = screen.findViewById(R.id.rcvMaps);
		// RecyclerView has no children until it is laid out, so it is measured and laid out at
		// 1080 by 4000; only rows within that height are searched.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.tvName);
			// The first row whose name text matches is returned; contentEquals compares against
			// the CharSequence the TextView holds.
			if (name != null && "Topographic map".contentEquals(name.getText())) return list.getChildAt(i);
		}
		// Reached when no laid-out row carries that name.
		throw new AssertionError("the topographic map is listed");
	}
}
