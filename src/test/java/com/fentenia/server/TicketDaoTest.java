/*
 * Tests TicketDao against a real database and the Lucene ticket index by creating, changing,
 * searching and deleting tickets, comments, attachments, types, custom attributes and rules, then
 * reading the rows back through the same DAO. A temporary home is switched in once before any test
 * runs and restored after all of them. A single customer ID and two of its users are created in
 * setUp and shared through static fields, and dao() fetches the TicketDao for that customer on
 * each call. Tests that count rows or rules make a fresh customer ID of their own so rows left by
 * other tests are not counted.
 */
package com.fentenia.server;

import static com.fentenia.data.TicketSearchCondition.Criteria.AND;
import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.fentenia.data.Attach;
import com.fentenia.data.Condition;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.TempAttach;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketFilter;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.data.TimeSpent;
import com.fentenia.data.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ticket jobs through TicketDao as the program calls it, against MariaDB. */
public class TicketDaoTest {
    /**
     * Customer ID from Dao.nextID shared by every test that goes through dao(); rows written under
     * it by one test can be seen by the others.
     */
    static long cid;
    /**
     * Users of cid created once in setUp: requester stores the tickets from newTicket and tech
     * usually reads and edits them.
     */
    static User requester, tech;

    @AfterClass
    public static void tearDown() {
        // Puts back the home that setUp replaced with useTempHome.
        restoreHome();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // The home is switched before the customer and its users are made, so every row and file
        // that follows is written under the temporary home.
        useTempHome();
        cid = Dao.nextID();
        requester = addUser(cid, "req", 3);
        tech = addUser(cid, "tech", 2);
    }

    /**
     * Looks the DAO up on each call rather than caching it, so every test gets whatever DaoManager
     * hands out for cid.
     */
    static TicketDao dao() {
        return DaoManager.getInstance().getTicketDao(cid);
    }

    /**
     * Stores a minimal ticket as requester, with priority 1 and the subject wrapped in an HTML
     * paragraph as description; the replaceTokens test later shows priority 1 rendered as
     * "Normal". Callers use the returned ticket's ID to read it back.
     */
    static Ticket newTicket(String subject) {
        Ticket ticket = new Ticket();
        ticket.setSubject(subject);
        ticket.setDescription("<p>about " + subject + "</p>");
        ticket.setCreator(requester);
        ticket.setPriority((short) 1);
        return dao().addTicket(ticket, requester);
    }

    /**
     * A status carrying only its ID, used as the value of SET_STATUS actions; the tests read ID 0
     * back as "open", 1 as "pending" and 2 as "solved".
     */
    static TicketStatus status(int id) {
        TicketStatus status = new TicketStatus();
        status.setID(id);
        return status;
    }

    /**
     * Keeps the history items' properties in item order, so a test can compare the exact list of
     * changed properties or just check that some are present.
     */
    static List<Ticket.Property> properties(TicketHistory history) {
        List<Ticket.Property> properties = new ArrayList<Ticket.Property>();
        for (com.fentenia.data.TicketHistoryItem item : history.getHistoryItems()) properties.add(item.getProperty());
        return properties;
    }

    @Test
    public void createTicketStoresRowDescriptionHistoryAndIndex() throws Exception {
        Ticket ticket = new Ticket();
        ticket.setSubject("printer jam");
        ticket.setDescription("<p>about printer jam</p>");
        ticket.setCreator(requester);
        ticket.addAssignTech(tech);
        ticket = dao().addTicket(ticket, requester);
        Ticket read = dao().getTicket(ticket.getID(), tech);
        assertEquals("printer jam", read.getSubject());
        assertEquals("<p>about printer jam</p>", read.getDescription());
        assertEquals("req", read.getCreator().getName());
        // A ticket stored with no status set comes back with status 0, named "open".
        assertEquals(0, read.getStatus().getID());
        assertEquals("open", read.getStatus().getName());
        assertEquals(cid, read.getCustomerID());
        // Relies on User equality: the tech added with addAssignTech is read back as the assigned
        // tech.
        assertEquals(tech, read.getAssignTech());

        List<TicketHistory> history = dao().getTicketHistory(ticket.getID());
        assertEquals(1, history.size());
        assertEquals(TicketHistory.Action.CREATE, history.get(0).getAction());
        assertEquals("req", history.get(0).getOperator().getName());
        // containsAll rather than equals, so the CREATE entry may record more properties than
        // these three.
        assertTrue(properties(history.get(0)).containsAll(Arrays.asList(Ticket.Property.SUBJECT, Ticket.Property.STATUS, Ticket.Property.DESCRIPTION)));

        IndexSearcher searcher = Indexer.getTicketIndexer().createSearcher();
        try {
            // All three clauses are MUST, so the single hit proves the ticket's ID, a subject word
            // and a description word were all indexed on the same document.
            BooleanQuery query = new BooleanQuery();
            query.add(new TermQuery(new Term("id", String.valueOf(ticket.getID()))), BooleanClause.Occur.MUST);
            query.add(new TermQuery(new Term("subject", "printer")), BooleanClause.Occur.MUST);
            query.add(new TermQuery(new Term("description", "jam")), BooleanClause.Occur.MUST);
            assertEquals(1, searcher.search(query, 1).totalHits);
        } finally {
            // Closed in finally so a failed assertion does not leave the index searcher open.
            searcher.close();
        }
        assertEquals("<p>about printer jam</p>", TicketFile.getDescription(dao().getTicketSummary(ticket.getID())));
        // another customer does not see it
        assertNull(DaoManager.getInstance().getTicketDao(Dao.nextID()).getTicket(ticket.getID(), tech));
    }

