/*
 * Serves as the per-customer entry point for ticket operations, handing the storage work to helper
 * objects that are created on first use and all carry this DAO's customer ID. The editing paths
 * pair each write with a history entry and run the customer's ticket rules against that history.
 * If the rules changed the ticket, it is saved again as the rule user with rules turned off, so
 * rule evaluation does not repeat. Closing a Problem ticket (type 1, status 3) also closes its
 * linked tickets through editTickets, and single-ticket adds and edits end with TicketFile.index.
 * A Velocity engine set up once per class load backs replaceTokens, which fills canned-reply
 * placeholders from ticket and user fields.
 */
package com.fentenia.server;

import com.common.server.Dao4Customer;
import com.fentenia.data.Attach;
import com.fentenia.data.CannedReplyTokens;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketAppointment;
import com.fentenia.data.TicketAttach;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketFilter;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistoryItem;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.data.TimeSpent;
import com.fentenia.data.User;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Ticket Dao layer for each customer. It shows all the public ticket module services
 * that the system supports
 */
public class TicketDao extends Dao4Customer implements CannedReplyTokens {
    static Log _logger = LogFactory.getLog(TicketWriter.class);
    /**
     * Each helper below handles one concern. Its getter creates it on first use with
     * getCustomerID() and then reuses it for every later call on this DAO instance.
     */
    private TicketWriter ticketWriter;
    private TicketReader ticketReader;
    private TicketCommenter ticketCommenter;
    private TicketSearcher ticketSearcher;
    private TicketRuler ticketRuler;
    private TicketTyper ticketTyper;
    private TicketHistorier ticketHistorier;
    private TicketAttacher ticketAttacher;
    private TicketCustomAttributer ticketCustomAttributer;

    static {
        // The Velocity engine is initialized once, when the class loads. If that fails, the
        // exception is only logged, so class loading still completes.
        try {
            Velocity.init();
        } catch (Exception e) {
            _logger.error("", e);
        }
    }

    public TicketDao(long customerID) {
        super(customerID);
    }

    public TicketWriter getTicketWriter() {
        // Lazily created: the first call builds the writer for this customer and later calls
        // return the same instance. The other helper getters follow the same pattern.
        if (this.ticketWriter == null) {
            ticketWriter = new TicketWriter(getCustomerID());
        }
        return ticketWriter;
    }

    public TicketReader getTicketReader() {
        if (this.ticketReader == null) {
            ticketReader = new TicketReader(getCustomerID());
        }
        return ticketReader;
    }

    public TicketCommenter getTicketCommenter() {
        if (this.ticketCommenter == null) {
            ticketCommenter = new TicketCommenter(getCustomerID());
        }
        return ticketCommenter;
    }

    public TicketSearcher getTicketSearcher() {
        if (this.ticketSearcher == null) {
            ticketSearcher = new TicketSearcher(getCustomerID());
        }
        return ticketSearcher;
    }

    public TicketTyper getTicketTyper() {
        if (this.ticketTyper == null) {
            ticketTyper = new TicketTyper(getCustomerID());
        }
        return ticketTyper;
    }

    public TicketHistorier getTicketHistorier() {
        if (this.ticketHistorier == null) {
            ticketHistorier = new TicketHistorier(getCustomerID());
        }
        return ticketHistorier;
    }

    public TicketRuler getTicketRuler() {
        if (this.ticketRuler == null) {
            ticketRuler = new TicketRuler(getCustomerID());
        }
        return ticketRuler;
    }

    public TicketAttacher getTicketAttacher() {
        if (this.ticketAttacher == null) {
            ticketAttacher = new TicketAttacher(getCustomerID());
        }
        return ticketAttacher;
    }

    public TicketCustomAttributer getTicketCustomAttributer() {
        if (this.ticketCustomAttributer == null) {
            ticketCustomAttributer = new TicketCustomAttributer(getCustomerID());
        }
        return ticketCustomAttributer;
    }

    public Ticket addTicket(Ticket ticket, User operator) {
        return addTicket(ticket, operator, false);
    }

