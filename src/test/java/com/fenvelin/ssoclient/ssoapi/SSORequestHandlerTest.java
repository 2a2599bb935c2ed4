/*
 * Starts a stub SSO server before each test and stops it after. The test points an SSOAPIClient at
 * it and gets a token from it. SSORequestHandler then resolves a request carrying that token to a
 * user.
 */
package com.fenvelin.ssoclient.ssoapi;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.StubServer;

/**
 * A request signed in by its SSO token, checked by SSORequestHandler against the SSO API.
 */
public class SSORequestHandlerTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aValidTokenSignsInWhenNoRolesAreNeeded() throws Exception {
        SSOAPIClient client = new SSOAPIClient();
        // The dev-local API level, with this host and port, sends the client's calls to the stub
        // server on loopback.
        client.setApi_level(SSOAPIClient.API_LEVEL_DEV_LOCAL);
        client.setDev_server_host("127.0.0.1");
        client.setDev_server_port(server.getPort());
        String token = client.createSSOToken("ak-bruno-0002").getToken();
        // The proxy answers getParameter("ssotoken") with the token and any other call with null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameter") && args[0].equals("ssotoken") ? token : null);

        SSORequestHandler handler = new SSORequestHandler.Builder(request, null, null, client).build();

        assertEquals(Integer.valueOf(2), handler.handleRequest().getIdUser());
    }
}