    @Test
    public void editAndBulkEditRecordChangedPropertiesOnly() {
        Ticket ticket = newTicket("vpn");
        Ticket edit = dao().getTicket(ticket.getID(), tech);
        edit.setSubject("vpn down");
        edit.setPriority((short) 3);
        dao().editTicket(edit, tech);
        Ticket saved = dao().getTicketSummary(ticket.getID());
        assertEquals("vpn down", saved.getSubject());
        assertEquals(3, saved.getPriority());
        assertEquals("tech", saved.getLastModifiedBy().getName());
        // Index 0 is the CREATE entry, so the edit is the second history entry.
        TicketHistory update = dao().getTicketHistory(ticket.getID()).get(1);
        assertEquals(TicketHistory.Action.UPDATE, update.getAction());
        // An exact list: fields that the edit left as they were (description, status, creator) add
        // no items, and the order is SUBJECT then PRIORITY.
        assertEquals(Arrays.asList(Ticket.Property.SUBJECT, Ticket.Property.PRIORITY), properties(update));
        assertEquals("vpn", update.getHistoryItem(Ticket.Property.SUBJECT).getOldValue());
        // History values are kept as strings, so priority 3 is recorded as "3".
        assertEquals("3", update.getHistoryItem(Ticket.Property.PRIORITY).getNewValue());

        Ticket other = newTicket("mail");
        // A bulk edit with one action that sets status 1 on every ticket named in the ID array.
        TicketsEditCondition cond = new TicketsEditCondition();
        TicketRuleAction action = new TicketRuleAction();
        action.setAction(TicketRuleAction.Action.SET_STATUS);
        action.setValue(status(1));
        cond.addAction(action);
        // Both tickets start at status 0, so each must end at 1 with an "open" to "pending" item
        // and the entry's own status field set to 1.
        assertTrue(dao().editTickets(new long[]{ticket.getID(), other.getID()}, cond, tech));
        for (Ticket t : dao().getTicketReader().getTicketsSummary(new long[]{ticket.getID(), other.getID()})) {
            assertEquals(1, t.getStatus().getID());
            List<TicketHistory> history = dao().getTicketHistory(t.getID());
            TicketHistory last = history.get(history.size() - 1);
            assertEquals("open", last.getHistoryItem(Ticket.Property.STATUS).getOldValue());
            assertEquals("pending", last.getHistoryItem(Ticket.Property.STATUS).getNewValue());
            assertEquals(1, last.getStatus());
        }
        // the same status again changes nothing, so no history is added
        int before = dao().getTicketHistory(other.getID()).size();
        // Re-applying status 1 to a ticket that already has it still returns true but must not add
        // a history entry.
        assertTrue(dao().editTickets(new long[]{other.getID()}, cond, tech));
        assertEquals(before, dao().getTicketHistory(other.getID()).size());
    }

    @Test
    public void closeResolveReopenPickUpAndAssign() {
        Ticket ticket = newTicket("disk");
        // close, reopen and resolve each return true on success; reopening puts status back to 0
        // and resolving sets 2.
        assertTrue(dao().closeTicket(ticket.getID(), tech));
        assertTrue(dao().ticketClosed(ticket.getID()));
        assertTrue(dao().reopenTicket(ticket.getID()));
        assertEquals(0, dao().getTicketSummary(ticket.getID()).getStatus().getID());
        assertTrue(dao().resolveTicket(ticket.getID(), requester));
        assertEquals(2, dao().getTicketSummary(ticket.getID()).getStatus().getID());
        List<TicketHistory> history = dao().getTicketHistory(ticket.getID());
        assertEquals("solved", history.get(history.size() - 1).getHistoryItem(Ticket.Property.STATUS).getNewValue());
        // A ticket ID that no ticket has makes resolveTicket return false.
        assertFalse(dao().resolveTicket(Dao.nextID(), requester));

        assertTrue(dao().pickupTicket(ticket.getID(), tech));
        Ticket picked = dao().getTicketSummary(ticket.getID());
        assertEquals(tech, picked.getAssignTech());

        User admin = addUser(cid, "admin", 1);
        // The second user is the operator and the third the new assignee: the set becomes only
        // admin while lastModifiedBy is tech, so assignTickets replaces the assigned set instead
        // of adding to it.
        assertTrue(dao().assignTickets(new long[]{ticket.getID()}, tech, admin));
        Ticket assigned = dao().getTicketSummary(ticket.getID());
        assertEquals(Collections.singleton(admin), assigned.getAssignTechs());
        assertEquals("tech", assigned.getLastModifiedBy().getName());

        // Runs over all solved tickets rather than one ID; the ticket is still solved from
        // resolveTicket, so it must now be closed.
        dao().closeSolvedTickets();
        assertTrue(dao().ticketClosed(ticket.getID()));
    }