    public Ticket addTicket(Ticket ticket, User operator, boolean isEmail) {
        // A null result from the writer means the insert did not happen. In that case the method
        // returns null before any history, rule or index step runs.
        Ticket addedTicket = getTicketWriter().addTicket(ticket, isEmail);
        if (addedTicket == null) return null;

        // The history is built from the stored ticket, so it carries the ID assigned by the
        // writer. The rules then receive it with the CREATED trigger.
        TicketHistory ticketHistory = getTicketHistorier().createTicketHistory(addedTicket, operator);
        getTicketHistorier().addTicketHistory(ticketHistory);

        boolean updated = getTicketRuler().applyRules(addedTicket, ticketHistory, TicketRule.Trigger.CREATED);

        if (updated) {
            // The save goes through the DaoManager's TicketDao for this same customer. It runs as
            // User.RULE with applyRule false, so the UPDATED rules are not evaluated a second time
            // for the rule's own change.
            addedTicket = DaoManager.getInstance().getTicketDao(getCustomerID()).editTicket(addedTicket, User.RULE, false);
        }

        // A new ticket linked to a Problem that is already closed is closed right away. For
        // example, linking to problem 42 whose type ID is 1 and status ID is 3 triggers a
        // SET_STATUS action. That action is applied to the ID of the ticket passed in.
        if (ticket.getLinkedProblemID() > 0) {
            Ticket problemTicket = getTicketSummary(ticket.getLinkedProblemID());
            if (problemTicket != null) {
                if (problemTicket.getType().getID() == 1L && problemTicket.getStatus().getID() == 3L) {
                    TicketStatus status = new TicketStatus();
                    status.setID(3L);
                    status.setCustomerID(getCustomerID());
                    TicketsEditCondition cond = new TicketsEditCondition();
                    TicketRuleAction action = new TicketRuleAction();
                    action.setAction(TicketRuleAction.Action.SET_STATUS);
                    action.setValue(status);
                    cond.addAction(action);
                    // The name is set after the action is added. The action holds this same status
                    // object, so editTickets still sees the name.
                    status.setName("closed");
                    this.editTickets(new long[]{ticket.getID()}, cond, operator);
                }
            }
        }

        // The ticket returned here is indexed, which may be the rule-edited copy rather than the
        // first insert result.
        TicketFile.index(addedTicket);

        return addedTicket;
    }

    public Ticket editTicket(Ticket ticket, User operator) {
        return this.editTicket(ticket, operator, true);
    }

    public Ticket editTicket(Ticket ticket, User operator, boolean applyRule) {
        // The stored copy is read before the write so the history records old against new values.
        // If the order were reversed, the history would compare the ticket with itself.
        Ticket originalTicket = getTicket(ticket.getID(), operator);
        TicketHistory ticketHistory = getTicketHistorier()
            .createTicketHistory(originalTicket, ticket, operator, TicketHistory.Action.UPDATE);
        // The history is stored only after the writer returns, but it was built from the pre-write
        // state.
        Ticket retTicket = getTicketWriter().editTicket(ticket, operator);
        getTicketHistorier().addTicketHistory(ticketHistory);

        if (applyRule) {
            // The rules get the ticket as the caller passed it, together with the UPDATED trigger.
            // If they report a change, the writer's result is saved again as User.RULE with rules
            // off. That second save writes its own history entry but stops there.
            boolean updated = getTicketRuler().applyRules(ticket, ticketHistory, TicketRule.Trigger.UPDATED);

            if (updated) {
                retTicket = this.editTicket(retTicket, User.RULE, false);
            }
        }

        // Only a Problem ticket (type 1) being saved with status 3 closes its linked tickets. The
        // cascade is not forced, so closeLinkedTickets checks the status again. The status is read
        // whenever the type is 1, so a Problem ticket passed here must carry a status.
        if (ticket.getType() != null && ticket.getType().getID() == 1L && ticket.getStatus().getID() == 3L) {
            closeLinkedTickets(ticket, operator, false);
        }

        TicketFile.index(retTicket);

        return retTicket;
    }

