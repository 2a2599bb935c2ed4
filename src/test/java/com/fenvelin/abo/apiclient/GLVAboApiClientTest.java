/*
 * Exercises GLVAboApiClient against a StubServer that is started fresh for each test. Setup points
 * the app at that server through two debug preferences, then builds a site client so the
 * subscriptions API level is set from them. client() then builds an abo client at
 * GLVAboConstants.API_LEVEL and adds a user SSO token only when an API key is given. One test
 * subscribes a user on the server and reads the activations back; the other calls without a token
 * and expects a refusal.
 */
package com.fenvelin.abo.apiclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvelin.abo.entities.GLVAboSubscriptionsActivationsList;
import com.fenvelin.libs.abo.GLVAboConstants;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountAPI;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.sityapi.SityAPIUnauthorizedAccessException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import stubserver.StubServer;

/**
 * The subscription jobs: activations and what they open, through the abo client set up as
 * GLVAboDataManager sets it up (level from GLVAboConstants.API_LEVEL).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GLVAboApiClientTest {

    /**
     * Restarted for each test, so a subscription added in one test cannot be seen in the next.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Both preferences must be written before the factory call below reads them.
        App.getPreferences().putString("app.debug.platform", "dev");
        App.getPreferences().putString("app.debug.server", server.getBaseUrl());
        // Building a site client sets the subscriptions API level from the same preference.
        GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A null apiKeyOfUser gives a client that carries only the app key, with no user token.
     */
    private static GLVAboApiClient client(String apiKeyOfUser) {
        GLVAboApiClient client = new GLVAboApiClient(SityAPIKey.getAppKey());
        client.setApiLevel(GLVAboConstants.API_LEVEL);
        if (apiKeyOfUser != null) client.setUserSSOToken(GLVSityAccountAPI.getAuthToken(apiKeyOfUser));
        return client;
    }

    @Test
    public void activationsOfASubscriberCarryTheGroupsTheyOpen() throws Exception {
        // The subscription must exist on the server before the client asks for activations.
        server.subscribe(2, "premium_year", 365);
        GLVAboSubscriptionsActivationsList list = client("ak-bruno-0002").getSubscriptionsActivations();

        assertNotNull(list.getSubscriptionActivation("premium_year"));
        // The group premium_maps is checked although the request named only the product; its end
        // date must lie in the future.
        assertTrue(list.getSubscriptiongroupActivation("premium_maps").getEndDate().after(new Date()));
    }

    @Test(expected = SityAPIUnauthorizedAccessException.class)
    public void activationsWithoutSignInAreRefused() throws Exception {
        // Without an SSO token the server's answer surfaces as SityAPIUnauthorizedAccessException.
        client(null).getSubscriptionsActivations();
    }
}
