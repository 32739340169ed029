/*
 * Sets up one customer once for the class, with users alice and malia and three tickets:
 * "hardware" by alice with a category, "closed one" by malia and closed by alice, and "plain" by
 * malia. The static fields hold this shared data. Each test builds conditions with condition(...)
 * and compares the subjects that search returns for a DAO. Tests that need more tickets make them
 * under a fresh customer id and DAO, so the shared customer keeps exactly three tickets, which the
 * create-date count relies on.
 */
package com.fentenia.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.data.Condition;
import com.fentenia.data.HistoryStatusCondition;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The search conditions of TicketSearcher as TicketDao.searchTickets uses them. */
public class TicketSearcherTest {
    /**
     * Customer id that the shared DAO and both users belong to.
     */
    static long cid;
    static TicketDao dao;
    static User alice, malia;
    /**
     * The tests use these tickets for their ids and for the category of categorized.
     */
    static Ticket categorized, closed, plain;

    @AfterClass
    public static void tearDown() {
        restoreHome();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // useTempHome must run before the DAO is fetched so that all data of this class goes to
        // the temporary home, which tearDown restores after the last test.
        useTempHome();
        cid = Dao.nextID();
        dao = DaoManager.getInstance().getTicketDao(cid);
        alice = addUser(cid, "alice", 3);
        malia = addUser(cid, "malia", 3);
        categorized = add("hardware", alice);
        TicketCategory category = new TicketCategory();
        // A category with a fresh id, saved through editTicket, makes hardware the only ticket
        // with a category.
        category.setID(Dao.nextID());
        categorized.setCategory(category);
        dao.editTicket(categorized, alice);
        closed = add("closed one", malia);
        // The ticket is closed by alice although malia created it, which gives it a status change
        // dated today that statusSetTodayByHistoryAndOtherConditions searches for.
        dao.closeTicket(closed.getID(), alice);
        plain = add("plain", malia);
    }

    /**
     * Passes the creator both as the ticket's field and as the acting user. Callers need the
     * returned ticket for its id.
     */
    static Ticket add(String subject, User creator) {
        Ticket ticket = new Ticket();
        ticket.setSubject(subject);
        ticket.setCreator(creator);
        return dao.addTicket(ticket, creator);
    }

    @Test
    public void creatorByNameStartsAndEndsWith() {
        // The User only carries the name pattern; it is never stored.
        User name = new User();
        name.setName("ali");
        // "ali" starts only "alice", so only her ticket matches, while "lia" ends "malia" but not
        // "alice", which gives malia's two tickets.
        assertEquals(Arrays.asList("hardware"), search(dao, TicketSearchCondition.Criteria.AND,
            condition(new UserCondition(), Ticket.Property.CREATOR, Condition.Comparator.STARTS_WITH, name)));
        name.setName("lia");
        assertEquals(Arrays.asList("closed one", "plain"), search(dao, TicketSearchCondition.Criteria.AND,
            condition(new UserCondition(), Ticket.Property.CREATOR, Condition.Comparator.ENDS_WITH, name)));
        assertEquals(Arrays.asList("hardware"), search(dao, TicketSearchCondition.Criteria.AND,
            condition(new UserCondition(), Ticket.Property.CREATOR, Condition.Comparator.IS, alice)));
    }

    @Test
    public void ruleConditionOnTheAssigneeWithoutUserFindsTheUnassigned() {
        // No ticket gets an assignee in setUp, so a null user matches all three.
        assertEquals(Arrays.asList("closed one", "hardware", "plain"), search(dao, TicketSearchCondition.Criteria.AND,
            condition(new TicketRuleCondition(), Ticket.Property.ASSIGNED_TO, Condition.Comparator.IS, null)));
    }

