package com.fentenia.server;

import static org.junit.Assert.*;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.fentenia.data.TicketCustomerLabel;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketUserLabel;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LabelDaoTest {
	private static int labelsOn(long ticketID) throws Exception {
		Connection conn = DBUtils.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM fm_ticket_label WHERE TICKET_ID_C=?");
			ps.setLong(1, ticketID);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}

	@Test
	public void labelsOfTheCustomerAndOfAUserAreAppliedSortedAndDeleted() throws Exception {
		long cid = Dao.nextID();
		User ann = new User();
		ann.setName("ann");
		ann = DaoManager.getInstance().getUserDao(cid).addUser(ann);
		User bob = new User();
		bob.setName("bob");
		bob = DaoManager.getInstance().getUserDao(cid).addUser(bob);
		LabelDao dao = DaoManager.getInstance().getLabelDao(cid);
		TicketLabel urgent = new TicketCustomerLabel();
		urgent.setName("urgent");
		dao.addLabel(urgent);
		TicketUserLabel mine = new TicketUserLabel();
		mine.setName("mine");
		mine.setUser(ann);
		dao.addLabel(mine);

		assertEquals(2, dao.getLabels(ann).size());
		assertEquals(1, dao.getLabels(bob).size());
		assertEquals(1, dao.getCustomerLabels().size());
		assertEquals("mine", dao.getUserLabels(ann).get(0).getName());

		Map<Long, Short> order = new HashMap<Long, Short>();
		order.put(urgent.getID(), (short) 2);
		order.put(mine.getID(), (short) 1);
		assertTrue(dao.sortLabels(order));
		List<TicketLabel> labels = dao.getLabels(ann);
		assertEquals("mine", labels.get(0).getName());
		assertTrue(labels.get(1) instanceof TicketCustomerLabel);

		long ticket = DashboardDaoTest.ticket(cid, ann.getId(), 0, 1, -1, System.currentTimeMillis(), null, 0);
		assertTrue(dao.applyLabels(Arrays.asList(urgent.getID(), mine.getID()), Arrays.asList(ticket), bob));
		assertEquals(1, labelsOn(ticket));
		assertTrue(dao.applyLabels(Arrays.asList(urgent.getID(), mine.getID()), Arrays.asList(ticket), ann));
		assertEquals(2, labelsOn(ticket));

		assertTrue(dao.deleteLabel(urgent));
		assertEquals(1, labelsOn(ticket));
		assertTrue(dao.getCustomerLabels().isEmpty());
	}
}
