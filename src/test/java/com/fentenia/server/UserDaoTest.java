/*
 * Tests UserDao against the database. One test takes a user through adding, duplicate refusal,
 * lookup by name and by ID, editing, password change, last login and deletion. The other counts a
 * fresh customer's technicians with and without suspended users.
 */
package com.fentenia.server;

import static com.fentenia.server.TicketTestSupport.refused;
import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.data.User;

import org.junit.Test;

public class UserDaoTest {
	private static User user(String name, int role) {
		User user = new User();
		user.setName(name);
		user.setRole(role);
		user.setPassword("21116c86a1014b6bfdd29734201ca434");
		return user;
	}

	@Test
	public void usersAreAddedFoundChangedAndDeleted() throws Exception {
		// A fresh ID serves as a customer with no other users, and as a suffix that keeps the
		// names unique.
		long cid = Dao.nextID();
		UserDao dao = DaoManager.getInstance().getUserDao(cid);
		User u = user("ann" + cid, 3);
		u.setEmails("ann@a.example,ann@b.example");
		u = dao.addUser(u, null);
		assertTrue(u.getId() > 0);
		refused("", () -> dao.addUser(user("ann" + cid, 2), null));
		// A user name is found only within its own customer.
		assertNull(DaoManager.getInstance().getUserDao(Dao.nextID()).getUser("ann" + cid));

		User read = dao.getUser("ann" + cid);
		assertEquals(u.getId(), dao.getUser(u.getId()).getId());
		// The first address of the comma-separated list becomes the primary email.
		assertEquals("ann@a.example", read.getPrimaryEmail().getEmail());
		assertEquals(2, read.getEmails().size());

		read.setDisplayName("Ann A");
		read.setPassword("new");
		assertNotNull(dao.modifyUser(read));
		assertNotNull(dao.changePassword(read));
		assertTrue(dao.updateLastLogin(u.getId()));
		read = dao.getUser(u.getId());
		assertEquals("Ann A", read.getDisplayName());
		assertEquals("new", read.getPassword());
		assertNotNull(read.getLastLogin());

		assertTrue(dao.deleteUser(read, null));
		assertNull(dao.getUser(u.getId()));
		assertTrue(dao.getUserEmails(u.getId()).isEmpty());
	}

	@Test
	public void techniciansAreTheAgentsOfTheCustomer() {
		long cid = Dao.nextID();
		UserDao dao = DaoManager.getInstance().getUserDao(cid);
		dao.addUser(user("admin" + cid, 1));
		dao.addUser(user("tech" + cid, 2));
		User suspended = user("gone" + cid, 2);
		suspended.setSuspended(true);
		dao.addUser(suspended);
		dao.addUser(user("end" + cid, 3));
		// Roles 1 and 2 count as technicians, the suspended user included, which gives 3; the role
		// 3 user does not count. Passing false leaves the suspended user out, which gives 2.
		assertEquals(3, dao.getAllTechnicians(cid).size());
		assertEquals(2, dao.getAllTechnicians(cid, false).size());
	}
}