    /**
     * Closes all tickets linked to a problem when the problem is closed, or regardless of its status when forced.
     */
    private void closeLinkedTickets(Ticket problem, User operator, boolean force) {
        // Even when forced, the ticket must be a Problem with a non-null status. force only skips
        // the requirement that the status is already 3.
        if (problem.getType() != null && problem.getType().getID() == 1L && problem.getStatus() != null &&
            (problem.getStatus().getID() == 3L || force)) {
            // All linked tickets are collected into an ID array. They are then closed in one bulk
            // edit that records history and runs rules for each of them.
            List<Ticket> linkedTickets = this.getTicketReader().getAllLinkedTickets(problem.getID(), true);
            long[] ids = new long[linkedTickets.size()];
            for (int i = 0, j = linkedTickets.size(); i < j; i++) {
                ids[i] = linkedTickets.get(i).getID();
            }

            TicketsEditCondition cond = new TicketsEditCondition();

            // Status 3 named "closed" is the same value closeTicket and addTicket build, so this
            // close records the same kind of history as a manual close.
            TicketStatus status = new TicketStatus();
            status.setID(3L);
            status.setCustomerID(getCustomerID());
            status.setName("closed");
            TicketRuleAction action = new TicketRuleAction();
            action.setAction(TicketRuleAction.Action.SET_STATUS);
            action.setValue(status);
            cond.addAction(action);

            // This bulk edit can call closeLinkedTickets again for any linked ticket that is
            // itself a Problem, which cascades the close down the chain.
            this.editTickets(ids, cond, operator);
        }
    }

    public int searchTickets(SimplePagingConfig pagingConfig, List<Ticket> tickets, TicketSearchCondition condition) {
        // Fills the caller's list with the matching page and returns the count reported by the
        // reader. The filter and appointment searches below use the same list-plus-count contract.
        return this.getTicketReader().searchTickets(pagingConfig, tickets, condition);
    }

    public int filterTickets(SimplePagingConfig pagingConfig, List<Ticket> tickets, TicketFilter filter) {
        return this.getTicketReader().filterTickets(pagingConfig, tickets, filter);
    }

    /**
     * Get appointment tickets
     *
     * @param pagingConfig paging config
     * @param tickets return tickets
     * @param condition search condition
     * @return tickets number
     */
    public int getAppointmentTickets(SimplePagingConfig pagingConfig, List<Ticket> tickets, TicketSearchCondition condition) {
        return this.getTicketReader().getAppointmentTickets(pagingConfig, tickets, condition);
    }

    public Ticket getTicket(long ticketID, User user) {
        return this.getTicketReader().getTicket(ticketID, user);
    }

    public List<TicketComment> getAllTicketComments(long ticketID, User user, boolean visibleOnly) {
        return this.getTicketCommenter().getAllTicketComments(ticketID, user, visibleOnly);
    }

    public int getTicketComments(long ticketID, List<TicketComment> comments, SimplePagingConfig pagingConfig) {
        return this.getTicketCommenter().getTicketComments(ticketID, comments, pagingConfig);
    }

    public List<TicketAttach> getTicketAttaches(long ticketID) {
        return this.getTicketAttacher().getTicketAttaches(ticketID);
    }

    public TicketAttach getTicketAttach(long ticketAttachID) {
        return this.getTicketAttacher().getTicketAttach(ticketAttachID);
    }

    public List<CommentAttach> getCommentAttaches(long commentID) {
        return getTicketAttacher().getCommentAttaches(commentID);
    }

    public CommentAttach getCommentAttach(long commentAttachID) {
        return getTicketAttacher().getCommentAttach(commentAttachID);
    }

    public CustomAttribute getCustomAttribute(long ticketCustomAttributeID) {
        return this.getTicketCustomAttributer().getCustomAttribute(ticketCustomAttributeID);
    }

    public CustomAttribute getCustomAttribute(String name) {
        return this.getTicketCustomAttributer().getCustomAttribute(name);
    }

    public int getCustomAttributes(SimplePagingConfig pagingConfig, List<CustomAttribute> customAttributes) {
        return this.getTicketCustomAttributer().getCustomAttributes(pagingConfig, customAttributes);
    }

    public CustomAttribute addCustomAttribute(CustomAttribute customAttribute) throws Exception {
        return this.getTicketCustomAttributer().addCustomAttribute(customAttribute);
    }

    public CustomAttribute updateCustomAttribute(CustomAttribute customAttribute) throws Exception {
        return this.getTicketCustomAttributer().updateCustomAttribute(customAttribute);
    }