    @Test
    public void statusSetTodayByHistoryAndOtherConditions() {
        HistoryStatusCondition closedToday = condition(new HistoryStatusCondition(), Ticket.Property.STATUS, Condition.Comparator.IS,
            System.currentTimeMillis());
        // Status 3 is the status that closeTicket left, as the match on "closed one" shows.
        closedToday.setStatus(3);
        assertEquals(Arrays.asList("closed one"), search(dao, TicketSearchCondition.Criteria.AND, closedToday));
        HistoryStatusCondition yesterday = condition(new HistoryStatusCondition(), Ticket.Property.STATUS, Condition.Comparator.IS,
            System.currentTimeMillis() - 24L * 3600 * 1000);
        yesterday.setStatus(3);
        assertTrue(search(dao, TicketSearchCondition.Criteria.AND, yesterday).isEmpty());

        HistoryStatusCondition createdToday = condition(new HistoryStatusCondition(), Ticket.Property.CREATE_DATE, Condition.Comparator.IS,
            System.currentTimeMillis());
        // All three shared tickets were created during setUp, so all count as created today.
        assertEquals(3, search(dao, TicketSearchCondition.Criteria.AND, createdToday).size());

        TicketCategory uncategorized = new TicketCategory();
        // Id -100 matches the tickets that have no category, here the two other than hardware.
        uncategorized.setID(-100);
        assertEquals(Arrays.asList("closed one", "plain"), search(dao, TicketSearchCondition.Criteria.AND,
            condition(new Condition(), Ticket.Property.CATEGORY, Condition.Comparator.IS, uncategorized)));
        // IS_NOT the category of hardware gives the same two, so a ticket with no category counts
        // as not having that category.
        assertEquals(Arrays.asList("closed one", "plain"), search(dao, TicketSearchCondition.Criteria.AND,
            condition(new Condition(), Ticket.Property.CATEGORY, Condition.Comparator.IS_NOT, categorized.getCategory())));

        // With OR either condition is enough: status 3 finds "closed one", and "Hardware" matches
        // the subject "hardware", so this comparison ignores case.
        assertEquals(Arrays.asList("closed one", "hardware"), search(dao, TicketSearchCondition.Criteria.OR,
            condition(new Condition.NumberCondition(), Ticket.Property.STATUS, Condition.Comparator.IS, 3),
            condition(new Condition.StringCondition(), Ticket.Property.SUBJECT, Condition.Comparator.IS, "Hardware")));
        // a numeric subject also finds the ticket of that id
        assertEquals(Arrays.asList("plain"), search(dao, TicketSearchCondition.Criteria.AND,
            condition(new Condition.StringCondition(), Ticket.Property.SUBJECT, Condition.Comparator.CONTAINS, String.valueOf(plain.getID()))));
    }

    @Test
    public void dayConditionsWithOrCriteriaAndBeforeAStatusHistoryCondition() {
        // A separate customer keeps the extra tickets out of the shared customer's counts.
        long own = Dao.nextID(), day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        TicketDao ownDao = DaoManager.getInstance().getTicketDao(own);
        User tech = addUser(own, "tech", 2);
        Ticket late = new Ticket();
        late.setSubject("late");
        late.setCreator(tech);
        late.setDueDate(new java.util.Date(now - day));
        ownDao.addTicket(late, tech);
        Ticket old = new Ticket();
        old.setSubject("old");
        old.setCreator(tech);
        ownDao.addTicket(old, tech);
        // addTicket stamps the current time, so the row's create date is moved back one day
        // directly in the table.
        exec("UPDATE fm_ticket SET CREATE_DATE_C=? WHERE ID_C=?", new java.sql.Timestamp(now - day), old.getID());
        // open tickets due the day before, not every open ticket
        assertEquals(Arrays.asList("late"), search(ownDao, TicketSearchCondition.Criteria.OR,
            condition(new HistoryStatusCondition(), Ticket.Property.DUE_DATE, Condition.Comparator.IS, now)));

        ownDao.closeTicket(old.getID(), tech);
        HistoryStatusCondition closedToday = condition(new HistoryStatusCondition(), Ticket.Property.STATUS, Condition.Comparator.IS, now);
        closedToday.setStatus(3);
        // Only old was created the day before, since late was created now. After the close above,
        // old also matches closed today, so AND yields it alone.
        assertEquals(Arrays.asList("old"), search(ownDao, TicketSearchCondition.Criteria.AND,
            condition(new HistoryStatusCondition(), Ticket.Property.CREATE_DATE, Condition.Comparator.IS, now - day), closedToday));
    }

