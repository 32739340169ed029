package com.fentenia.server;

import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.data.Condition;
import com.fentenia.data.FAQ;
import com.fentenia.data.HistoryStatusCondition;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The search conditions of TicketSearcher as TicketDao.searchTickets uses them, and the FAQ index search. */
public class TicketSearcherTest {
    static long cid;
    static TicketDao dao;
    static User alice, malia;
    static Ticket categorized, closed, plain;

    @AfterClass
    public static void tearDown() {
        TicketTestSupport.restoreHome();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        TicketTestSupport.useTempHome();
        cid = Dao.nextID();
        dao = DaoManager.getInstance().getTicketDao(cid);
        alice = TicketTestSupport.addUser(cid, "alice", 3);
        malia = TicketTestSupport.addUser(cid, "malia", 3);
        categorized = add("hardware", alice);
        TicketCategory category = new TicketCategory();
        category.setID(Dao.nextID());
        categorized.setCategory(category);
        dao.editTicket(categorized, alice);
        closed = add("closed one", malia);
        dao.closeTicket(closed.getID(), alice);
        plain = add("plain", malia);
    }

    static Ticket add(String subject, User creator) {
        Ticket ticket = new Ticket();
        ticket.setSubject(subject);
        ticket.setCreator(creator);
        return dao.addTicket(ticket, creator);
    }

    static List<String> search(TicketSearchCondition.Criteria criteria, Condition... conditions) {
        TicketSearchCondition condition = new TicketSearchCondition();
        condition.setCriteria(criteria);
        condition.setConditions(new ArrayList<Condition>(Arrays.asList(conditions)));
        SimplePagingConfig paging = new SimplePagingConfig();
        paging.setLimit(10);
        paging.addParameter("sortField", "subject");
        paging.addParameter("sortDir", "ASC");
        List<Ticket> found = new ArrayList<Ticket>();
        int total = dao.searchTickets(paging, found, condition);
        List<String> subjects = new ArrayList<String>();
        for (Ticket ticket : found) subjects.add(ticket.getSubject());
        assertEquals(total, subjects.size());
        return subjects;
    }

    static <T extends Condition> T condition(T condition, Ticket.Property property, Condition.Comparator comparator, Object value) {
        condition.setProperty(property);
        condition.setComparator(comparator);
        condition.setValue(value);
        return condition;
    }

    @Test
    public void creatorByNameStartsAndEndsWith() {
        User name = new User();
        name.setName("ali");
        assertEquals(Arrays.asList("hardware"), search(TicketSearchCondition.Criteria.AND,
            condition(new UserCondition(), Ticket.Property.CREATOR, Condition.Comparator.STARTS_WITH, name)));
        name.setName("lia");
        assertEquals(Arrays.asList("closed one", "plain"), search(TicketSearchCondition.Criteria.AND,
            condition(new UserCondition(), Ticket.Property.CREATOR, Condition.Comparator.ENDS_WITH, name)));
        assertEquals(Arrays.asList("hardware"), search(TicketSearchCondition.Criteria.AND,
            condition(new UserCondition(), Ticket.Property.CREATOR, Condition.Comparator.IS, alice)));
    }

    @Test
    public void statusSetTodayByHistoryAndOtherConditions() {
        HistoryStatusCondition closedToday = condition(new HistoryStatusCondition(), Ticket.Property.STATUS, Condition.Comparator.IS,
            System.currentTimeMillis());
        closedToday.setStatus(3);
        assertEquals(Arrays.asList("closed one"), search(TicketSearchCondition.Criteria.AND, closedToday));
        HistoryStatusCondition yesterday = condition(new HistoryStatusCondition(), Ticket.Property.STATUS, Condition.Comparator.IS,
            System.currentTimeMillis() - 24L * 3600 * 1000);
        yesterday.setStatus(3);
        assertTrue(search(TicketSearchCondition.Criteria.AND, yesterday).isEmpty());

        HistoryStatusCondition createdToday = condition(new HistoryStatusCondition(), Ticket.Property.CREATE_DATE, Condition.Comparator.IS,
            System.currentTimeMillis());
        assertEquals(3, search(TicketSearchCondition.Criteria.AND, createdToday).size());

        TicketCategory uncategorized = new TicketCategory();
        uncategorized.setID(-100);
        assertEquals(Arrays.asList("closed one", "plain"), search(TicketSearchCondition.Criteria.AND,
            condition(new Condition(), Ticket.Property.CATEGORY, Condition.Comparator.IS, uncategorized)));
        assertEquals(Arrays.asList("closed one", "plain"), search(TicketSearchCondition.Criteria.AND,
            condition(new Condition(), Ticket.Property.CATEGORY, Condition.Comparator.IS_NOT, categorized.getCategory())));

        assertEquals(Arrays.asList("closed one", "hardware"), search(TicketSearchCondition.Criteria.OR,
            condition(new Condition.NumberCondition(), Ticket.Property.STATUS, Condition.Comparator.IS, 3),
            condition(new Condition.StringCondition(), Ticket.Property.SUBJECT, Condition.Comparator.IS, "Hardware")));
        // a numeric subject also finds the ticket of that id
        assertEquals(Arrays.asList("plain"), search(TicketSearchCondition.Criteria.AND,
            condition(new Condition.StringCondition(), Ticket.Property.SUBJECT, Condition.Comparator.CONTAINS, String.valueOf(plain.getID()))));
    }