    public List<CustomAttribute> getAllCustomAttributes(boolean includeInactive) {
        return this.getTicketCustomAttributer().getAllCustomAttributes(includeInactive);
    }

    public boolean removeCustomAttribute(CustomAttribute ticketCustomAttribute) {
        return this.getTicketCustomAttributer().removeCustomAttribute(ticketCustomAttribute);
    }

    public boolean chooseBestAnswer(TicketComment comment) {
        return this.getTicketCommenter().chooseBestAnswer(comment);
    }

    public boolean deleteTicket(Ticket ticket, boolean checkSpam) {

        // FAQ references to the ticket are cleared before deleting, whichever branch runs next.
        DaoManager.getInstance().getFAQDao(getCustomerID()).resetFAQTicketID(ticket.getID());

        // With checkSpam set, a ticket marked as spam leads to deleting its creator through the
        // user DAO instead of the ticket itself. The boolean from that call is returned.
        if (ticket.getMarkAs() == Ticket.SPAM_MARKAS && checkSpam) {
            return DaoManager.getInstance().getUserDao(getCustomerID()).deleteUser(ticket.getCreator());
        } else {
            return getTicketWriter().deleteTicket(ticket.getID());
        }
    }

    public boolean deleteTickets(List<Ticket> tickets, boolean checkSpam) {
        List<Long> ticketIDs = new ArrayList<Long>();
        List<User> spamUsers = new ArrayList<User>();

        for (Ticket ticket : tickets) {
            if (ticket.getMarkAs() == Ticket.SPAM_MARKAS && checkSpam) {
                // Each creator is added once; contains relies on User equality to skip repeats
                // across several spam tickets from the same requester.
                if (!spamUsers.contains(ticket.getCreator())) {
                    spamUsers.add(ticket.getCreator());
                }
            }
            // Every ticket ID is collected, spam or not, so FAQ references are cleared for the
            // whole list.
            ticketIDs.add(ticket.getID());
        }

        DaoManager.getInstance().getFAQDao(getCustomerID()).resetFAQTicketIDs(ticketIDs);

        // When at least one spam creator was found, only deleteUsers is called and its result is
        // returned. In that case the writer's deleteTickets is not called for any ticket in the
        // list.
        if (spamUsers.size() > 0) {
            return DaoManager.getInstance().getUserDao(getCustomerID()).deleteUsers(spamUsers);
        } else {
            return getTicketWriter().deleteTickets(ticketIDs);
        }
    }

    public boolean reportSpams(List<Ticket> tickets) {
        List<Long> ticketIDs = new ArrayList<Long>();

        for (Ticket ticket : tickets) {
            // Tickets already marked as spam and Problem tickets (type 1) are left out, so only
            // the remaining IDs reach the writer. The type is read for every ticket not marked as
            // spam, so those tickets must carry a type.
            if (ticket.getMarkAs() != Ticket.SPAM_MARKAS && ticket.getType().getID() != 1L) {
                ticketIDs.add(ticket.getID());
            }
        }

        return getTicketWriter().reportSpams(ticketIDs);
    }

    public boolean updateMarks(List<Ticket> tickets) {
        return getTicketWriter().updateMarks(tickets);
    }

    public boolean empty(final short markAs) {
        return getTicketWriter().empty(markAs);
    }

    public boolean clearExpiredTickets(final short markAs, final int olderThanDays) {
        return getTicketWriter().clearExpiredTickets(markAs, olderThanDays);
    }

    public boolean setCommentVisible(long commentID) {
        return getTicketCommenter().setCommentVisible(commentID);
    }

    public List<TicketHistory> getTicketHistory(long ticketID) {
        return getTicketHistorier().getTicketHistory(ticketID);
    }

    public List<TicketHistory> getTicketHistory(Ticket ticket) {
        return getTicketHistorier().getTicketHistory(ticket);
    }

    public List<TicketType> getTicketTypes() {
        return getTicketTyper().getTicketTypes();
    }

    public int getTicketTypes(SimplePagingConfig pagingConfig, List<TicketType> types) {
        return getTicketTyper().getTicketTypes(pagingConfig, types);
    }

    public TicketType addTicketType(TicketType ticketType) {
        return getTicketTyper().addTicketType(ticketType);
    }