    @Test
    public void twoLabelConditions() {
        long first = Dao.nextID(), second = Dao.nextID();
        // plain gets both labels and hardware only the first, so the AND of two label conditions
        // must check each label on its own and keep only plain.
        exec("INSERT INTO fm_ticket_label (TICKET_ID_C, LABEL_ID_C) VALUES (?,?),(?,?),(?,?)", plain.getID(), first, plain.getID(), second,
            categorized.getID(), first);
        assertEquals(Arrays.asList("plain"), search(dao, TicketSearchCondition.Criteria.AND,
            condition(new Condition.NumberCondition(), Ticket.Property.LABEL, Condition.Comparator.IS, first),
            condition(new Condition.NumberCondition(), Ticket.Property.LABEL, Condition.Comparator.IS, second)));
    }

    @Test
    public void statusesAppointmentsAndCounts() {
        List<String> statuses = new ArrayList<String>();
        // Names are collected in the order getTicketStatuses returns them.
        for (com.fentenia.data.TicketStatus status : dao.getTicketStatuses(alice)) statuses.add(status.getName());
        assertEquals(Arrays.asList("open", "pending", "solved", "closed"), statuses);

        long own = Dao.nextID();
        TicketDao ownDao = DaoManager.getInstance().getTicketDao(own);
        User tech = addUser(own, "tech", 2);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            Ticket ticket = new Ticket();
            ticket.setSubject("visit " + i);
            ticket.setCreator(tech);
            // Visits 0 and 1 are due now and visit 2 is due 48 hours later, all inside the queried
            // window from one hour before to 72 hours after now.
            ticket.setDueDate(new java.util.Date(now + (i == 2 ? 48L : 0L) * 3600 * 1000));
            com.fentenia.data.TicketType withDate = new com.fentenia.data.TicketType();
            // Visit 0 gets type id 0 and the other two get type id 1.
            withDate.setID(i == 0 ? 0 : 1);
            ticket.setType(withDate);
            // Only visit 1 gets tech as its assignee.
            if (i == 1) ticket.setAssignTech(tech);
            ownDao.addTicket(ticket, tech);
        }
        // The map counts due tickets per day. Today holds visits 0 and 1, giving 2, and visit 2
        // falls on a later day of its own, so there are two keys.
        java.util.Map<java.util.Date, Integer> perDay = ownDao.getTicketAppointments(now - 3600 * 1000, now + 72L * 3600 * 1000,
            com.fentenia.data.TicketAppointment.Type.DUE_DATE, tech);
        // The key is the local calendar date of now as a java.sql.Date, matching how the map's
        // days are keyed.
        assertEquals(Integer.valueOf(2), perDay.get(java.sql.Date.valueOf(new java.sql.Timestamp(now).toLocalDateTime().toLocalDate())));
        assertEquals(2, perDay.size());
        List<Ticket> appointments = new ArrayList<Ticket>();
        SimplePagingConfig paging = new SimplePagingConfig();
        // A limit of 10 is above the three tickets, so paging cuts none. The count of 2 matches
        // the two tickets of type id 1.
        paging.setLimit(10);
        // the problem type has a date, the request type has none
        assertEquals(2, ownDao.getAppointmentTickets(paging, appointments, new TicketSearchCondition()));

        // The offset passed is the default zone's offset from UTC at now, in milliseconds. Only
        // the first four totals are checked.
        int[] totals = ownDao.getLabelNumTotal(tech, java.util.TimeZone.getDefault().getOffset(now));
        assertEquals(Arrays.asList(1, 2, 3, 3), Arrays.asList(totals[0], totals[1], totals[2], totals[3]));
    }
}