    @Test
    public void commentsReplyEditBestVisibleTimeSpentAndRemove() throws Exception {
        Ticket ticket = newTicket("laptop");
        TicketComment comment = new TicketComment();
        comment.setTicketID(ticket.getID());
        comment.setCommenter(tech);
        comment.setContent("try a restart");
        // replyTicket returns the comment with a positive ID and records its commenter as the
        // ticket's last commenter.
        TicketComment added = dao().replyTicket(comment);
        assertTrue(added.getID() > 0);
        assertEquals("tech", dao().getTicketSummary(ticket.getID()).getLastCommentBy().getName());
        TicketComment second = new TicketComment();
        second.setTicketID(ticket.getID());
        second.setCommenter(requester);
        second.setContent("did not help");
        dao().replyTicket(second);

        // With the false flag, tech reads all comments oldest first.
        List<TicketComment> all = dao().getAllTicketComments(ticket.getID(), tech, false);
        assertEquals(Arrays.asList("try a restart", "did not help"), Arrays.asList(all.get(0).getContent(), all.get(1).getContent()));
        List<TicketComment> page = new ArrayList<TicketComment>();
        SimplePagingConfig paging = new SimplePagingConfig();
        paging.setLimit(1);
        // Returns the total count (2) while filling only limit rows; the single row is the newer
        // comment, so this paged read is newest first.
        assertEquals(2, dao().getTicketComments(ticket.getID(), page, paging));
        assertEquals("did not help", page.get(0).getContent());

        added.setContent("try a cold restart");
        dao().updateTicketComment(added);
        assertEquals("try a cold restart", dao().getTicketComment(added.getID()).getContent());

        // Choosing the second comment as best clears the flag on the first, so only one comment
        // per ticket stays best.
        assertTrue(dao().chooseBestAnswer(added));
        assertTrue(dao().chooseBestAnswer(second));
        assertFalse(dao().getTicketComment(added.getID()).isBest());
        assertTrue(dao().getTicketComment(second.getID()).isBest());

        // Hides the comment with plain SQL so that setCommentVisible alone is what shows it again.
        exec("UPDATE fm_comment SET visible_c=0 WHERE comment_id_c=?", second.getID());
        // With the true flag the requester sees only visible comments: 1 while hidden, 2 after
        // setCommentVisible.
        assertEquals(1, dao().getAllTicketComments(ticket.getID(), requester, true).size());
        assertTrue(dao().setCommentVisible(second.getID()));
        assertEquals(2, dao().getAllTicketComments(ticket.getID(), requester, true).size());

        TimeSpent spent = new TimeSpent();
        spent.setCommentID(added.getID());
        spent.setUser(tech);
        spent.setTimeSpent(30);
        // Two calls on the same comment, 30 then 45: the comment and the ticket both show 45, so
        // the later value replaces the earlier one instead of adding to it, while the time history
        // keeps both entries, 30 first.
        dao().modifyCommentSpendTime(spent);
        spent.setTimeSpent(45);
        dao().modifyCommentSpendTime(spent);
        assertEquals(45, dao().getTicketComment(added.getID()).getTimeSpend());
        assertEquals(45, dao().getTicketSummary(ticket.getID()).getTimeSpent());
        List<TimeSpent> spentHistory = dao().getTimeSpendHistory(added);
        assertEquals(2, spentHistory.size());
        assertEquals(30, spentHistory.get(0).getTimeSpent());
        assertEquals("tech", spentHistory.get(1).getUser().getName());

        assertTrue(dao().removeTicketComment(dao().getTicketComment(added.getID())));
        assertNull(dao().getTicketComment(added.getID()));
        List<TicketHistory> history = dao().getTicketHistory(ticket.getID());
        List<TicketHistory.Action> actions = new ArrayList<TicketHistory.Action>();
        for (TicketHistory h : history) actions.add(h.getAction());
        // Best-answer, visibility and time changes add no history entry; only create, the two
        // replies, the content update and the removal do.
        assertEquals(Arrays.asList(TicketHistory.Action.CREATE, TicketHistory.Action.ADD_COMMENT, TicketHistory.Action.ADD_COMMENT,
            TicketHistory.Action.UPDATE_COMMENT, TicketHistory.Action.DEL_COMMENT), actions);
        // The DEL_COMMENT entry keeps the removed comment's last content as its old value.
        assertEquals("try a cold restart", history.get(4).getHistoryItem(Ticket.Property.COMMENT).getOldValue());
    }

