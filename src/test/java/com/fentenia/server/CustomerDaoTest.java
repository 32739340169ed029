/*
 * Tests CustomerDao against the test database: seeded data, customer lifecycle and search, groups
 * and organizations with their domains, notification texts, work time, holidays, announcements,
 * sub-customers and statistics. Each test makes its own customer with addCustomer, or takes a
 * fresh ID from Dao.nextID, so tests share the database without counting each other's rows. The
 * statistics test reads totals before and after its inserts for the same reason. Per-customer DAOs
 * for users, categories and preferences come from DaoManager with the customer ID.
 */
package com.fentenia.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.data.Domain;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.Group;
import com.fentenia.data.Holiday;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.Organization;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.User;
import com.fentenia.data.WorkTime;
import com.vellelor.web.shared.Announcement;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CustomerDaoTest {
	/**
	 * One customer DAO shared by every test here.
	 */
	private static final CustomerDao dao = DaoManager.getInstance().getCustomerDao();

	/**
	 * SimpleDateFormat parses in the JVM's default time zone, so the work-minute and holiday
	 * checks below read as local wall-clock times.
	 */
	private static Date date(String ymdhm) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(ymdhm);
	}

	@Test
	public void defaultCustomerAndAdminAreSeededAtStart() {
		Customer c = dao.getCustomer(0);
		assertEquals("default", c.getName());
		User admin = DaoManager.getInstance().getUserDao(0).getUser("admin");
		assertEquals(0, admin.getRole());
		assertEquals("21116c86a1014b6bfdd29734201ca434", admin.getPassword());
		// The notification set numbered 2 already has an English ("en") entry for customer 0.
		assertNotNull(dao.getGeneralNotifications(0, 2).get("en"));
	}

	@Test
	public void customersAreAddedFoundSearchedAndDeleted() throws Exception {
		// System.nanoTime makes the prefix unique, so the name search below matches only the two
		// customers added here.
		String prefix = "cs" + System.nanoTime() + "x";
		Customer c = addCustomer(prefix);
		Customer other = addCustomer(prefix);
		assertTrue(c.getId() > 0);
		assertEquals(c.getName(), dao.getCustomer(c.getId()).getName());
		assertEquals(c.getId(), dao.getCustomerByURL(c.getUrlTail()).getId());
		// A new customer already has a welcome page and categories, so adding a customer seeds
		// more than the customer row.
		assertEquals("Welcome Page Title", dao.getWelcome(c.getId(), true).getTitle());
		assertFalse(DaoManager.getInstance().getCategoryDao(c.getId()).getCategories().isEmpty());

		c.setTitle("Support");
		// Domains are a comma-separated list, and getCustomerByDomain later finds the customer by
		// any one entry.
		c.setDomains("a" + c.getId() + ".example, b" + c.getId() + ".example");
		dao.updateCustomer(c);
		assertTrue(dao.updateCustomerSettings(c));
		assertEquals("Support", dao.getCustomer(c.getId()).getTitle());
		assertEquals(c.getId(), dao.getCustomerByDomain("b" + c.getId() + ".example").getId());
		other.setDomains("a" + c.getId() + ".example");
		// other now claims a domain that c already holds, so its settings update must be refused.
		refused("", () -> dao.updateCustomerSettings(other));

		Map<String, String> props = new HashMap<String, String>();
		props.put("start", "0");
		props.put("limit", "1");
		props.put("sortField", "name");
		props.put("sortDir", "ASC");
		CustomerSearchCondition cond = new CustomerSearchCondition();
		cond.setName(prefix);
		List<Customer> page = new ArrayList<Customer>();
		// The return value is the total number of matches (2), while page receives only limit=1
		// row from start 0, sorted by name ascending.
		assertEquals(2, dao.getCustomers(props, page, cond, false));
		assertEquals(1, page.size());
		assertEquals(c.getName(), page.get(0).getName());
		// Two tickets for other, one with mark 0 and one with mark 100; when sorting by numTickets
		// descending, other comes first with a count of 1, so the marked ticket is not counted.
		DashboardDaoTest.ticket(other.getId(), -1, 0, 1, -1, System.currentTimeMillis(), null, 0);
		DashboardDaoTest.ticket(other.getId(), -1, 0, 1, -1, System.currentTimeMillis(), null, 100);
		props.put("sortField", "numTickets");
		props.put("sortDir", "DESC");
		page.clear();
		dao.getCustomers(props, page, cond, false);
		assertEquals(other.getId(), page.get(0).getId());
		assertEquals(1, page.get(0).getNumTickets());

		// deleteCustomer returns true, and afterwards getCustomer answers null for that ID.
		assertTrue(dao.deleteCustomer(other));
		assertNull(dao.getCustomer(other.getId()));
	}

	@Test
	public void aCustomerTheDatabaseRefusesIsNotReturnedAsStored() throws Exception {
		Customer c = addCustomer("db");
		// %0256d pads 7 with zeros to 256 characters, a name the database is expected to reject.
		String tooLong = String.format("%0256d", 7);
		c.setName(tooLong);
		// updateCustomer must throw SQLException for the oversized name; the empty catch is where
		// the test wants to be.
		try {
			dao.updateCustomer(c);
			fail("updated");
		} catch (SQLException e) {
		}
		Customer n = new Customer();
		n.setName(tooLong);
		n.setUrlTail("t" + System.nanoTime());
		try {
			dao.addCustomer(n);
			fail("added");
		} catch (SQLException e) {
		}
		// Although addCustomer threw, no customer is found under the ID n carries, so the refused
		// insert left no row.
		assertNull(dao.getCustomer(n.getId()));
	}

	@Test
	public void groupsOrganizationsAndTheirDomains() throws Exception {
		Customer c = addCustomer("org");
		Group g = new Group();
		// The group starts with ID -1; addGroup returns the group carrying the ID it was stored
		// under.
		g.setID(-1);
		g.setCustomerID(c.getId());
		g.setName("Sales");
		g = dao.addGroup(g);
		Group g2 = new Group();
		g2.setID(-1);
		g2.setCustomerID(c.getId());
		g2.setName("Sales");
		// A second group with the same customer and name is not stored again: addGroup hands back
		// the existing group's ID.
		assertEquals(g.getID(), dao.addGroup(g2).getID());
		assertEquals("Sales", dao.getGroup(g.getID()).getName());

		Organization org = new Organization();
		org.setId(-1);
		org.setCustomerId(c.getId());
		org.setName("Acme");
		org.setGroup(g);
		Domain d = new Domain();
		d.setDomain("acme" + c.getId() + ".example");
		org.setDomains(new ArrayList<Domain>(Arrays.asList(d)));
		org = dao.addOrganization(org);
		// Filtering by domain finds the organization, and its group comes back with it.
		List<Organization> found = dao.getOrganizations(c.getId(), "acme" + c.getId() + ".example");
		assertEquals(1, found.size());
		assertEquals("Sales", found.get(0).getGroup().getName());

		Domain d2 = new Domain();
		d2.setDomain("acme2" + c.getId() + ".example");
		org.setDomains(new ArrayList<Domain>(Arrays.asList(d2)));
		org.setDescription("moved");
		// The update replaces the domain list: the acme domain is gone and only acme2 remains.
		dao.updateOrganization(org);
		Organization read = dao.getOrganization(org.getId());
		assertEquals("moved", read.getDescription());
		assertEquals(1, read.getDomains().size());
		assertEquals("acme2" + c.getId() + ".example", read.getDomains().get(0).getDomain());

		Organization twin = new Organization();
		twin.setId(-1);
		twin.setCustomerId(c.getId());
		twin.setName("Acme");
		// Same customer and name as an existing organization, so the add must be refused.
		refused("", () -> dao.addOrganization(twin));

		Group g3 = new Group();
		g3.setID(-1);
		g3.setCustomerID(c.getId());
		g3.setName("Support");
		dao.addGroup(g3);
		assertEquals(2, dao.getGroups(c.getId()).size());
		// deleteGroups takes IDs while deleteOrganizations takes the objects; each answers true
		// when it succeeds.
		assertTrue(dao.deleteGroups(Arrays.asList(g.getID(), g3.getID())));
		assertTrue(dao.getGroups(c.getId()).isEmpty());
		assertTrue(dao.deleteOrganizations(Arrays.asList(org)));
		assertTrue(dao.getOrganizations(c.getId()).isEmpty());
	}

	@Test
	public void anOrganizationWithADomainInUseIsNotLeftBehind() throws Exception {
		long cid = addCustomer("od").getId();
		for (String name : new String[] {"Acme", "Acme Two"}) {
			Organization org = new Organization();
			org.setId(-1);
			org.setCustomerId(cid);
			org.setName(name);
			Domain d = new Domain();
			d.setDomain("acme" + cid + ".example");
			org.setDomains(new ArrayList<Domain>(Arrays.asList(d)));
			// The first organization takes the domain; the second uses the same domain and must
			// fail with an "already exists" message.
			if (name.equals("Acme"))
				dao.addOrganization(org);
			else
				refused("already exists", () -> dao.addOrganization(org));
		}
		// Only Acme is in the table, so the refused add left no organization without its domain.
		assertEquals(Arrays.asList("Acme"), rows("SELECT name_c FROM fm_organization WHERE customer_id_c=?", cid));
	}

	@Test
	public void notificationTextsAreSeededAndChanged() throws Exception {
		Customer c = addCustomer("nt");
		// Set 0 is the one changed below through setResetPasswordNotifications, as the read-back
		// after the update shows.
		EmailNotification en = dao.getGeneralNotifications(c.getId(), 0).get("en");
		assertNotNull(en.getSubject());
		en.setSubject("Reset it");
		NotificationRules rules = new NotificationRules();
		rules.setCustomerID(c.getId());
		HashMap<String, EmailNotification> map = new HashMap<String, EmailNotification>();
		map.put("en", en);
		rules.setResetPasswordNotifications(map);
		dao.updateGeneralNotificationRule(rules);
		assertEquals("Reset it", dao.getGeneralNotifications(c.getId(), 0).get("en").getSubject());
		// For a new customer, set 2 holds two language entries.
		assertEquals(2, dao.getGeneralNotifications(c.getId(), 2).size());
	}

	@Test
	public void workTimeAndHolidays() throws Exception {
		long cid = addCustomer("wt").getId();
		// a customer without a work time of its own works Monday to Friday, 9 to 5
		assertEquals("2=09:00-17:00;3=09:00-17:00;4=09:00-17:00;5=09:00-17:00;6=09:00-17:00", dao.getWorkTime(cid).toString());
		WorkTime wt = new WorkTime();
		// Day numbers follow java.util.Calendar, where 2 is Monday and 3 is Tuesday; this work
		// time keeps only those two days.
		wt.setWorkTime("2=09:00-17:00;3=09:00-17:00");
		dao.saveWorkTime(cid, wt);
		assertEquals("2=09:00-17:00;3=09:00-17:00", dao.getWorkTime(cid).toString());
		// Monday 2024-01-08 10:00 to 12:30, then to Tuesday 11:00
		assertEquals(150, dao.getTotalWorkMinutes(cid, date("2024-01-08 10:00"), date("2024-01-08 12:30")));
		// Monday from 10:00 to 17:00 gives 420 minutes and Tuesday from 09:00 to 11:00 gives 120;
		// the night in between adds nothing.
		assertEquals(420 + 120, dao.getTotalWorkMinutes(cid, date("2024-01-08 10:00"), date("2024-01-09 11:00")));
		assertTrue(CustomerDao.inWorkTime(wt, date("2024-01-09 16:59")));
		// The end of a work period is exclusive: 16:59 is inside it and 17:00 is not.
		assertFalse(CustomerDao.inWorkTime(wt, date("2024-01-09 17:00")));
		// 2024-01-10 is a Wednesday, which has no work time here.
		assertFalse(CustomerDao.inWorkTime(wt, date("2024-01-10 10:00")));

		// a repeated holiday comes back every year
		Holiday h = new Holiday();
		h.setDate(date("2024-12-25 00:00"));
		h.setRepeat(true);
		// With repeat set, the year of the stored date is ignored: a holiday stored for 2024 still
		// matches 2031-12-25.
		assertTrue(CustomerDao.inHoliday(h, date("2031-12-25 08:00")));
	}

	@Test
	public void announcementsAndWelcomePage() {
		// A fresh ID with no customer row behind it is enough to hold announcements.
		long cid = Dao.nextID();
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_YEAR, -3);
		// Announcement 0 is hidden from end users and announcement 2 ended three days ago, which
		// leaves only announcement 1 for the filtered query below.
		for (int i = 0; i < 3; i++) {
			Announcement a = new Announcement();
			a.setTitle("news " + i);
			a.setContent("<b>text</b>");
			a.setVisibleToEndUser(i != 0);
			a.setTo(i == 2 ? past.getTime() : null);
			dao.addAnnouncement(cid, a);
		}
		SimplePagingConfig config = new SimplePagingConfig();
		config.setOffset(0);
		config.setLimit(10);
		List<Announcement> list = new ArrayList<Announcement>();
		// With a User given and no filter, all three are counted; the return value is the total
		// while list receives the page.
		assertEquals(3, dao.getAnnouncements(cid, config, list, new User()));
		config.addParameter("valid", "true");
		list.clear();
		// With valid=true and a null user, only announcements that are visible to end users and
		// not expired count: "news 1".
		assertEquals(1, dao.getAnnouncements(cid, config, list, null));
		assertEquals("news 1", list.get(0).getTitle());

		Announcement welcome = new Announcement();
		// Type 1 makes it the welcome page; because its end date has passed, getWelcome(cid, true)
		// finds nothing while getWelcome(cid, false) still returns it.
		welcome.setType(1);
		welcome.setTitle("Hello");
		welcome.setTo(past.getTime());
		dao.addAnnouncement(cid, welcome);
		assertNull(dao.getWelcome(cid, true));
		assertEquals("Hello", dao.getWelcome(cid, false).getTitle());
		welcome.setTo(null);
		dao.updateAnnouncement(welcome);
		// Clearing the end date makes the welcome page valid again.
		assertEquals("Hello", dao.getWelcome(cid, true).getTitle());

		list.clear();
		config.addParameter("valid", "false");
		dao.getAnnouncements(cid, config, list, new User());
		assertTrue(dao.deleteAnnouncements(list));
		assertTrue(dao.deleteAnnouncement(welcome));
		assertNull(dao.getAnnouncement(welcome.getId()));
	}

	@Test
	public void subCustomersShareTheTechniciansOfTheirSuperCustomer() throws Exception {
		Customer sup = addCustomer("sup");
		Customer sub = addCustomer("sub");
		User tech = new User();
		tech.setName("tech");
		tech.setRole(2);
		tech = DaoManager.getInstance().getUserDao(sup.getId()).addUser(tech, null);

		assertTrue(dao.setSubCustomers(sup, Arrays.asList(sub)));
		assertEquals(sub.getId(), dao.getSubCustomers(sup.getId()).get(0).getId());
		assertEquals(sup.getId(), dao.getSuperCustomer(sub.getId()).getId());
		// The technician's copy in the sub-customer is looked up under the absolute difference of
		// the sub-customer ID and the technician ID, and it is named tech@<super name>.<sub name>.
		User copy = DaoManager.getInstance().getUserDao(sub.getId()).getUser(Math.abs(sub.getId() - tech.getId()));
		assertEquals("tech@" + sup.getName() + "." + sub.getName(), copy.getName());

		// An empty list removes the link to the sub-customer and the copied technician with it.
		assertTrue(dao.setSubCustomers(sup, new ArrayList<Customer>()));
		assertTrue(dao.getSubCustomers(sup.getId()).isEmpty());
		assertNull(dao.getSuperCustomer(sub.getId()));
		assertNull(DaoManager.getInstance().getUserDao(sub.getId()).getUser(copy.getId()));
	}

	@Test
	public void statisticsCountCustomersUsersAndTickets() throws Exception {
		// Customers are counted per edition; a customer from addCustomer is expected to add one to
		// edition 1.
		Map<Short, Integer> before = dao.editionCustomer();
		int users = dao.getTotalUser();
		int tickets = dao.getTotalTicket();
		Customer c = addCustomer("st");
		User u = new User();
		u.setName("x");
		u = DaoManager.getInstance().getUserDao(c.getId()).addUser(u);
		DashboardDaoTest.ticket(c.getId(), u.getId(), 0, 1, -1, System.currentTimeMillis(), null, 0);
		// Of the two tickets, only the one with mark 0 raises the ticket total.
		DashboardDaoTest.ticket(c.getId(), u.getId(), 0, 1, -1, System.currentTimeMillis(), null, 100);
		assertEquals(before.get((short) 1) + 1, (int) dao.editionCustomer().get((short) 1));
		assertEquals(users + 1, dao.getTotalUser());
		assertEquals(tickets + 1, dao.getTotalTicket());
	}
}
