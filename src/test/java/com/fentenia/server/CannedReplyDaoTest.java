/*
 * Takes one canned reply of a fresh customer through insert, update, listing and deletion, and
 * checks that deleting it a second time fails.
 */
package com.fentenia.server;

import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.data.CannedReply;

import java.util.List;

import org.junit.Test;

public class CannedReplyDaoTest {
	/**
	 * Linear search by id; gives null when the reply is absent, which the test relies on after the
	 * delete.
	 */
	private static CannedReply find(List<CannedReply> replies, long id) {
		for (CannedReply r : replies)
			if (r.getID() == id)
				return r;
		return null;
	}

	@Test
	public void cannedRepliesAreAddedEditedListedAndDeleted() {
		long cid = Dao.nextID();
		CannedReplyDao dao = new CannedReplyDao(cid);
		CannedReply reply = new CannedReply();
		reply.setName("Thanks");
		reply.setReply("Thank you, $requester.");
		reply.setCustomerID(cid);
		reply = dao.addCannedReply(reply);
		assertTrue(reply.getID() > 0);

		reply.setReply("Thanks again");
		// A reply that already has an id is updated in place: the same instance comes back, and no
		// second row is added, hence a size of 1.
		assertSame(reply, dao.addCannedReply(reply));
		List<CannedReply> replies = dao.getCannedReplies(cid);
		assertEquals(1, replies.size());
		assertEquals("Thanks again", find(replies, reply.getID()).getReply());
		// Fresh ids for both the DAO and the customer have no replies, so an empty list is
		// expected.
		assertTrue(new CannedReplyDao(Dao.nextID()).getCannedReplies(Dao.nextID()).isEmpty());

		assertTrue(dao.deleteCannedReply(reply));
		assertNull(find(dao.getCannedReplies(cid), reply.getID()));
		// The second delete reports false because no row is left.
		assertFalse(dao.deleteCannedReply(reply));
	}
}
