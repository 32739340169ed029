package com.fentenia.server;

import static org.junit.Assert.*;

import com.common.client.data.ClientException;
import com.common.client.data.UserEmail;
import com.common.server.Dao;
import com.fentenia.data.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UserDaoTest {
	private static User user(String name, int role) {
		User user = new User();
		user.setName(name);
		user.setRole(role);
		user.setPassword("21232f297a57a5a743894a0e4a801fc3");
		return user;
	}

	private static UserEmail email(User user, String address) {
		UserEmail email = new UserEmail();
		email.setEmail(address);
		email.setCustomerID(user.getCustomerID());
		email.setUser(user.getId());
		return email;
	}

	@Test
	public void usersAreAddedFoundChangedAndDeleted() {
		long cid = Dao.nextID();
		UserDao dao = DaoManager.getInstance().getUserDao(cid);
		User u = user("ann" + cid, 3);
		u.setEmails("ann@a.example,ann@b.example");
		u = dao.addUser(u, null);
		assertTrue(u.getId() > 0);
		try {
			dao.addUser(user("ann" + cid, 2), null);
			fail("duplicate name");
		} catch (ClientException e) {
			// refused
		}
		assertNull(DaoManager.getInstance().getUserDao(Dao.nextID()).getUser("ann" + cid));

		User read = dao.getUser("ann" + cid);
		assertEquals(u.getId(), dao.getUser(u.getId()).getId());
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
		assertEquals(3, dao.getAllTechnicians(cid).size());
		assertEquals(2, dao.getAllTechnicians(cid, false).size());
	}

	@Test
	public void bulkAddUpdatesExistingUsersOnlyWhenAsked() {
		long cid = Dao.nextID();
		UserDao dao = DaoManager.getInstance().getUserDao(cid);
		dao.addUser(user("bob" + cid, 3));
		List<User> users = new ArrayList<User>();
		User bob = user("bob" + cid, 3);
		bob.setPhone("123");
		users.add(bob);
		users.add(user("carl" + cid, 3));
		dao.bulkAddUsers(users, false);
		assertNull(dao.getUser("bob" + cid).getPhone());
		assertNotNull(dao.getUser("carl" + cid));
		dao.bulkAddUsers(users, true);
		assertEquals("123", dao.getUser("bob" + cid).getPhone());
	}

	@Test
	public void emailsOfAUserAreAddedMadePrimaryAndDeleted() throws Exception {
		long cid = Dao.nextID();
		UserDao dao = DaoManager.getInstance().getUserDao(cid);
		User u = dao.addUser(user("eve" + cid, 3));
		UserEmail first = dao.addUserEmail(email(u, "eve@a.example"));
		UserEmail second = dao.addUserEmail(email(u, "eve@b.example"));
		try {
			dao.addUserEmail(email(u, "eve@a.example"));
			fail("duplicate address");
		} catch (ClientException e) {
			// refused
		}
		assertEquals("eve@a.example", dao.getUser(u.getId()).getPrimaryEmail().getEmail());
		assertFalse(dao.deleteUserEmail(first));

		assertTrue(dao.setPrimaryEmail(second));
		assertEquals("eve@b.example", dao.getUser(u.getId()).getPrimaryEmail().getEmail());
		assertTrue(dao.deleteUserEmail(first));
		List<UserEmail> left = dao.getUserEmails(u.getId());
		assertEquals(1, left.size());
		assertEquals("eve@b.example", left.get(0).getEmail());
	}
}
