/*
 * Builds a PaginatedQueryResult from a server answer parsed into a map. The constructor is given
 * the key of the result list and the entity class each item is converted into. The paging numbers
 * come from the top-level fields. An answer lacking the named key throws instead of giving an
 * empty page.
 */
package com.fenvelin.libs.sityapi.pagination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvelin.belveria.entities.UsersNotifications;
import com.fenvelin.libs.util.JsonUtils;

import java.util.Map;

import org.junit.Test;

/**
 * A page of the server's answer (here users/me/notifications) turned into typed results.
 */
public class PaginatedQueryResultTest {

	private static Map<String, Object> parse(String json) throws Exception {
		// readValue gives a raw Map, which is returned unchecked as Map<String, Object>.
		return JsonUtils.getObjectMapper().readValue(json, Map.class);
	}

	@Test
	public void eachResultIsConvertedToTheEntityAndThePagingIsKept() throws Exception {
		// The item carries an extra "other" field, so the conversion must tolerate unknown
		// properties, and notifDate 0 must become the epoch Date.
		Map<String, Object> data = parse("{\"pageNumber\":2,\"pageSize\":10,\"totalResults\":11,\"maxPages\":2,"
				+ "\"notifications\":[{\"id\":\"n1\",\"title\":\"Hello\",\"status\":\"READ\",\"level\":3,\"notifDate\":0,\"other\":true}]}");

		PaginatedQueryResult page = new PaginatedQueryResult(data, "notifications", UsersNotifications.class);

		assertEquals(Integer.valueOf(2), page.getPageNumber());
		assertEquals(Integer.valueOf(11), page.getTotalResults());
		assertEquals(1, page.getResults().size());
		UsersNotifications n = (UsersNotifications) page.getResults().get(0);
		assertEquals("n1", n.getId());
		assertEquals("READ", n.getStatus());
		assertEquals(Integer.valueOf(3), n.getLevel());
		assertEquals(0L, n.getNotifDate().getTime());
		// appUri is absent from the JSON, so it stays null.
		assertNull(n.getAppUri());
	}

	@Test(expected = NullPointerException.class)
	public void anAnswerWithoutTheDataKeyIsRejected() throws Exception {
		new PaginatedQueryResult(parse("{\"pageNumber\":1}"), "notifications", UsersNotifications.class);
	}
}