    @Test
    public void attachmentsOfTicketsAndComments() throws Exception {
        ArrayList<Attach> uploads = new ArrayList<Attach>();
        TempAttach temp = new TempAttach();
        temp.setDisplayName("log.txt");
        // Writes the bytes to a temporary attachment that copyAttachments then moves onto the
        // ticket.
        uploads.add(TicketFile.createTempFile(temp, new ByteArrayInputStream("boot log".getBytes("UTF-8")), null));
        Ticket ticket = new Ticket();
        // The ID and customer are set before copyAttachments because the copy happens before
        // addTicket stores the ticket; the stored file path checked below contains the customer
        // ID.
        ticket.setID(Dao.nextID());
        ticket.setCustomerID(cid);
        ticket.setSubject("boot");
        ticket.setCreator(requester);
        assertTrue(TicketFile.copyAttachments(ticket, uploads));
        dao().addTicket(ticket, requester);
        List<com.fentenia.data.TicketAttach> attaches = dao().getTicketAttaches(ticket.getID());
        assertEquals(1, attaches.size());
        assertEquals("log.txt", attaches.get(0).getDisplayName());
        assertEquals(ticket.getID(), dao().getTicketAttach(attaches.get(0).getID()).getTicketId());
        // The file is found by the attachment's stored name, not its display name, under
        // customers/<cid>/ in the server data path.
        File stored = new File(ServerConfig.getInstance().getServerDataPath() + "customers/" + cid + "/" + attaches.get(0).getName());
        assertEquals("boot log", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));

        ArrayList<Attach> commentUploads = new ArrayList<Attach>();
        TempAttach shot = new TempAttach();
        shot.setDisplayName("shot.png");
        commentUploads.add(TicketFile.createTempFile(shot, new ByteArrayInputStream(new byte[]{1, 2}), null));
        TicketComment comment = new TicketComment();
        comment.setTicketID(ticket.getID());
        comment.setCommenter(requester);
        comment.setContent("screenshot");
        assertTrue(TicketFile.copyAttachments(comment, commentUploads));
        comment = dao().replyTicket(comment);
        assertEquals("shot.png", dao().getCommentAttaches(comment.getID()).get(0).getDisplayName());
        // The true-flag comment read also loads each comment's attachments.
        assertEquals("shot.png", dao().getAllTicketComments(ticket.getID(), requester, true).get(0).getAttaches().get(0).getDisplayName());

        // a comment attachment of another ticket is not one of this ticket's
        Ticket other = newTicket("other");
        TicketComment otherComment = new TicketComment();
        otherComment.setTicketID(other.getID());
        otherComment.setCommenter(requester);
        otherComment.setContent("x");
        // An attachment with only a name, added straight to the other ticket's comment without
        // copyAttachments.
        Attach otherAttach = new Attach();
        otherAttach.setName("n");
        otherComment.setAttaches(new ArrayList<Attach>(Collections.singletonList(otherAttach)));
        dao().replyTicket(otherComment);
        Connection conn = DBUtils.getConnection();
        try {
            // This ticket has one ticket attachment and one comment attachment, so 2; the other
            // ticket's comment attachment is left out.
            assertEquals(2, dao().getTicketAttacher().getAllTicketAttaches(ticket.getID(), conn).size());
        } finally {
            // The test opened this connection, so the test closes it.
            conn.close();
        }

