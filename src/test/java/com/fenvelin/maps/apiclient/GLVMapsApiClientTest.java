/*
 * Runs the maps API client against a local StubServer under Robolectric. Before each test the
 * debug platform and server preferences point the app at the stub server, and it is stopped after
 * each test. Clients come from GLMapsApiClientFactory with the app key. A client carrying a user's
 * SSO token sees that user's subscription state in the map type groups. The tests cover the map
 * type listing with layers, the groups and snapping a drawn trace to a routed path.
 */
package com.fenvelin.maps.apiclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belveria.data.api.GLMapsApiClientFactory;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountAPI;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.maps.entities.Maptypes;
import com.fenvelin.maps.entities.MaptypesGroups;
import com.fenvelin.maps.entities.RoutingResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The map choice job (map types with layers, groups with the signed-in user's subscription) and the
 * trace snapping of the trail editor, through the maps client built as the app builds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GLVMapsApiClientTest {

    /**
     * Started before and stopped after every test, so each test talks to its own instance.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Set before any client is built in the test, so the clients it builds send their requests
        // to the stub server.
        App.getPreferences().putString("app.debug.platform", "dev");
        App.getPreferences().putString("app.debug.server", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void mapTypesComeWithTheirLayersAndTileUrlsOnTheServer() throws Exception {
        boolean layerSeen = false;
        for (Maptypes maptype : GLMapsApiClientFactory.getApiClient(SityAPIKey.getAppKey()).getMapTypes(20).getMaptypes()) {
            // Each map type's URL must begin with the stub server's base URL.
            assertTrue(maptype.getUrl().startsWith(server.getBaseUrl()));
            // |= keeps layerSeen true once any map type is a layer; Boolean.TRUE.equals counts a
            // null isLayer as false.
            layerSeen |= Boolean.TRUE.equals(maptype.isLayer());
        }
        // The client asks include_layers=1.
        assertTrue(layerSeen);
    }

    @Test
    public void groupsListTheirMapTypesAndFollowTheUsersSubscription() throws Exception {
        // Registered on the stub server before either client asks, so it shows in the group
        // answers below.
        server.subscribe(2, "premium_year", 365);
        GLVMapsApiClient subscriber = GLMapsApiClientFactory.getApiClient(SityAPIKey.getAppKey());
        // Each client holds a token for a different account key, so the same group can be
        // subscribed for one and not for the other.
        subscriber.setUserSSOToken(GLVSityAccountAPI.getAuthToken("ak-bruno-0002"));
        GLVMapsApiClient other = GLMapsApiClientFactory.getApiClient(SityAPIKey.getAppKey());
        other.setUserSSOToken(GLVSityAccountAPI.getAuthToken("ak-alice-0001"));

        MaptypesGroups premium = subscriber.getMapTypesGroups(20).getMaptypegroup("premium_maps");

        assertNotNull(premium);
        // The app stores and converts each group's map types from this collection.
        assertFalse(premium.getMapsMaptypesCollection().isEmpty());
        // Subscribed groups must also carry an expiration.
        assertTrue(premium.isSubscribed());
        assertNotNull(premium.getSubscriptionExpiration());
        // The same group, asked for with the other account's token, must be unsubscribed.
        assertFalse(other.getMapTypesGroups(20).getMaptypegroup("premium_maps").isSubscribed());
    }

    @Test
    public void snappingADrawnTraceAnswersTheOptimizedPath() throws Exception {
        LocationPath drawn = new LocationPath(2);
        drawn.addLocation(new Location(50.40, 5.90));
        drawn.addLocation(new Location(50.41, 5.92));

        RoutingResult result = GLMapsApiClientFactory.getApiClient(SityAPIKey.getAppKey()).snap(drawn, "auto", 20, 10, true, true, "en");

        // The trail editor replaces the drawn trace with this path.
        assertTrue(result.getPath().getCountOfPoints() >= 2);
        // A snapped path must have a positive length.
        assertTrue(result.getDistance() > 0);
    }
}
