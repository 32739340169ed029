/*
 * Tests VelleLorServiceImpl against customers, users and announcements that each test inserts
 * itself, so fresh ids keep the tests apart. customer() adds a customer and its four users,
 * service() returns a new service wrapped by called() with a Call that may be logged in, and
 * params() builds the request parameters. The tests check which customer a request resolves to,
 * the role and edition flags, which announcements each role may read, and that every call returns
 * null without a login.
 */
package com.vellelor.web.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.server.TicketTestSupport.Call;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class VelleLorServiceImplTest {
	/** A customer (site name "s" + id) with a user of each role: id+1 root .. id+4 end user. */
	static long customer() throws Exception {
		long id = Dao.nextID();
		exec("INSERT INTO customer_t (customer_id_c, customer_name_c, url_tail_c, title_c) VALUES (?,?,?,?)", id, "c" + id, "s" + id, "Desk " + id);
		// Roles 0 to 3 get ids id+1 to id+4 and names u0 to u3, so customer 100 has u0 as 101
		// (role 0) and u3 as 104 (role 3).
		for (int role = 0; role < 4; role++)
			exec("INSERT INTO user_t (id_c, customer_id_c, name_c, role_c) VALUES (?,?,?,?)", id + 1 + role, id, "u" + role, role);
		return id;
	}

	/** The service as the container calls it, in a request whose session is logged in as user (role) of customer, or none. */
	static VelleLorServiceImpl service(long customer, int role) throws Exception {
		// A negative role gives a Call with no login. Otherwise the login uses the name "u" +
		// role, so it only matches a user made by customer().
		return called(new VelleLorServiceImpl(), role < 0 ? new Call() : new Call().login(customer, "u" + role));
	}

	/**
	 * Arguments come in name/value pairs. An odd count throws at the last name, and a repeated
	 * name keeps its last value.
	 */
	static Map<String, String> params(String... nameValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2)
			map.put(nameValues[i], nameValues[i + 1]);
		return map;
	}

	@Test
	public void theUrlsCustomerSignsInOnlyItsOwnUsersWithTheirRoleAndEdition() throws Exception {
		long a = customer(), b = customer();
		// The finally block calls restoreHome() even if an assertion fails, before the next config
		// is set.
		useConfig("edition=MSP\nhosted.edition=true\n");
		try {
			// the page always sends cid, "0" without one in the URL: the site name still picks the customer
			HomeData data = service(a, -1).requiredData(params("cid", "0", "c", "s" + a));
			assertEquals(a, data.getCustomerId());
			assertEquals("Desk " + a, data.getTitle());
			assertFalse(data.isLogin());
			assertTrue(data.isMsp() && data.isHostEdition());
			data = service(a, 3).requiredData(params("cid", "0", "c", "s" + a));
			assertTrue(data.isLogin() && data.isEnd() && !data.isRoot() && !data.isAgent());
			assertEquals("u3", data.getUser());
			// A user of customer b is logged in, but the site names customer a, so the request is
			// not logged in.
			assertFalse(service(b, 1).requiredData(params("cid", "0", "c", "s" + a)).isLogin());
			assertFalse(service(a, 1).requiredData(params("cid", "0", "c", "nosuchsite")).isLogin());
			// Without "c", the numeric cid alone selects the customer.
			assertTrue(service(a, 2).requiredData(params("cid", String.valueOf(a))).isAgent());

			// what the home panel of each role counts, and the customer's facts an end user sees
			assertNotNull(service(a, 0).getSummary().get("customers"));
			// The TreeSet sorts the keys, so the test does not depend on the map's order.
			assertEquals("[closed, onHold, open, resolved]", new java.util.TreeSet<String>(service(a, 3).getSummary().keySet()).toString());
			assertEquals("[name, site]", new java.util.TreeSet<String>(service(a, 3).getCustomerInfo().keySet()).toString());
		} finally {
			restoreHome();
		}
		useConfig("edition=STANDARD\n");
		try {
			assertFalse(service(a, 0).requiredData(params("cid", String.valueOf(a))).isMsp());
			assertNotNull(service(a, 0).getSummary().get("assignedToMe"));
		} finally {
			restoreHome();
		}
	}

	@Test
	public void announcementsStayWithTheirCustomerAndEndUsersSeeOnlyTheirs() throws Exception {
		long a = customer(), b = customer(), shown = Dao.nextID(), staff = Dao.nextID(), other = Dao.nextID();
		StringBuilder text = new StringBuilder();
		// Each append adds 19 characters: ten give 190, so an eleventh is needed, which makes 209.
		// With "End." the content is 213 characters, and a summary that stops before "End." shows
		// truncation.
		while (text.length() < 200)
			text.append("All may read this. ");
		// The type is always 0. The last value is the status: 1 is read by end users, 0 only by
		// staff here.
		String insert = "INSERT INTO fm_announcement (id_c, customer_id_c, title_c, content_c, type_c, status_c) VALUES (?,?,?,?,0,?)";
		exec(insert, shown, a, "shown", text + "End.", 1);
		exec(insert, staff, a, "staff", "Staff only.", 0);
		exec(insert, other, b, "other", "Of another customer.", 1);
		List<Announcement> news = service(a, 3).getNews();
		assertEquals(1, news.size());
		assertTrue(news.get(0).isSummary() && !news.get(0).getContent().contains("End."));
		assertTrue(service(a, 3).getAnnouncement(news.get(0)).getContent().endsWith("End."));
		Announcement ask = new Announcement();
		ask.setId(staff);
		// An end user asking for the staff-only announcement by id gets null rather than its
		// content.
		assertNull(service(a, 3).getAnnouncement(ask));
		assertEquals("Staff only.", service(a, 1).getAnnouncement(ask).getContent());
		ask.setId(other);
		// Another customer's announcement gives null even for staff.
		assertNull(service(a, 1).getAnnouncement(ask));
		// Staff see both of customer a's announcements, whatever their status, but none of b's.
		assertEquals(2, service(a, 1).getNews().size());
	}

	@Test
	public void withoutLoginNothingIsShown() throws Exception {
		long a = customer();
		VelleLorServiceImpl anonymous = service(a, -1);
		assertNull(anonymous.getSummary());
		assertNull(anonymous.getNews());
		// A blank Announcement also gives null, so the lack of a login is enough for the null.
		assertNull(anonymous.getAnnouncement(new Announcement()));
		assertNull(anonymous.getCustomerInfo());
		assertNull(anonymous.getWelcome());
	}
}