    public List<TicketType> getAllTicketTypes(User user) {
        return getTicketTyper().getAllTicketTypes(user);
    }

    public boolean deleteTicketType(long typeID) {
        return getTicketTyper().deleteTicketType(typeID);
    }

    public Ticket getTicketSummary(long ticketID) {
        return this.getTicketReader().getTicketSummary(ticketID);
    }

    public Ticket getProblem(long ticketID, User operator) {
        return this.getTicketReader().getProblem(ticketID, operator);
    }

    public boolean linkToProblem(Ticket problem, User operator) {
        // The history entry, flagged true for linking, is stored before the writer runs. It is
        // therefore recorded even if linkToProblem returns false.
        TicketHistory ticketHistory = getTicketHistorier().createLinkToProblemHistory(problem, operator, true);
        getTicketHistorier().addTicketHistory(ticketHistory);

        return this.getTicketWriter().linkToProblem(problem, operator);
    }

    public boolean detachProblem(Ticket ticket, User operator) {
        // The same history call with false records the detach. As with linking, it is stored
        // before the write.
        TicketHistory ticketHistory = getTicketHistorier().createLinkToProblemHistory(ticket, operator, false);
        getTicketHistorier().addTicketHistory(ticketHistory);
        return this.getTicketWriter().detachProblem(ticket);
    }

    public int getLinkedTickets(SimplePagingConfig pagingConfig, List<Ticket> tickets) {
        return this.getTicketReader().getLinkedTickets(pagingConfig, tickets);
    }

    public TicketComment replyTicket(TicketComment comment) {
        if (comment == null) return null;

        // A null comment returns null before any history is written. After that, the commenter is
        // used both as the history author and as the user the ticket is read for.
        TicketHistory ticketHistory = getTicketHistorier().createAddCommentHistory(comment, comment.getCommenter());
        getTicketHistorier().addTicketHistory(ticketHistory);

        // The comment text is put on the COMMENT history item as its new value, so the rules
        // evaluated below can match on the reply content.
        TicketHistoryItem historyItem = ticketHistory.getHistoryItem(Ticket.Property.COMMENT);
        if (historyItem != null) {
            historyItem.setNewValue(comment.getContent());
        }

        Ticket ticket = getTicket(comment.getTicketID(), comment.getCommenter());
        // The rules run before the comment itself is stored. The comment is saved by
        // addTicketComment only after any rule edit has finished.
        boolean updated = getTicketRuler().applyRules(ticket, ticketHistory, TicketRule.Trigger.UPDATED);

        if (updated) {
            this.editTicket(ticket, User.RULE, false);
        }

        return getTicketCommenter().addTicketComment(comment);
    }

    public TicketComment updateTicketComment(TicketComment comment) {
        if (comment == null) return null;

        // This follows the same order as replyTicket. The history is built and stored, the comment
        // text is set as the item's new value, the rules run, and the comment is written last.
        TicketHistory ticketHistory = getTicketHistorier().createUpdateCommentHistory(comment, comment.getCommenter());
        getTicketHistorier().addTicketHistory(ticketHistory);

        TicketHistoryItem historyItem = ticketHistory.getHistoryItem(Ticket.Property.COMMENT);
        if (historyItem != null) {
            historyItem.setNewValue(comment.getContent());
        }

        Ticket ticket = getTicket(comment.getTicketID(), comment.getCommenter());
        boolean updated = getTicketRuler().applyRules(ticket, ticketHistory, TicketRule.Trigger.UPDATED);

        if (updated) {
            this.editTicket(ticket, User.RULE, false);
        }

        return getTicketCommenter().updateTicketComment(comment);
    }


    public List<String> getTicketCcs(long ticketID) {
        return this.getTicketReader().getTicketCcs(ticketID);
    }

    public int getTicketRules(SimplePagingConfig pagingConfig, List<RuleBase> rules, short type) {
        return this.getTicketRuler().getTicketRules(pagingConfig, rules, type);
    }

    public RuleBase addTicketRule(RuleBase rule) {
        return this.getTicketRuler().addTicketRule(rule);
    }

    public RuleBase getTicketRule(long ruleID) {
        return this.getTicketRuler().getTicketRule(ruleID);
    }

