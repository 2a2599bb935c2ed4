/*
 * Checks the account API's token calls against a stub HTTP server that is started before and
 * stopped after every test. The setup writes the debug platform and server preferences before any
 * API call. The first test then follows one API key to a token, checks the token, and reads the
 * user it names through both SSO calls. The second test covers the refusals: an unknown key and an
 * unknown token.
 */
package com.fenvelin.libs.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvelin.libs.app.App;
import com.fenvelin.ssoclient.ssoapi.SSOAPIClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The sign-in job: the account's API key is traded for an SSO token, which is then checked and
 * used to read the user, through the SSO client that GLVSityAccountAPI builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GLVSityAccountAPITest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Written only after the server has started, because its base URL is not known before
        // then.
        App.getPreferences().putString("app.debug.platform", "dev");
        App.getPreferences().putString("app.debug.server", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // Every test starts its own server, so each one is stopped here, even when the test
        // failed.
        server.stop();
    }

    @Test
    public void aTokenMadeFromTheApiKeyIsValidAndNamesItsUser() throws Exception {
        // The test expects this key to belong to user 2, which both SSO calls below must report.
        String token = GLVSityAccountAPI.getAuthToken("ak-bruno-0002");

        assertNotNull(token);
        assertTrue(GLVSityAccountAPI.isTokenValid(token));
        SSOAPIClient sso = GLVSityAccountAPI.buildSSOAPIClient();
        // checkSSOToken and getUserInfos reach the user by different calls, and both must give 2
        // for the same token.
        assertEquals(Integer.valueOf(2), sso.checkSSOToken(token).getUserId());
        assertEquals(Integer.valueOf(2), sso.getUserInfos(token, 10).getIdUser());
    }

    @Test
    public void anUnknownKeyGivesNoTokenAndAnUnknownTokenIsInvalid() {
        // An unknown key gives null rather than an exception, and an unknown token gives false.
        assertNull(GLVSityAccountAPI.getAuthToken("not-a-key"));
        assertFalse(GLVSityAccountAPI.isTokenValid("not-a-token"));
    }
}