    @Test
    public void faqsAreFoundByKeywordAndVisibility() throws Exception {
        FAQDao faqDao = DaoManager.getInstance().getFAQDao(cid);
        FAQ visible = new FAQ();
        visible.setQuestion("How to reset a password?");
        visible.setAnswer("Use the forgot password link");
        faqDao.addFAQ(visible);
        FAQ hidden = new FAQ();
        hidden.setQuestion("Internal password vault");
        hidden.setVisible(false);
        faqDao.addFAQ(hidden);

        IndexSearcher searcher = Indexer.getFaqIndexer().createSearcher();
        try {
            User agent = TicketTestSupport.addUser(cid, "agent", 2);
            assertEquals(2, Indexer.FaqIndexer.search(searcher, agent, "password").getTotalHits());
            assertEquals(1, Indexer.FaqIndexer.search(searcher, alice, "password").getTotalHits());
            assertEquals(0, Indexer.FaqIndexer.search(searcher, TicketTestSupport.addUser(Dao.nextID(), "x", 2), "password").getTotalHits());
        } finally {
            searcher.close();
        }
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("start", "0");
        params.put("limit", "1");
        List<FAQ> faqs = new ArrayList<FAQ>();
        assertEquals(2, faqDao.getFAQs(params, faqs, null));
        assertEquals(1, faqs.size());
        params.put("enduser", "true");
        faqs.clear();
        assertEquals(1, faqDao.getFAQs(params, faqs, null));
        assertTrue(faqDao.deleteFAQ(hidden.getID()));
        assertNull(faqDao.getFAQ(hidden.getID()));
    }

    @Test
    public void statusesAppointmentsAndCounts() {
        List<String> statuses = new ArrayList<String>();
        for (com.fentenia.data.TicketStatus status : dao.getTicketStatuses(alice)) statuses.add(status.getName());
        assertEquals(Arrays.asList("open", "pending", "solved", "closed"), statuses);

        long own = Dao.nextID();
        TicketDao ownDao = DaoManager.getInstance().getTicketDao(own);
        User tech = TicketTestSupport.addUser(own, "tech", 2);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            Ticket ticket = new Ticket();
            ticket.setSubject("visit " + i);
            ticket.setCreator(tech);
            ticket.setDueDate(new java.util.Date(now + (i == 2 ? 48L : 0L) * 3600 * 1000));
            com.fentenia.data.TicketType withDate = new com.fentenia.data.TicketType();
            withDate.setID(i == 0 ? 0 : 1);
            ticket.setType(withDate);
            if (i == 1) ticket.setAssignTech(tech);
            ownDao.addTicket(ticket, tech);
        }
        java.util.Map<java.util.Date, Integer> perDay = ownDao.getTicketAppointments(now - 3600 * 1000, now + 72L * 3600 * 1000,
            com.fentenia.data.TicketAppointment.Type.DUE_DATE, tech);
        assertEquals(Integer.valueOf(2), perDay.get(java.sql.Date.valueOf(new java.sql.Timestamp(now).toLocalDateTime().toLocalDate())));
        assertEquals(2, perDay.size());
        List<Ticket> appointments = new ArrayList<Ticket>();
        SimplePagingConfig paging = new SimplePagingConfig();
        paging.setLimit(10);
        // the problem type has a date, the request type has none
        assertEquals(2, ownDao.getAppointmentTickets(paging, appointments, new TicketSearchCondition()));

        int[] totals = ownDao.getLabelNumTotal(tech, java.util.TimeZone.getDefault().getOffset(now));
        assertEquals(Arrays.asList(1, 2, 3, 3), Arrays.asList(totals[0], totals[1], totals[2], totals[3]));
    }
}