    public boolean deleteTicketRule(long ruleID) {
        return this.getTicketRuler().deleteTicketRule(ruleID);
    }

    public boolean deleteTicketRules(long[] ruleIDs) {
        return this.getTicketRuler().deleteTicketRules(ruleIDs);
    }

    public boolean unreportSpams(List<Ticket> tickets) {
        List<Long> ticketIDs = new ArrayList<Long>();
        for (Ticket ticket : tickets) {
            // Only tickets currently marked as spam are passed on; all others are skipped.
            if (ticket.getMarkAs() != Ticket.SPAM_MARKAS) continue;
            ticketIDs.add(ticket.getID());
        }
        return getTicketWriter().unreportSpams(ticketIDs);
    }

    public boolean pickupTicket(long ticketID, User operator) {
        // The single ID is wrapped in an array so it follows the bulk path, with its history,
        // rules and assignment to the operator.
        long[] ticketIDs = new long[]{ticketID};

        return pickupTickets(ticketIDs, operator);
    }

    public boolean closeTicket(long ticketID, User operator) {
        long[] ticketIDs = new long[]{ticketID};
        TicketsEditCondition cond = new TicketsEditCondition();

        // Status 3 named "closed" is applied through editTickets. Closing a Problem this way also
        // closes its linked tickets.
        TicketStatus status = new TicketStatus();
        status.setID(3L);
        status.setName("closed");
        status.setCustomerID(getCustomerID());

        TicketRuleAction action = new TicketRuleAction();
        action.setAction(TicketRuleAction.Action.SET_STATUS);
        action.setValue(status);

        cond.addAction(action);

        return editTickets(ticketIDs, cond, operator);
    }

    public boolean pickupTickets(long[] ticketIDs, User operator) {
        TicketsEditCondition cond = new TicketsEditCondition();

        TicketRuleAction action = new TicketRuleAction();
        action.setAction(TicketRuleAction.Action.ASSIGN_TO);
        // The operator becomes the assignee and is also recorded as the user making the edit.
        action.setValue(operator);

        cond.addAction(action);

        return editTickets(ticketIDs, cond, operator);
    }

    public boolean reopenTicket(long ticketID) {
        return getTicketWriter().reopenTicket(ticketID);
    }

    public boolean resolveTicket(long ticketID, User operator) {
        // The summary is read before the resolve write, so the history has the old status; the rules
        // receive the copy read after it. If the write fails, no history is recorded and false is returned.
        Ticket ticket = getTicketSummary(ticketID);


        if (getTicketWriter().resolveTicket(ticketID)) {
            TicketHistory ticketHistory = getTicketHistorier().createResolveTicketHistory(ticket, operator);
            getTicketHistorier().addTicketHistory(ticketHistory);
            ticket = getTicketSummary(ticketID);

            boolean updated = getTicketRuler().applyRules(ticket, ticketHistory, TicketRule.Trigger.UPDATED);
            if (updated) {
                // Unlike the other rule-triggered saves in this class, this save runs as the
                // operator rather than User.RULE. Rules are still turned off for it.
                editTicket(ticket, operator, false);
            }
            return true;
        }
        return false;
    }

    public boolean editTickets(long[] ids, TicketsEditCondition cond, User user) {
        // Summaries are read before the write. Each history, and the cascade check further down,
        // therefore sees each ticket's status from before the edit.
        List<Ticket> tickets = this.getTicketReader().getTicketsSummary(ids);

        Map<Long, TicketHistory> ticketHistories = getTicketHistorier().createEditTicketsHistory(tickets, cond, user);
        // All histories are stored before the bulk write, and they remain stored even when the
        // write returns false.
        getTicketHistorier().addTicketHistories(new ArrayList<TicketHistory>(ticketHistories.values()));

        boolean ret = getTicketWriter().editTickets(ids, cond, user);

        if (ret) {
            for (Ticket toupdateTicket : tickets) {
                // Rules run only for tickets that have an entry in the history map. Each ticket is
                // read again after the write so the rules see its new state.
                TicketHistory history = ticketHistories.get(toupdateTicket.getID());
                if (history != null) {
                    Ticket ticket = getTicket(toupdateTicket.getID(), user);
                    boolean updated = getTicketRuler().applyRules(ticket, history, TicketRule.Trigger.UPDATED);

                    if (updated) {
                        editTicket(ticket, User.RULE, false);
                    }
                }

                // Linked tickets are closed with force when this edit sets status 3 and the ticket
                // was not closed before, or when it is a Problem. For example, a Request ticket
                // that was already closed is skipped, while an already closed Problem still
                // cascades. closeLinkedTickets then acts only on Problem tickets.
                if (cond.getStatus() != null && cond.getStatus().getID() == 3L &&
                    (toupdateTicket.getStatus().getID() != 3L || toupdateTicket.getType().getID() == 1L)) {
                    closeLinkedTickets(toupdateTicket, user, true);
                }
            }
        }

        return ret;
    }

