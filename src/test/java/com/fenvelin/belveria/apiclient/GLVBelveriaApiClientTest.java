/*
 * Tests the site API client against a StubServer that is started before each test and stopped
 * after it. The preferences select the dev platform and the server's base URL, so every client
 * that client() builds talks to that server. client() uses the app key and, when a user key is
 * given, adds that user's token from GLVSityAccountAPI. The tests cover pagination, filtering and
 * sorting, search, detail fields, ownership, bad tokens, community membership and folder counts,
 * each as the server answers them.
 */
package com.fenvelin.belveria.apiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvelin.belveria.entities.CommunitiesUsers;
import com.fenvelin.belveria.entities.Folders;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountAPI;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.sityapi.SityAPIUnauthorizedAccessException;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryParams;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryResult;
import com.fenvelin.libs.sityapi.sorting.SortParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

/**
 * The catalogue and account jobs through the site API client, against the stand-in server
 * (app.debug.platform = dev, app.debug.server = its local address).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GLVBelveriaApiClientTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Set after the server starts, so its base URL, with its port, is known.
        App.getPreferences().putString("app.debug.platform", "dev");
        App.getPreferences().putString("app.debug.server", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A null key gives an anonymous client that carries only the app key.
     */
    private static GLVBelveriaApiClient client(String apiKeyOfUser) {
        GLVBelveriaApiClient client = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
        if (apiKeyOfUser != null) client.setUserSSOToken(GLVSityAccountAPI.getAuthToken(apiKeyOfUser));
        return client;
    }

    /**
     * Page numbers start at 1 here: page(2, 4) asks for the fifth to the eighth results.
     */
    private static PaginatedQueryParams page(int number, int size) {
        return new PaginatedQueryParams.Builder().pageNumber(number).pageSize(size).build();
    }

    @Test
    public void catalogPagesFollowOnWithoutOverlapAndKeepTheCount() throws Exception {
        GLVBelveriaApiClient client = client(null);

        PaginatedQueryResult first = client.getTrails(page(1, 4), null, null, true);
        PaginatedQueryResult second = client.getTrails(page(2, 4), null, null, true);

        assertEquals(4, first.getResults().size());
        assertEquals(Integer.valueOf(2), second.getPageNumber());
        // The total stays the same across pages, and there are at least two pages, so the second
        // page holds real results.
        assertEquals(first.getTotalResults(), second.getTotalResults());
        assertTrue(first.getMaxPages() >= 2);
        Set<Integer> ids = new HashSet<>();
        for (Object o : first.getResults()) ids.add(((Trails) o).getId());
        // Set.add returns false for a duplicate, so any trail that appears on both pages fails the
        // test.
        for (Object o : second.getResults()) assertTrue(ids.add(((Trails) o).getId()));
        // The list is asked with min_details=1 (map and list screens): no trace comes with it.
        assertNull(((Trails) first.getResults().get(0)).getTrace_wkt());
    }

    @Test
    public void filtersAndSortAreAppliedAsTheClientWritesThem() throws Exception {
        ArrayList<FilterCriteria> filters = new ArrayList<>();
        // As the length filter of the catalogue writes them: metres, meq and leq.
        filters.add(new FilterCriteria("base", "length", "numeric", "meq", 10000L));
        // meq and leq bound the length to 10000..30000 inclusive, which the loop checks.
        filters.add(new FilterCriteria("base", "length", "numeric", "leq", 30000L));
        // As the activity filter writes it.
        filters.add(new FilterCriteria("rel", "activity", "numeric", "eq", 100));

        PaginatedQueryResult result = client(null).getTrails(page(1, 20), filters, new SortParams("length", SortParams.SORT_ORDER_DESCENDING), false);

        assertFalse(result.getResults().isEmpty());
        // Starts at Integer.MAX_VALUE so the first trail passes; each next trail must be no
        // longer, for example 28000 and then 15000.
        int previous = Integer.MAX_VALUE;
        for (Object o : result.getResults()) {
            Trails trail = (Trails) o;
            assertTrue(trail.getLength() >= 10000 && trail.getLength() <= 30000);
            assertTrue(trail.getLength() <= previous);
            previous = trail.getLength();
        }
        // With 20 per page, the whole filtered set must fit on the first page for the total to
        // equal the page's size.
        assertEquals(Integer.valueOf(result.getResults().size()), result.getTotalResults());
    }

    @Test
    public void searchAnswersObjectsOfTheAskedKind() throws Exception {
        // Each Pois result must contain "lake" in its English name, compared in lower case.
        PaginatedQueryResult result = client(null).search("lake", Pois.class, "en", page(1, 10));

        assertFalse(result.getResults().isEmpty());
        for (Object o : result.getResults()) {
            assertTrue(((Pois) o).getNameEn().toLowerCase().contains("lake"));
        }
    }

    @Test
    public void detailsCarryTheTraceReviewsAndAMinimapOnTheSameServer() throws Exception {
        GLVBelveriaApiClient client = client(null);

        Trails trail = client.getTrailDetails(1);
        Pois poi = client.getPoiDetails(2, "en");

        assertTrue(trail.isDetailed());
        assertTrue(trail.getTrace_wkt().startsWith("LINESTRING("));
        assertTrue(trail.getReviewsCount() > 0);
        assertNotNull(trail.getRating());
        // Minimap URLs must begin with the server's own base URL, not some other host.
        assertTrue(trail.getMinimapUrl().startsWith(server.getBaseUrl()));
        assertEquals(Integer.valueOf(2), poi.getId());
        assertTrue(poi.getMinimapUrl().startsWith(server.getBaseUrl()));
    }

    @Test
    public void aCreatedTrailIsReadBackByItsOwnerOnly() throws Exception {
        // Owner key; the server gives its user the id 1, as the assertion below expects.
        GLVBelveriaApiClient owner = client("ak-alice-0001");
        Trails trail = new Trails();
        trail.setNameEn("Evening walk");
        trail.setTrace_wkt("LINESTRING(5.90000 50.40000, 5.91000 50.41000)");

        Trails created = owner.addTrail(trail);
        Trails readBack = owner.getTrailDetails(created.getId());

        assertEquals("Evening walk", readBack.getNameEn());
        assertEquals(Integer.valueOf(1), readBack.getIdUserOwner().getUserId());
        // The anonymous read must throw; reaching fail means the private trail was answered.
        try {
            client(null).getTrailDetails(created.getId());
            fail("a private trail was given to an anonymous caller");
        } catch (SityAPIUnauthorizedAccessException expected) {
        }
    }

    @Test(expected = SityAPIUnauthorizedAccessException.class)
    public void aBadTokenIsRefusedAsUnauthorized() throws Exception {
        GLVBelveriaApiClient client = client(null);
        // A token the server does not know replaces the user token, so getMyDetails must be
        // refused.
        client.setUserSSOToken("not-a-token");
        client.getMyDetails();
    }

    @Test
    public void aJoinedCommunityGivesTheMemberRole() throws Exception {
        GLVBelveriaApiClient client = client("ak-alice-0001");

        // Null roles before joining mean community 2 starts unjoined for this user.
        assertNull(client.getCommunityJoinStatus(2).getRoles());
        client.joinCommunity(2);

        assertTrue(client.getCommunityJoinStatus(2).getRoles().contains(CommunitiesUsers.ROLE_MEMBER));
    }

    @Test
    public void myFoldersComeWithTheCountOfTheirContent() throws Exception {
        PaginatedQueryResult result = client("ak-alice-0001").getMyFolders(page(1, 10), null, null);

        // The first folder on the user's first page must be the one named, holding 3 trails and 1
        // POI.
        Folders weekend = (Folders) result.getResults().get(0);
        assertEquals("Weekend ideas", weekend.getName());
        assertEquals(Integer.valueOf(3), weekend.getTrailsCount());
        assertEquals(Integer.valueOf(1), weekend.getPoisCount());
    }
}
