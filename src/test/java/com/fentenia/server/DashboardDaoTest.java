/*
 * Tests DashboardDao's counts, chart series and time-spent reports on tickets written straight
 * into fm_ticket. Each test takes a fresh customer ID from Dao.nextID, so only its own users,
 * categories, groups and tickets are counted. ticket() is also used by other test classes to seed
 * tickets. byDay turns the DAO's Date keys into yyyy-mm-dd strings, so a count can be looked up by
 * the day of a timestamp the test made.
 */
package com.fentenia.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.data.Condition;
import com.fentenia.data.DataSeries;
import com.fentenia.data.Period;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketByCategory;
import com.fentenia.data.TicketByGroup;
import com.fentenia.data.User;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DashboardDaoTest {
	/**
	 * Milliseconds in one day; used to place tickets and due dates whole days before now.
	 */
	static final long DAY = 86400000L;

	/** A ticket row as the ticket DAO stores it. */
	static long ticket(long cid, long userId, int status, int priority, long category, long created, Long due, int mark) {
		// Category -1 and a null due date are stored as given; mark goes into MARK_C, and the
		// dashboard counts below leave out tickets with mark 100.
		long id = Dao.nextID();
		exec("INSERT INTO fm_ticket (ID_C, CUSTOMER_ID_C, USER_id_C, STATUS_C, PRIORITY_C, CATEGORY_ID_C, CREATE_DATE_C, DUE_DATE_C, MARK_C) VALUES (?,?,?,?,?,?,?,?,?)",
				id, cid, userId, status, priority, category, new Timestamp(created), due == null ? null : new Timestamp(due), mark);
		return id;
	}

	/** Day (yyyy-mm-dd) to count. */
	private static Map<String, Integer> byDay(Map<Date, Integer> map) {
		Map<String, Integer> days = new HashMap<String, Integer>();
		for (Map.Entry<Date, Integer> e : map.entrySet())
			days.put(new java.sql.Date(e.getKey().getTime()).toString(), e.getValue());
		return days;
	}

	private static String day(long time) {
		return new java.sql.Date(time).toString();
	}

	/**
	 * Wraps a scope and any number of conditions into a DataSeries for getTicketPeriodChartData.
	 */
	private static DataSeries series(DataSeries.Scope scope, Condition... conditions) {
		DataSeries s = new DataSeries();
		s.setScope(scope);
		List<Condition> list = new ArrayList<Condition>();
		for (Condition c : conditions)
			list.add(c);
		s.setConditions(list);
		return s;
	}

	@Test
	public void dashboardCountsAndSeries() throws Exception {
		long cid = Dao.nextID();
		long now = System.currentTimeMillis();
		long twoDaysAgo = now - 2 * DAY;
		User admin = addUser(cid, "admin", 1);
		User ann = addUser(cid, "ann", 3);
		User bob = addUser(cid, "bob", 3);
		long cat = Dao.nextID();
		exec("INSERT INTO fm_category (id_c, CUSTOMER_ID_C, CATEGORY_C) VALUES (?,?,?)", cat, cid, "Hardware");
		long gid = Dao.nextID();
		exec("INSERT INTO fm_group (ID_C, CUSTOMER_ID_C, NAME_C) VALUES (?,?,?)", gid, cid, "Sales");
		exec("INSERT INTO fm_user_group (USER_id_C, GROUP_ID_C) VALUES (?,?)", ann.getId(), gid);
		// Five tickets: only the first has a category, the third is due a day ago while still in
		// status 0, and the fifth carries mark 100.
		ticket(cid, ann.getId(), 0, 1, cat, now, null, 0);
		ticket(cid, ann.getId(), 1, 2, -1, now, null, 0);
		ticket(cid, bob.getId(), 0, 3, -1, twoDaysAgo, now - DAY, 0);
		ticket(cid, bob.getId(), 3, 0, -1, now, null, 0);
		ticket(cid, bob.getId(), 0, 0, -1, twoDaysAgo, null, 100);
		DashboardDao dao = DaoManager.getInstance().getDashboardDao(cid);

		Map<Short, Integer> status = dao.statusTicket(false, null);
		// Status 0 counts 2, not 3, because the mark 100 ticket is left out.
		assertEquals(2, (int) status.get((short) 0));
		assertEquals(1, (int) status.get((short) 1));
		assertEquals(0, (int) status.get((short) 2));
		assertEquals(1, (int) status.get((short) 3));
		// Passing a user restricts the counts to that user's tickets: ann has one in status 1.
		assertEquals(1, (int) dao.statusTicket(false, ann).get((short) 1));
		// Bob's status 0 tickets date from two days ago, so none count for today, while his status
		// 3 ticket from now counts 1.
		assertEquals(0, (int) dao.todayTicket(bob).get((short) 0));
		assertEquals(1, (int) dao.todayTicket(bob).get((short) 3));
		assertEquals(1, (int) dao.priorityTicket(null).get((short) 3));
		// Only bob's ticket with a due date a day ago counts as overdue.
		assertEquals(1, dao.overdueTicket(false, null));
		assertEquals(0, dao.overdueTicket(true, null));
		assertEquals(1, dao.getUserOpenTicketNum(ann.getId()));
		// ann and bob are the two users with tickets; admin has none.
		assertEquals(2, dao.getClientWithTicket(cid).size());

		List<TicketByCategory> cats = dao.getTicketByCategory();
		assertEquals(2, cats.size());
		// Hardware holds 1 ticket and the uncategorised entry holds 3; the mark 100 ticket is
		// again left out of the total of 4.
		assertEquals(1, cats.get(0).getNumber());
		assertEquals(3, cats.get(1).getNumber());
		List<TicketByGroup> groups = dao.getTicketByGroup(0, 0);
		assertEquals(1, groups.size());
		// Sales is the only group and ann its only member; her two tickets make its count 2.
		assertEquals(2, groups.get(0).getNumber());

		// By day of assignment the mark 100 ticket is counted: today has tickets 1, 2 and 4, and
		// two days ago has tickets 3 and 5.
		Map<String, Integer> perDay = byDay(dao.getTicketsAssignedPerDay(admin, 5));
		assertEquals(3, (int) perDay.get(day(now)));
		assertEquals(2, (int) perDay.get(day(twoDaysAgo)));

		Period.RelativePeriod week = new Period.RelativePeriod();
		week.setDays(7);
		// CREATED counts by creation day without the marked ticket (3 today, 1 two days ago); ALL
		// gives 4 for today.
		Map<String, Integer> created = byDay(dao.getTicketPeriodChartData(series(DataSeries.Scope.CREATED), week, admin));
		assertEquals(3, (int) created.get(day(now)));
		assertEquals(1, (int) created.get(day(twoDaysAgo)));
		Map<String, Integer> all = byDay(dao.getTicketPeriodChartData(series(DataSeries.Scope.ALL), week, admin));
		assertEquals(4, (int) all.get(day(now)));
		assertEquals(1, (int) all.get(day(twoDaysAgo)));
	}

	@Test
	public void seriesConditionValuesAndPeriodBoundsBindToTheirOwnPlaceholders() throws Exception {
		long cid = Dao.nextID();
		long now = System.currentTimeMillis();
		User admin = addUser(cid, "admin", 1);
		// Two tickets of admin: one created three days ago and one created now.
		ticket(cid, admin.getId(), 0, 1, -1, now - 3 * DAY, null, 0);
		long recent = ticket(cid, admin.getId(), 0, 1, -1, now, null, 0);
		Condition.NumberCondition before = new Condition.NumberCondition();
		before.setProperty(Ticket.Property.CREATE_DATE);
		before.setComparator(Condition.Comparator.LT);
		// The condition "created before now minus one day" holds only for the older ticket.
		before.setValue(now - DAY);
		Period.RelativePeriod week = new Period.RelativePeriod();
		week.setDays(7);
		DashboardDao dao = DaoManager.getInstance().getDashboardDao(cid);

		// These expected counts only come out if the condition's value and the week's bounds each
		// reach the placeholder meant for them; a value bound in the wrong place would shift or
		// empty the buckets.
		Map<String, Integer> all = byDay(dao.getTicketPeriodChartData(series(DataSeries.Scope.ALL, before), week, admin));
		assertEquals(2, all.size());
		assertEquals(1, (int) all.get(day(now)));
		Map<String, Integer> created = byDay(dao.getTicketPeriodChartData(series(DataSeries.Scope.CREATED, before), week, admin));
		assertEquals(1, created.size());
		assertEquals(1, (int) created.get(day(now - 3 * DAY)));

		// A new label ID is attached to the recent ticket only, so the UNCLOSED series filtered on
		// it has an entry for today and none for three days ago.
		long label = Dao.nextID();
		exec("INSERT INTO fm_ticket_label (TICKET_ID_C, LABEL_ID_C) VALUES (?,?)", recent, label);
		Condition.NumberCondition labelled = new Condition.NumberCondition();
		labelled.setProperty(Ticket.Property.LABEL);
		labelled.setComparator(Condition.Comparator.IS);
		labelled.setValue(label);
		Map<String, Integer> unclosed = byDay(dao.getTicketPeriodChartData(series(DataSeries.Scope.UNCLOSED, labelled), week, admin));
		assertEquals(1, (int) unclosed.get(day(now)));
		assertFalse(unclosed.containsKey(day(now - 3 * DAY)));
	}

	@Test
	public void timeSpentByOrganizationAndTechnician() throws Exception {
		long cid = Dao.nextID();
		long now = System.currentTimeMillis();
		User ann = addUser(cid, "ann", 3);
		User tech = addUser(cid, "tech", 2);
		long oid = Dao.nextID();
		// ann created the ticket and belongs to Acme, while tech wrote both comments, so grouping
		// either way totals 30 + 15 = 45 minutes.
		exec("INSERT INTO fm_organization (id_c, customer_id_c, name_c) VALUES (?,?,?)", oid, cid, "Acme");
		exec("INSERT INTO fm_user_organization (user_id_c, organization_id_c) VALUES (?,?)", ann.getId(), oid);
		long t = ticket(cid, ann.getId(), 3, 1, -1, now, null, 0);
		for (int minutes : new int[] {30, 15})
			exec("INSERT INTO fm_comment (comment_id_c, ticket_id_c, customer_id_c, user_id_c, comment_date_c, time_spend_c) VALUES (?,?,?,?,?,?)",
					Dao.nextID(), t, cid, tech.getId(), new Timestamp(now), minutes);
		DashboardDao dao = DaoManager.getInstance().getDashboardDao(cid);

		// The window runs one day either side of now, so comments written at now fall inside it.
		// The casts on the keys show the grouping each call gives: Organization for the first,
		// User for the second.
		Map<Object, Integer> byOrg = dao.getTimeSpent(now - DAY, now + DAY, 0, true);
		assertEquals(45, (int) byOrg.values().iterator().next());
		assertEquals("Acme", ((com.fentenia.data.Organization) byOrg.keySet().iterator().next()).getName());
		Map<Object, Integer> byTech = dao.getTimeSpent(now - DAY, now + DAY, 1, false);
		assertEquals("tech", ((User) byTech.keySet().iterator().next()).getName());
		assertEquals(45, (int) byTech.values().iterator().next());

		com.fentenia.data.TimeSpentReportSetting setting = new com.fentenia.data.TimeSpentReportSetting();
		Period.RelativePeriod week = new Period.RelativePeriod();
		week.setDays(7);
		setting.setPeriod(week);
		com.fentenia.data.Organization org = new com.fentenia.data.Organization();
		org.setId(oid);
		// A week-long relative period puts the 45 minutes on today's date for both the
		// organization and the agent.
		assertEquals(45, (int) byDay(dao.getTimeSpendOrganizationData(org, setting)).get(day(now)));
		assertEquals(45, (int) byDay(dao.getTimeSpendAgentData(tech, setting)).get(day(now)));
	}
}