    public List<TicketStatus> getTicketStatuses(User user) {
        return this.getTicketReader().getTicketStatuses(user);
    }

    public boolean assignTickets(long[] ticketIDs, User user, User operator) {
        TicketsEditCondition cond = new TicketsEditCondition();

        TicketRuleAction action = new TicketRuleAction();
        action.setAction(TicketRuleAction.Action.ASSIGN_TO);
        // The ticket is assigned to operator, and the edit is recorded under the user passed as
        // the second argument.
        action.setValue(operator);

        cond.addAction(action);

        return editTickets(ticketIDs, cond, user);
    }

    public void closeSolvedTickets() {
        this.getTicketWriter().closeSolvedTickets();
    }

    public Map<Date, Integer> getTicketAppointments(long startTime, long endTime, TicketAppointment.Type type, User user) {
        return this.getTicketReader().getTicketAppointments(startTime, endTime, type, user);
    }

    public boolean removeTicketAttachments(List<Attach> attaches) {
        return getTicketAttacher().removeTicketAttachments(attaches);
    }

    public boolean removeCommentAttachments(List<Attach> attaches) {
        return getTicketAttacher().removeCommentAttachments(attaches);
    }

    public boolean removeTicketComment(TicketComment comment) {
        // comment is read without a null check, so callers must pass a non-null comment. Its text
        // is set as the old value of the COMMENT item, and the rules run before the comment is
        // removed.
        TicketHistory ticketHistory = getTicketHistorier().createDeleteCommentHistory(comment, comment.getCommenter());
        getTicketHistorier().addTicketHistory(ticketHistory);

        TicketHistoryItem historyItem = ticketHistory.getHistoryItem(Ticket.Property.COMMENT);
        if (historyItem != null) {
            historyItem.setOldValue(comment.getContent());
        }

        Ticket ticket = getTicket(comment.getTicketID(), comment.getCommenter());
        boolean updated = getTicketRuler().applyRules(ticket, ticketHistory, TicketRule.Trigger.UPDATED);

        if (updated) {
            this.editTicket(ticket, User.RULE, false);
        }

        return getTicketCommenter().removeTicketComment(comment);
    }

    public void updateTicketLastModifiedDate(long ticketID, Connection con) throws SQLException {
        // Runs on the caller's connection and neither commits nor closes it. The caller owns the
        // transaction, and the timestamp is the current JVM time.
        PreparedStatement pst = con.prepareStatement("UPDATE fm_ticket SET LAST_MODIFIED_DATE_C=? WHERE ID_C=?");
        pst.setTimestamp(1, new Timestamp(Calendar.getInstance().getTime().getTime()));
        pst.setLong(2, ticketID);
        pst.executeUpdate();
        pst.close();
    }

    static public String replaceTokens(String body, Ticket ticket, User user) throws IOException {
        return replaceTokens(body, ticket, user, false);
    }

