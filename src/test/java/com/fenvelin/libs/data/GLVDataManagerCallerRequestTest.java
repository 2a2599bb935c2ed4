/*
 * Checks the counters and the parent link of GLVDataManagerCallerRequest. consumeRequest lowers
 * its ttl by one, and isRequestValid holds only while the ttl is above zero. The tests also check
 * the default next-request id and which additional data a child copies from its parent. The
 * toString form is compared exactly, so any change to its layout fails the third test.
 */
package com.fenvelin.libs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GLVDataManagerCallerRequestTest {

	@Test
	public void aRequestCanBeConsumedTwiceByDefault() {
		// The one-argument form starts with a ttl of 2 and no next request. Two consumes take it
		// to 1 and then 0, where it becomes invalid.
		GLVDataManagerCallerRequest request = new GLVDataManagerCallerRequest(12);
		assertEquals(GLVDataManagerCallerRequest.NO_NEXT_REQUEST, request.getCaller_next_request_id());
		assertTrue(request.isRequestValid());
		assertEquals(1, request.consumeRequest());
		assertTrue(request.isRequestValid());
		assertEquals(0, request.consumeRequest());
		assertFalse(request.isRequestValid());
	}

	@Test
	public void aRequestWithoutTtlIsInvalid() {
		// The third argument is the ttl; at 0 the request is invalid before any consume.
		GLVDataManagerCallerRequest request = new GLVDataManagerCallerRequest(1, 2, 0);
		assertFalse(request.isRequestValid());
		// The ttl is not bounded at zero.
		assertEquals(-1, request.consumeRequest());
		assertFalse(request.isRequestValid());
	}

	@Test
	public void aChildRequestInheritsTheActivityOfItsParent() {
		Object activity = new Object();
		GLVDataManagerCallerRequest parent = new GLVDataManagerCallerRequest(1);
		parent.getAdditionalData().put("activity", activity);
		parent.getAdditionalData().put("other", "not inherited");

		// Only the "activity" entry is copied from the parent. The child's ttl is the default 2,
		// as its toString shows.
		GLVDataManagerCallerRequest child = new GLVDataManagerCallerRequest(2, 3, parent);
		assertSame(parent, child.getParentRequest());
		assertSame(activity, child.getAdditionalData().get("activity"));
		assertNull(child.getAdditionalData().get("other"));
		assertEquals("[CALLER_ID=2/CALLER_NEXT_REQUEST_ID=3/TTL=2/PARENT=[CALLER_ID=1/CALLER_NEXT_REQUEST_ID=-1/TTL=2]]", child.toString());
	}

	@Test
	public void aParentWithoutActivityGivesANullActivityEntry() {
		// With four arguments the ttl is given (5). The parent's missing activity is still copied,
		// as a null value under the key.
		GLVDataManagerCallerRequest child = new GLVDataManagerCallerRequest(2, 3, 5, new GLVDataManagerCallerRequest(1));
		assertTrue(child.getAdditionalData().containsKey("activity"));
		assertNull(child.getAdditionalData().get("activity"));
	}
}