        // Copied into new ArrayLists because the remove methods take that type.
        assertTrue(dao().removeCommentAttachments(new ArrayList<Attach>(dao().getCommentAttaches(comment.getID()))));
        assertTrue(dao().getCommentAttaches(comment.getID()).isEmpty());
        assertTrue(dao().removeTicketAttachments(new ArrayList<Attach>(attaches)));
        assertTrue(dao().getTicketAttaches(ticket.getID()).isEmpty());
        assertTrue(dao().deleteTicket(ticket, false));
        // With the attachment removed and the ticket deleted, the stored file must no longer
        // exist.
        assertFalse(stored.exists());
    }

    @Test
    public void attachmentsAreReadOnTheCallersConnectionWhichStaysOpen() throws Exception {
        // Fresh IDs with no ticket row behind them; only the attachment lookups by these IDs
        // matter here.
        long ticketID = Dao.nextID(), commentID = Dao.nextID();
        Connection conn = DBUtils.getConnection();
        List<java.sql.Statement> statements = new ArrayList<java.sql.Statement>();
        // Every call on this proxy is answered by preparing args[0] on the real connection and
        // recording the statement, so the test can count and inspect what the attacher prepared.
        Connection watched = proxy(Connection.class, (method, args) -> {
            statements.add(conn.prepareStatement((String) args[0]));
            return statements.get(statements.size() - 1);
        });
        try {
            // rows of the caller's transaction, not committed yet
            conn.setAutoCommit(false);
            java.sql.Statement insert = conn.createStatement();
            insert.executeUpdate("INSERT INTO fm_comment (comment_id_c, ticket_id_c, customer_id_c) VALUES (" + commentID + "," + ticketID + "," + cid + ")");
            insert.executeUpdate("INSERT INTO fm_ticket_attach (ID_C, NAME_C, ticket_id_c) VALUES (" + Dao.nextID() + ",'a'," + ticketID + ")");
            insert.executeUpdate("INSERT INTO fm_comment_attach (ID_C, NAME_C, comment_id_c) VALUES (" + Dao.nextID() + ",'b'," + commentID + ")");
            assertEquals(1, dao().getTicketAttacher().getCommentAttaches(commentID, watched).size());
            // Two rows: 'a' on the ticket and 'b' on the ticket's comment.
            assertEquals(2, dao().getTicketAttacher().getAllTicketAttaches(ticketID, watched).size());
            // The two reads prepared three statements between them, and all must be closed
            // afterwards while the caller's connection stays open.
            assertEquals(3, statements.size());
            for (java.sql.Statement statement : statements) assertTrue(statement.isClosed());
            assertFalse(conn.isClosed());
        } finally {
            // Rolling back removes the uncommitted rows before the connection is closed.
            conn.rollback();
            conn.close();
        }
    }

    @Test
    public void attachmentsThatFailToBeSavedAreRefused() throws Exception {
        Attach twice = new Attach();
        twice.setName("twice");
        List<Attach> attaches = new ArrayList<Attach>(Collections.singletonList(twice));
        long ticketID = Dao.nextID();
        // The first add stores the attachment; adding the same list again must fail with a "not
        // saved" message and leave one row.
        dao().getTicketAttacher().addTicketAttach(ticketID, attaches);
        // the same ID again
        refused("not saved", () -> { dao().getTicketAttacher().addTicketAttach(ticketID, attaches); return null; });
        assertEquals(1, dao().getTicketAttaches(ticketID).size());
    }

    @Test
    public void customAttributes() throws Exception {
        CustomAttribute attribute = new CustomAttribute();
        attribute.setName("asset tag");
        attribute.setType(0);
        attribute.setRequired(true);
        dao().addCustomAttribute(attribute);
        // A second add of the same attribute must be refused.
        refused("", () -> dao().addCustomAttribute(attribute));
        attribute.setVisibleToUser(true);
        dao().updateCustomAttribute(attribute);
        assertTrue(dao().getCustomAttribute("asset tag").isVisibleToUser());
        List<CustomAttribute> page = new ArrayList<CustomAttribute>();
        SimplePagingConfig paging = new SimplePagingConfig();
        paging.setLimit(10);
        // The count is the total for cid; only this attribute exists under it.
        assertEquals(1, dao().getCustomAttributes(paging, page));
        assertTrue(dao().removeCustomAttribute(attribute));
        // After removal the false-flag read is empty while the true-flag read still returns the
        // attribute.
        assertTrue(dao().getAllCustomAttributes(false).isEmpty());
        assertEquals("asset tag", dao().getAllCustomAttributes(true).get(0).getName());
    }

    @Test
    public void ticketTypes() {
        TicketType type = new TicketType();
        type.setName("change");
        dao().addTicketType(type);
        // Besides the new type, the list holds the default "request" and "problem" types.
        assertTrue(names(dao().getTicketTypes()).containsAll(Arrays.asList("request", "problem", "change")));
        SimplePagingConfig paging = new SimplePagingConfig();
        paging.setLimit(2);
        List<TicketType> page = new ArrayList<TicketType>();
        // The total is 3 while the page holds only limit 2 rows.
        assertEquals(3, dao().getTicketTypes(paging, page));
        assertEquals(2, page.size());
        assertTrue(dao().deleteTicketType(type.getID()));
        assertFalse(names(dao().getTicketTypes()).contains("change"));
        // Once deleted, the type is dropped from getTicketTypes but still listed by
        // getAllTicketTypes for tech.
        assertTrue(names(dao().getAllTicketTypes(tech)).contains("change"));
        // the default types belong to every customer and stay
        assertFalse(dao().deleteTicketType(0));
    }

    /**
     * Names of the types in list order, for containment checks.
     */
    private static List<String> names(List<TicketType> types) {
        List<String> names = new ArrayList<String>();
        for (TicketType type : types) names.add(type.getName());
        return names;
    }

    @Test
    public void ticketRulesAreAppliedOnTheirTrigger() {
        // A separate customer, so the rule count below sees only the two rules added here.
        long own = Dao.nextID();
        TicketDao dao = DaoManager.getInstance().getTicketDao(own);
        User owner = addUser(own, "owner", 2);
        TicketRule created = rule(TicketRule.Trigger.CREATED, TicketRuleAction.Action.ASSIGN_TO, owner);
        TicketRule updated = rule(TicketRule.Trigger.UPDATED, TicketRuleAction.Action.SET_STATUS, status(1));
        dao.addTicketRule(created);
        dao.addTicketRule(updated);
        List<RuleBase> rules = new ArrayList<RuleBase>();
        SimplePagingConfig paging = new SimplePagingConfig();
        paging.setLimit(10);
        // Filtering by the UPDATED trigger's ordinal returns just the one UPDATED rule, named
        // "UPDATED rule" by the rule() helper.
        assertEquals(1, dao.getTicketRules(paging, rules, (short) TicketRule.Trigger.UPDATED.ordinal()));
        assertEquals("UPDATED rule", rules.get(0).getName());
        // The stored action value is read back equal to the owner user.
        assertEquals(owner, ((TicketRule) dao.getTicketRule(created.getID())).getTicketRuleActions()[0].getValue());

        Ticket ticket = new Ticket();
        ticket.setSubject("ruled");
        ticket.setCreator(owner);
        ticket = dao.addTicket(ticket, owner);
        // addTicket returns the ticket with the CREATED rule already applied, and the stored row
        // matches; the status stays 0 because that rule only assigns.
        assertEquals(owner, ticket.getAssignTech());
        assertEquals(owner, dao.getTicketSummary(ticket.getID()).getAssignTech());
        assertEquals(0, dao.getTicketSummary(ticket.getID()).getStatus().getID());
        List<TicketHistory> history = dao.getTicketHistory(ticket.getID());
        // Entry 0 is CREATE and entry 1 is the rule's change, credited to User.RULE.
        assertEquals(User.RULE, history.get(1).getOperator());

        Ticket edit = dao.getTicket(ticket.getID(), owner);
        edit.setPriority((short) 2);
        // Changing priority is an update, so the UPDATED rule sets status 1.
        dao.editTicket(edit, owner);
        assertEquals(1, dao.getTicketSummary(ticket.getID()).getStatus().getID());

        // a rule that changes the ticket on resolving keeps it resolved
        updated.setTicketRuleActions(new TicketRuleAction[]{rule(TicketRule.Trigger.UPDATED, TicketRuleAction.Action.ASSIGN_TO, owner).getTicketRuleActions()[0]});
        // updated now holds a single ASSIGN_TO action to the owner.
        dao.addTicketRule(updated);
        Ticket unassigned = dao.getTicket(ticket.getID(), owner);
        unassigned.setAssignTechs(new java.util.HashSet<User>());
        dao.editTicket(unassigned, owner, false);
        // The rule runs when the ticket is resolved: it assigns the owner again, yet the status
        // stays 2.
        assertTrue(dao.resolveTicket(ticket.getID(), owner));
        assertEquals(2, dao.getTicketSummary(ticket.getID()).getStatus().getID());
        assertEquals(owner, dao.getTicketSummary(ticket.getID()).getAssignTech());

        assertTrue(dao.deleteTicketRules(new long[]{created.getID(), updated.getID()}));
        assertNull(dao.getTicketRule(created.getID()));

        NotificationRules notification = new NotificationRules();
        notification.setCustomerID(own);
        // The CREATED rule is stored as the end-user received notification and read back by its
        // name.
        notification.setReceived4EndUser(created);
        assertEquals("succeed", dao.storeNotificationRules(notification));
        assertEquals("CREATED rule", dao.getNotificationRules().getReceived4EndUser().getName());
    }

    @Test
    public void aRuleMailsTheRequesterThroughTheCustomersSmtp() throws Exception {
        long own = Dao.nextID();
        String address = "mailed-" + own + "@example.com";
        User user = addUser(own, "mailed", 3);
        // A primary email row for the user, so the requester has an address to mail.
        exec("INSERT INTO fm_user_email (id_c, customer_id_c, user_id_c, email_c, primary_c) VALUES (?,?,?,?,1)",
            Dao.nextID(), own, user.getId(), address);
        exec("INSERT INTO fm_smtp_t (ID_C, CUSTOMER_ID_C, server_c, port_c, from_c) VALUES (1,?,'127.0.0.1',3025,'desk@example.com')", own);
        com.fentenia.data.EmailNotification notification = new com.fentenia.data.EmailNotification();
        // The mail goes to the ticket's requester, here the user who created it.
        notification.setTo(User.REQUESTER);
        notification.setSubject("Ticket $subject received");
        notification.setContent("Ticket $ticket_id is $status.");
        TicketDao dao = DaoManager.getInstance().getTicketDao(own);
        dao.addTicketRule(rule(TicketRule.Trigger.CREATED, TicketRuleAction.Action.SEND_EMAIL, notification));
        Ticket ticket = new Ticket();
        ticket.setSubject("printer");
        ticket.setCreator(user);
        dao.addTicket(ticket, user);
        List<javax.mail.internet.MimeMessage> mails = readMail(address);
        assertEquals(1, mails.size());
        assertEquals("Ticket printer received", mails.get(0).getSubject());
        // $ticket_id and $status are filled with the new ID and "open"; trim drops any line ending
        // around the body.
        assertEquals("Ticket " + ticket.getID() + " is open.", mails.get(0).getContent().toString().trim());
    }

    /**
     * An enabled rule named after its trigger, for example "CREATED rule", with one action doing
     * what with value.
     */
    private static TicketRule rule(TicketRule.Trigger trigger, TicketRuleAction.Action what, java.io.Serializable value) {
        TicketRule rule = new TicketRule();
        rule.setName(trigger + " rule");
        rule.setEnabled(true);
        rule.setTrigger(trigger);
        TicketRuleAction action = new TicketRuleAction();
        action.setAction(what);
        action.setValue(value);
        rule.setTicketRuleActions(new TicketRuleAction[]{action});
        return rule;
    }

    @Test
    public void linkedTicketsCloseWithTheirProblem() {
        Ticket problem = new Ticket();
        problem.setSubject("outage");
        problem.setCreator(tech);
        TicketType problemType = new TicketType();
        // The problem ticket gets type ID 1 before it is stored.
        problemType.setID(1);
        problem.setType(problemType);
        problem = dao().addTicket(problem, tech);
        Ticket ticket = newTicket("no network");
        Ticket link = new Ticket();
        // The link request carries only the ticket ID and the problem ID.
        link.setID(ticket.getID());
        link.setLinkedProblemID(problem.getID());
        assertTrue(dao().linkToProblem(link, tech));
        assertEquals(problem.getID(), dao().getProblem(ticket.getID(), tech).getID());
        List<Ticket> linked = new ArrayList<Ticket>();
        SimplePagingConfig paging = new SimplePagingConfig();
        paging.setLimit(10);
        // The problem ID is passed to getLinkedTickets as a string paging parameter.
        paging.addParameter("problemID", String.valueOf(problem.getID()));
        assertEquals(1, dao().getLinkedTickets(paging, linked));
        List<TicketHistory> history = dao().getTicketHistory(ticket.getID());
        // The link is recorded in the ticket's last history entry, with the problem ID as the new
        // value.
        assertEquals(String.valueOf(problem.getID()), history.get(history.size() - 1).getHistoryItem(Ticket.Property.LINKED_PROBLEM).getNewValue());

        // Closing the problem also closes the ticket linked to it.
        assertTrue(dao().closeTicket(problem.getID(), tech));
        assertTrue(dao().ticketClosed(ticket.getID()));

        assertTrue(dao().detachProblem(dao().getTicketSummary(ticket.getID()), tech));
        assertNull(dao().getProblem(ticket.getID(), tech));
        // a new ticket linked to the closed problem is closed at once
        Ticket late = new Ticket();
        late.setSubject("still down");
        late.setCreator(requester);
        // A ticket stored already linked to the closed problem is closed as it is added.
        late.setLinkedProblemID(problem.getID());
        late = dao().addTicket(late, requester);
        assertTrue(dao().ticketClosed(late.getID()));
    }

    @Test
    public void spamTrashEmptyAndClearExpired() throws Exception {
        long own = Dao.nextID();
        TicketDao dao = DaoManager.getInstance().getTicketDao(own);
        User user = addUser(own, "spammer", 3);
        List<Ticket> tickets = new ArrayList<Ticket>();
        for (int i = 0; i < 3; i++) {
            Ticket ticket = new Ticket();
            ticket.setSubject("offer " + i);
            ticket.setCreator(user);
            tickets.add(dao.addTicket(ticket, user));
        }
        TicketType problemType = new TicketType();
        problemType.setID(1);
        // Type 1 is set on the in-memory object only; reportSpams then leaves that ticket unmarked
        // (0) while the others get SPAM_MARKAS.
        tickets.get(2).setType(problemType);
        assertTrue(dao.reportSpams(tickets));
        assertEquals(Ticket.SPAM_MARKAS, dao.getTicketSummary(tickets.get(0).getID()).getMarkAs());
        assertEquals(0, dao.getTicketSummary(tickets.get(2).getID()).getMarkAs());
        // Unreporting ticket 1 puts its mark back to 0, so only ticket 0 stays spam.
        assertTrue(dao.unreportSpams(Collections.singletonList(dao.getTicketSummary(tickets.get(1).getID()))));
        assertEquals(0, dao.getTicketSummary(tickets.get(1).getID()).getMarkAs());

        com.fentenia.data.FAQ faq = new com.fentenia.data.FAQ();
        faq.setQuestion("q");
        faq.setTicket(tickets.get(1));
        DaoManager.getInstance().getFAQDao(own).addFAQ(faq);
        // Deleting with true removes the ticket row and its history and clears the FAQ's link to
        // the ticket.
        assertTrue(dao.deleteTicket(tickets.get(1), true));
        assertNull(dao.getTicketSummary(tickets.get(1).getID()));
        assertTrue(dao.getTicketHistory(tickets.get(1).getID()).isEmpty());
        assertNull(DaoManager.getInstance().getFAQDao(own).getFAQ(faq.getID()).getTicket());

        // Emptying the spam mark deletes ticket 0 only; ticket 2 was never marked spam and stays.
        assertTrue(dao.empty(Ticket.SPAM_MARKAS));
        assertNull(dao.getTicketSummary(tickets.get(0).getID()));
        assertNotNull(dao.getTicketSummary(tickets.get(2).getID()));

        tickets.get(2).setMarkAs(Ticket.FLAG_MARKAS);
        assertTrue(dao.updateMarks(Collections.singletonList(tickets.get(2))));
        // With a 30-day limit, a ticket modified just now is kept.
        assertTrue(dao.clearExpiredTickets(Ticket.FLAG_MARKAS, 30));
        assertNotNull(dao.getTicketSummary(tickets.get(2).getID()));
        // Backdates the last change by 31 days, past the 30-day limit, so the next call deletes
        // it.
        exec("UPDATE fm_ticket SET LAST_MODIFIED_DATE_C=DATE_SUB(NOW(), INTERVAL 31 DAY) WHERE ID_C=?", tickets.get(2).getID());
        assertTrue(dao.clearExpiredTickets(Ticket.FLAG_MARKAS, 30));
        assertNull(dao.getTicketSummary(tickets.get(2).getID()));
    }

    @Test
    public void filterAndSearchWithPagingAndSorting() {
        long own = Dao.nextID();
        TicketDao dao = DaoManager.getInstance().getTicketDao(own);
        User alice = addUser(own, "alice", 3);
        User bob = addUser(own, "bob", 3);
        String[] subjects = {"Printer offline", "Mail quota", "Printer toner", "Reset printer"};
        List<Ticket> tickets = new ArrayList<Ticket>();
        for (int i = 0; i < subjects.length; i++) {
            Ticket ticket = new Ticket();
            ticket.setSubject(subjects[i]);
            // Alice creates tickets 0 and 2 and Bob tickets 1 and 3; priority equals the index,
            // and only ticket 3 is assigned to alice.
            ticket.setCreator(i % 2 == 0 ? alice : bob);
            ticket.setPriority((short) i);
            if (i == 3) ticket.setAssignTech(alice);
            tickets.add(dao.addTicket(ticket, alice));
        }
        // Ticket 2 ("Printer toner") is closed, leaving tickets 0, 1 and 3 open.
        dao.closeTicket(tickets.get(2).getID(), bob);

        SimplePagingConfig paging = new SimplePagingConfig();
        paging.setLimit(10);
        paging.addParameter("sortField", "id");
        paging.addParameter("sortDir", "ASC");
        // The user parameter limits the filter to alice's tickets; ticket 3 is assigned to her but
        // created by Bob and is not counted.
        paging.addParameter("user", "alice");
        List<Ticket> found = new ArrayList<Ticket>();
        TicketFilter open = new TicketFilter();
        open.setStatuses(new short[]{0});
        // Alice's open tickets: only ticket 0, since ticket 2 is closed.
        assertEquals(1, dao.filterTickets(paging, found, open));
        assertEquals("Printer offline", found.get(0).getSubject());
        found.clear();
        // Without a filter both of alice's tickets come back in ascending ID order, ticket 2
        // second.
        assertEquals(2, dao.filterTickets(paging, found, null));
        assertEquals("Printer toner", found.get(1).getSubject());

        // "printer" matches regardless of case: two subjects start with it, one ends with it and
        // three contain it; "Mail quota" never matches.
        assertEquals(Arrays.asList("Printer offline", "Printer toner"), search(dao, AND, subject(Condition.Comparator.STARTS_WITH)));
        assertEquals(Arrays.asList("Reset printer"), search(dao, AND, subject(Condition.Comparator.ENDS_WITH)));
        assertEquals(Arrays.asList("Printer offline", "Printer toner", "Reset printer"), search(dao, AND, subject(Condition.Comparator.CONTAINS)));
        // Priority at least 1 and assigned to alice: only ticket 3 (priority 3) meets both under
        // AND.
        assertEquals(Arrays.asList("Reset printer"), search(dao, AND,
            condition(new Condition.NumberCondition(), Ticket.Property.PRIORITY, Condition.Comparator.GE, 1),
            condition(new com.fentenia.data.UserCondition(), Ticket.Property.ASSIGNED_TO, Condition.Comparator.IS, alice)));

        paging = new SimplePagingConfig();
        paging.setOffset(1);
        paging.setLimit(2);
        paging.addParameter("sortField", "id");
        found.clear();
        // No sortDir, so IDs come back descending (3, 2, 1, 0); offset 1 skips "Reset printer" and
        // limit 2 yields tickets 2 and 1, while the total is all 4, the closed one included.
        assertEquals(4, dao.searchTickets(paging, found, new TicketSearchCondition()));
        assertEquals(Arrays.asList("Printer toner", "Mail quota"), Arrays.asList(found.get(0).getSubject(), found.get(1).getSubject()));
    }

    private static Condition subject(Condition.Comparator comparator) {
        // A subject condition with the lowercase word "printer" and the given comparator.
        return condition(new Condition.StringCondition(), Ticket.Property.SUBJECT, comparator, "printer");
    }

    @Test
    public void replaceTokensFillsTheTicketAndUser() throws Exception {
        // Read back with getTicket so status and type are filled for the tokens.
        Ticket ticket = dao().getTicket(newTicket("fan noise").getID(), tech);
        ticket.setAssignTech(tech);
        String body = TicketDao.replaceTokens("#$ticket_id $subject ($priority, $status, $ticket_type) for $requester by $assignee_full_name/$current_user: $description",
            ticket, tech);
        // Priority 1 renders as "Normal", status 0 as "open", the default type as "Request"; the
        // requester is "req", the assignee's full name "The tech", and the current user "tech".
        assertEquals("#" + ticket.getID() + " fan noise (Normal, open, Request) for req by The tech/tech: <p>about fan noise</p>", body);
        // With the extra true argument, $description is replaced by nothing, giving "[]".
        assertEquals("[]", TicketDao.replaceTokens("[$description]", ticket, null, true));
    }
}
