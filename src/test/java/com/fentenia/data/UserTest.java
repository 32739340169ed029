package com.fentenia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.client.data.TimeZoneData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class UserTest {

	private static User user(long id, String name) {
		User u = new User();
		u.setId(id);
		u.setName(name);
		return u;
	}

	@Test
	public void storedUsersAreEqualByIdUnstoredOnesByName() {
		// a stored user read twice, e.g. the creator of two spam tickets (TicketDao.deleteTickets)
		List<User> spamUsers = new ArrayList<User>();
		spamUsers.add(user(7, "alice"));
		assertTrue(spamUsers.contains(user(7, "Alice (renamed)")));
		assertFalse(spamUsers.contains(user(8, "alice")));

		// assignees read by name from an import file (ImportServlet) have no ID yet
		HashSet<User> byName = new HashSet<User>(Arrays.asList(user(0, "alice"), user(0, "bob"), user(0, "alice")));
		assertEquals(2, byName.size());
		assertFalse(User.RULE.equals(User.REQUESTER));
	}

	@Test
	public void ordersByNameIgnoringCaseThenById() {
		List<User> users = new ArrayList<User>(Arrays.asList(user(3, "carol"), user(2, "Bob"), user(9, "alice"), user(1, "alice"), user(5, null)));
		Collections.sort(users);
		assertEquals(Arrays.asList(5L, 1L, 9L, 2L, 3L), Arrays.asList(users.get(0).getId(), users.get(1).getId(),
				users.get(2).getId(), users.get(3).getId(), users.get(4).getId()));
	}

	@Test
	public void passwordExpiresOnlyWhenAnExpiryTimeHasPassed() {
		User u = new User();
		u.setPasswordExpireTime(-1L);
		assertFalse(u.isPasswordExpired());
		u.setPasswordExpireTime(System.currentTimeMillis() + 60000);
		assertFalse(u.isPasswordExpired());
		u.setPasswordExpireTime(System.currentTimeMillis() - 1);
		assertTrue(u.isPasswordExpired());
	}

	@Test
	public void emailsTypedAsTextBecomeAddressesWithTheFirstPrimary() {
		User u = new User();
		u.setEmails("a@example.com, b@example.com;;c@example.com");
		assertEquals(3, u.getEmails().size());
		assertEquals("c@example.com", u.getEmails().get(2).getEmail());
		assertEquals("a@example.com", u.getPrimaryEmail().getEmail());
		u.setEmails((String) null);
		assertTrue(u.getEmails().isEmpty());
		assertNull(u.getPrimaryEmail());
	}

	@Test
	public void roleAndTimeZoneAsTheServersReadThem() {
		User u = new User();
		u.setRole(3);
		assertTrue(u.isEndUser());
		u.setRole(2);
		assertFalse(u.isEndUser());
		// RegisterCustomerServlet sets only the zone data; the dashboards read getTimezoneID()
		u.setTimeZoneData(new TimeZoneData("Europe/Paris"));
		assertEquals("Europe/Paris", u.getTimezoneID());
	}
}