    static public String replaceTokens(String body, Ticket ticket, User user, boolean shrinkDescription) throws IOException {
        // A null body returns null and a null ticket returns the body unchanged. In both cases no
        // template evaluation happens.
        if (body == null) return null;
        if (ticket == null) return body;

        VelocityContext context = new VelocityContext();
        context.put("subject", ticket.getSubject());
        if (shrinkDescription) {
            // With shrinkDescription set, $description renders as an empty string instead of the
            // ticket text.
            context.put("description", "");
        } else {
            context.put("description", ticket.getDescription());
        }
        context.put("category", ticket.getCategory() == null ? "" : ticket.getCategory().getCategory());
        context.put("sub_category", ticket.getSubCategory() == null ? "" : ticket.getSubCategory().getCategory());
        context.put("create_date", ticket.getCreateDate() + "");
        context.put("due_date", ticket.getDueDate() == null ? "" : ticket.getDueDate() + "");
        // The creator is read without a null check, so the ticket must carry one. Optional fields
        // such as the assignee fall back to empty strings, and display names fall back to the
        // login name.
        context.put("requester", ticket.getCreator().getName());
        context.put("assignee", ticket.getAssignTech() == null ? "" : ticket.getAssignTech().getName());
        context.put("assignee_full_name", ticket.getAssignTech() == null ? "" : ticket.getAssignTech().getDisplayName() == null ? ticket.getAssignTech().getName() : ticket.getAssignTech().getDisplayName());
        context.put("assignee_email", ticket.getAssignTech() == null || ticket.getAssignTech().getPrimaryEmail() == null ? "" : ticket.getAssignTech().getPrimaryEmail().getEmail());
        context.put("assignee_phone", ticket.getAssignTech() == null ? "" : ticket.getAssignTech().getPhone() == null ? "" : ticket.getAssignTech().getPhone());
        context.put("current_user", user == null ? "" : user.getName());
        context.put("current_user_full_name", user == null ? "" : user.getDisplayName() == null ? user.getName() : user.getDisplayName());
        context.put("current_user_email", user == null || user.getPrimaryEmail() == null ? "" : user.getPrimaryEmail().getEmail());
        context.put("current_user_phone", user == null ? "" : user.getPhone() == null ? "" : user.getPhone());
        if (ticket.getStatus() == null) {
            // A ticket with no status renders $status as "open".
            context.put("status", "open");
        } else {
            context.put("status", ticket.getStatus().getName());
        }
        context.put("ticket_id", ticket.getID());
        context.put("ticket_type", ticket.getType() == null ? "" : getTypeLabel(ticket.getType()));
        context.put("priority", getPriorityLabel(ticket.getPriority()));

        StringWriter writer = new StringWriter();
        // Evaluates the body as a Velocity template against the context above. For example, "Hi
        // $requester, #$ticket_id is $status" with requester admin, ID 42 and status closed
        // becomes "Hi admin, #42 is closed". The "velocity_convert" string is the log tag Velocity
        // reports errors under.
        Velocity.evaluate(context, writer, "velocity_convert", body);

        return writer.toString();
    }

    static private String getTypeLabel(TicketType type) {
        // Type IDs 0 and 1 have fixed labels. Any other type shows its own stored name, so a type
        // with ID 5 named "Change" renders as "Change".
        if (type.getID() == 0L) {
            return "Request";
        } else if (type.getID() == 1L) {
            return "Problem";
        } else {
            return type.getName();
        }
    }

    static private String getPriorityLabel(short priority) {
        // Priorities 0 to 3 map to Low, Normal, High and Urgent. Any other value, such as 7,
        // renders as an empty string.
        switch (priority) {
            case 0:
                return "Low";
            case 1:
                return "Normal";
            case 2:
                return "High";
            case 3:
                return "Urgent";
            default:
                return "";
        }
    }


    public boolean ticketClosed(long ticketID) {
        return this.getTicketReader().ticketClosed(ticketID);
    }

    public String storeNotificationRules(NotificationRules rules) {
        return this.getTicketRuler().storeNotificationRules(rules);
    }

    public NotificationRules getNotificationRules() {
        return this.getTicketRuler().getNotificationRules();
    }

    public TimeSpent modifyCommentSpendTime(TimeSpent timeSpent) {
        return this.getTicketCommenter().modifyCommentSpendTime(timeSpent);
    }

    public List<TimeSpent> getTimeSpendHistory(TicketComment comment) {
        return this.getTicketCommenter().getTimeSpendHistory(comment);
    }

    public TicketComment getTicketComment(long commentID) {
        return this.getTicketCommenter().getTicketComment(commentID);
    }
    /**
     * timeZoneOffset is passed through unchanged to the reader, which works out the per-label
     * totals for this user.
     */
    public int[] getLabelNumTotal(User user, long timeZoneOffset) {
        return this.getTicketReader().getLabelNumTotal(user, timeZoneOffset);
    }
}
