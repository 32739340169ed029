/*
 * Builds TicketHistory objects that describe ticket changes, and stores and reads them back. The
 * create methods turn a new ticket, an edited pair, a bulk edit, a comment action or a problem
 * link into a history with one item per recorded property. Values are compared as text produced by
 * values(), which may look status and type names up in the database. Nothing is written until the
 * caller passes the result to addTicketHistory or addTicketHistories, and getTicketHistory
 * rebuilds histories and their items from one joined query.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistoryItem;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The history of tickets: one fm_ticket_history row per change (with the ticket's status after it)
 * and one fm_ticket_history_item row per property changed, old and new value as text (names for
 * status, type, category, group and users).
 */
public class TicketHistorier extends Dao4Customer {
    private static Log _logger = LogFactory.getLog(TicketHistorier.class);

    public TicketHistorier(long customerID) {
        super(customerID);
    }

    /**
     * The date is set to now here; items are added afterwards with addItem.
     */
    private TicketHistory newHistory(long ticketID, long status, User operator, TicketHistory.Action action) {
        TicketHistory history = new TicketHistory();
        history.setTicketID(ticketID);
        history.setStatus(status);
        history.setOperator(operator);
        history.setAction(action);
        history.setDate(new Date());
        return history;
    }

    /**
     * Each item repeats its history's action name as its act, so the history's action must be set
     * before any item is added.
     */
    private static void addItem(TicketHistory history, Ticket.Property property, String oldValue, String newValue) {
        TicketHistoryItem item = new TicketHistoryItem();
        item.setAct(history.getAction().getName());
        item.setProperty(property);
        item.setOldValue(oldValue);
        item.setNewValue(newValue);
        history.getHistoryItems().add(item);
    }

    /**
     * Null-safe equality: two nulls are equal, while a null and a value are not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The text of each recorded property of the ticket. */
    private Map<Ticket.Property, String> values(Ticket ticket) {
        // Every value becomes text. Priority 3 becomes "3" and is never null, and a due date uses
        // Timestamp.toString in the form yyyy-mm-dd hh:mm:ss.fffffffff. A linked problem id of 0
        // or less counts as none.
        Map<Ticket.Property, String> values = new HashMap<Ticket.Property, String>();
        values.put(Ticket.Property.SUBJECT, ticket.getSubject());
        values.put(Ticket.Property.STATUS, statusName(ticket.getStatus()));
        values.put(Ticket.Property.PRIORITY, String.valueOf(ticket.getPriority()));
        values.put(Ticket.Property.CATEGORY, ticket.getCategory() == null ? null : ticket.getCategory().getCategory());
        values.put(Ticket.Property.SUB_CATEGORY, ticket.getSubCategory() == null ? null : ticket.getSubCategory().getCategory());
        values.put(Ticket.Property.GROUP, ticket.getGroup() == null ? null : ticket.getGroup().getName());
        values.put(Ticket.Property.ASSIGNED_TO, ticket.getAssignees());
        values.put(Ticket.Property.REQUEST_TYPE, typeName(ticket.getType()));
        values.put(Ticket.Property.FROM, ticket.getFrom());
        values.put(Ticket.Property.CREATOR, ticket.getCreator() == null ? null : ticket.getCreator().getName());
        values.put(Ticket.Property.DUE_DATE, ticket.getDueDate() == null ? null : new Timestamp(ticket.getDueDate().getTime()).toString());
        values.put(Ticket.Property.LINKED_PROBLEM, ticket.getLinkedProblemID() > 0 ? String.valueOf(ticket.getLinkedProblemID()) : null);
        values.put(Ticket.Property.DESCRIPTION, ticket.getDescription());
        return values;
    }

    /**
     * Fixes the order in which items are added, since the HashMap from values() has no order of
     * its own. COMMENT is not listed and is recorded only by the comment methods.
     */
    private static final Ticket.Property[] RECORDED = {Ticket.Property.SUBJECT, Ticket.Property.STATUS, Ticket.Property.PRIORITY,
        Ticket.Property.CATEGORY, Ticket.Property.SUB_CATEGORY, Ticket.Property.GROUP, Ticket.Property.ASSIGNED_TO,
        Ticket.Property.REQUEST_TYPE, Ticket.Property.FROM, Ticket.Property.CREATOR, Ticket.Property.DUE_DATE,
        Ticket.Property.LINKED_PROBLEM, Ticket.Property.DESCRIPTION};

    /**
     * The sql must take the id as its only placeholder and return the name as its first column.
     * The result is null when no row matches or the query fails.
     */
    private String lookupName(String sql, long id) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, id);
            rs = pstmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return null;
    }

    private String statusName(TicketStatus status) {
        if (status == null) return null;
        // A name already on the object avoids a database lookup; only a status carrying just its
        // id costs a query.
        if (status.getName() != null) return status.getName();
        return lookupName("SELECT name_c FROM fm_status WHERE id_c=?", status.getID());
    }

    private String typeName(TicketType type) {
        if (type == null) return null;
        if (type.getName() != null) return type.getName();
        return lookupName("SELECT name_c FROM fm_ticket_type WHERE id_c=?", type.getID());
    }

    private long currentStatus(long ticketID) {
        Ticket ticket = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketReader().getTicketSummary(ticketID);
        // Returns 0 when the ticket cannot be read; a ticket that is read is expected to carry a
        // status.
        return ticket == null ? 0 : ticket.getStatus().getID();
    }

    /** The creation: one item for each property the new ticket has. */
    public TicketHistory createTicketHistory(Ticket ticket, User operator) {
        // A ticket without a status is recorded with status 0.
        TicketHistory history = newHistory(ticket.getID(), ticket.getStatus() == null ? 0 : ticket.getStatus().getID(),
            operator, TicketHistory.Action.CREATE);
        Map<Ticket.Property, String> values = values(ticket);
        for (Ticket.Property property : RECORDED) {
            // Only properties that are set get an item, each with no old value. For example, a
            // ticket with subject "Printer" and priority 2 but no category gets SUBJECT "Printer"
            // and PRIORITY "2", and nothing for CATEGORY.
            if (values.get(property) != null) {
                addItem(history, property, null, values.get(property));
            }
        }
        return history;
    }

    /** An edit: one item for each property that differs between the stored and the edited ticket. */
    public TicketHistory createTicketHistory(Ticket original, Ticket edited, User operator, TicketHistory.Action action) {
        TicketHistory history = newHistory(edited.getID(), edited.getStatus() == null ? 0 : edited.getStatus().getID(),
            operator, action);
        Map<Ticket.Property, String> oldValues = values(original);
        Map<Ticket.Property, String> newValues = values(edited);
        for (Ticket.Property property : RECORDED) {
            // an edit without a description keeps the stored one
            if (property == Ticket.Property.DESCRIPTION && newValues.get(property) == null) continue;
            // For example, priority changed from 2 to 3 gives one PRIORITY item with "2" and "3".
            // Two statuses with the same name count as unchanged, because only their text is
            // compared.
            if (!same(oldValues.get(property), newValues.get(property))) {
                addItem(history, property, oldValues.get(property), newValues.get(property));
            }
        }
        return history;
    }

    /** A bulk edit: a history for each ticket that the actions change, by ticket id. */
    public Map<Long, TicketHistory> createEditTicketsHistory(List<Ticket> tickets, TicketsEditCondition cond, User operator) {
        Map<Long, TicketHistory> histories = new HashMap<Long, TicketHistory>();
        for (Ticket ticket : tickets) {
            TicketStatus newStatus = cond.getStatus();
            // The row's status is the one the bulk edit sets, or the ticket's own status when the
            // edit sets none.
            long status = newStatus == null ? ticket.getStatus().getID() : newStatus.getID();
            TicketHistory history = newHistory(ticket.getID(), status, operator, TicketHistory.Action.UPDATE);
            for (TicketRuleAction action : cond.getActions()) {
                // Expects cond.getStatus() to be set whenever a SET_STATUS action is present;
                // statuses are compared by id here.
                if (action.getAction() == TicketRuleAction.Action.SET_STATUS) {
                    if (ticket.getStatus().getID() != newStatus.getID()) {
                        addItem(history, Ticket.Property.STATUS, statusName(ticket.getStatus()), statusName(newStatus));
                    }
                } else if (action.getAction() == TicketRuleAction.Action.ASSIGN_TO) {
                    // The action's value is expected to be a User, and the ticket's assignee text
                    // is compared with that user's name. Any other kind of action adds no item.
                    User tech = (User) action.getValue();
                    String oldValue = ticket.getAssignees();
                    if (!same(oldValue, tech.getName())) {
                        addItem(history, Ticket.Property.ASSIGNED_TO, oldValue, tech.getName());
                    }
                }
            }
            // Tickets that no action changes get no entry in the map.
            if (!history.getHistoryItems().isEmpty()) {
                histories.put(ticket.getID(), history);
            }
        }
        return histories;
    }

    /** Linking (the ticket carries the problem's id) or detaching the ticket's problem. */
    public TicketHistory createLinkToProblemHistory(Ticket ticket, User operator, boolean link) {
        Ticket stored = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketReader().getTicketSummary(ticket.getID());
        // The old value and the row's status come from the stored ticket, because the passed
        // ticket carries the new problem id. An item is added even when the value stays the same.
        TicketHistory history = newHistory(ticket.getID(), stored == null ? 0 : stored.getStatus().getID(), operator, TicketHistory.Action.UPDATE);
        String oldValue = stored == null || stored.getLinkedProblemID() <= 0 ? null : String.valueOf(stored.getLinkedProblemID());
        addItem(history, Ticket.Property.LINKED_PROBLEM, oldValue, link ? String.valueOf(ticket.getLinkedProblemID()) : null);
        return history;
    }

    public TicketHistory createAddCommentHistory(TicketComment comment, User operator) {
        // The row carries the ticket's status at this moment, read from the database.
        TicketHistory history = newHistory(comment.getTicketID(), currentStatus(comment.getTicketID()), operator, TicketHistory.Action.ADD_COMMENT);
        addItem(history, Ticket.Property.COMMENT, null, comment.getContent());
        return history;
    }

    public TicketHistory createUpdateCommentHistory(TicketComment comment, User operator) {
        TicketHistory history = newHistory(comment.getTicketID(), currentStatus(comment.getTicketID()), operator, TicketHistory.Action.UPDATE_COMMENT);
        // Only the new content is kept; the old value is null.
        addItem(history, Ticket.Property.COMMENT, null, comment.getContent());
        return history;
    }

    public TicketHistory createDeleteCommentHistory(TicketComment comment, User operator) {
        TicketHistory history = newHistory(comment.getTicketID(), currentStatus(comment.getTicketID()), operator, TicketHistory.Action.DEL_COMMENT);
        // The removed content is kept as the old value.
        addItem(history, Ticket.Property.COMMENT, comment.getContent(), null);
        return history;
    }

    /** The ticket (as read before) goes to status 2. */
    public TicketHistory createResolveTicketHistory(Ticket ticket, User operator) {
        // Both the row and the item use status 2. The item's new name comes from a database
        // lookup, because solved carries only the id.
        TicketHistory history = newHistory(ticket.getID(), 2, operator, TicketHistory.Action.UPDATE);
        TicketStatus solved = new TicketStatus();
        solved.setID(2);
        addItem(history, Ticket.Property.STATUS, statusName(ticket.getStatus()), statusName(solved));
        return history;
    }

    public void addTicketHistory(TicketHistory history) {
        List<TicketHistory> histories = new ArrayList<TicketHistory>();
        histories.add(history);
        addTicketHistories(histories);
    }

    /** The property repeated on the history row: status, else assignee, else the first item's. */
    private static int mainProperty(TicketHistory history) {
        // For example, items PRIORITY and ASSIGNED_TO give ASSIGNED_TO's id, and a history with no
        // items gives -1.
        if (history.getHistoryItem(Ticket.Property.STATUS) != null) return Ticket.Property.STATUS.getID();
        if (history.getHistoryItem(Ticket.Property.ASSIGNED_TO) != null) return Ticket.Property.ASSIGNED_TO.getID();
        return history.getHistoryItems().isEmpty() ? -1 : history.getHistoryItems().get(0).getProperty().getID();
    }

    public void addTicketHistories(List<TicketHistory> histories) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        PreparedStatement itemStmt = null;
        try {
            conn = getConnection();
            // Both statements are prepared once and reused for every history and every item.
            pstmt = conn.prepareStatement("INSERT INTO fm_ticket_history (ID_C, TICKET_ID_C, customer_id_c, DATE_C, STATUS_C, "
                + "PROPERTY_C, ACTION_C, OPERATOR_ID_C) VALUES (?,?,?,?,?,?,?,?)");
            itemStmt = conn.prepareStatement("INSERT INTO fm_ticket_history_item (HISTORY_ID_C, PROPERTY_C, ACT_C, OLD_VALUE_C, "
                + "NEW_VALUE_C) VALUES (?,?,?,?,?)");
            for (TicketHistory history : histories) {
                // Ids and dates are assigned on the caller's objects, so after the call each
                // history carries what was stored for it.
                if (history.getID() == -1L) {
                    history.setID(nextID());
                }
                if (history.getDate() == null) {
                    history.setDate(new Date());
                }
                pstmt.setLong(1, history.getID());
                pstmt.setLong(2, history.getTicketID());
                pstmt.setLong(3, getCustomerID());
                pstmt.setTimestamp(4, new Timestamp(history.getDate().getTime()));
                pstmt.setLong(5, history.getStatus());
                pstmt.setInt(6, mainProperty(history));
                pstmt.setString(7, history.getAction() == null ? null : history.getAction().getName());
                // A missing operator is stored as -1.
                pstmt.setLong(8, history.getOperator() == null ? -1 : history.getOperator().getId());
                pstmt.executeUpdate();
                for (TicketHistoryItem item : history.getHistoryItems()) {
                    itemStmt.setLong(1, history.getID());
                    itemStmt.setInt(2, item.getProperty().getID());
                    itemStmt.setString(3, item.getAct());
                    itemStmt.setString(4, item.getOldValue());
                    itemStmt.setString(5, item.getNewValue());
                    itemStmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // The first failure ends the loop; rows inserted before it are not undone here.
            _logger.error("", e);
        } finally {
            // itemStmt is closed with a null connection, so the connection itself is closed once,
            // together with pstmt.
            DBUtils.close(null, itemStmt, null);
            DBUtils.close(conn, pstmt, null);
        }
    }

    /** The ticket's history, oldest first, each with its items and its operator's name. */
    public List<TicketHistory> getTicketHistory(long ticketID) {
        List<TicketHistory> histories = new ArrayList<TicketHistory>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // Returns one row per item, or one row with null item columns for a history without
            // items. Ordering by date and then id keeps each history's rows next to each other.
            pstmt = conn.prepareStatement("SELECT h.ID_C, h.DATE_C, h.STATUS_C, h.ACTION_C, h.OPERATOR_ID_C, u.name_c, "
                + "i.PROPERTY_C, i.ACT_C, i.OLD_VALUE_C, i.NEW_VALUE_C FROM fm_ticket_history h "
                + "LEFT JOIN user_t u ON u.id_c=h.OPERATOR_ID_C AND u.customer_id_c=h.customer_id_c "
                + "LEFT JOIN fm_ticket_history_item i ON i.HISTORY_ID_C=h.ID_C "
                + "WHERE h.TICKET_ID_C=? AND h.customer_id_c=? ORDER BY h.DATE_C, h.ID_C, i.ID_C");
            pstmt.setLong(1, ticketID);
            pstmt.setLong(2, getCustomerID());
            rs = pstmt.executeQuery();
            TicketHistory history = null;
            while (rs.next()) {
                // A new ID_C starts a new history, and later rows with the same id only add items
                // to it.
                if (history == null || history.getID() != rs.getLong("ID_C")) {
                    history = new TicketHistory();
                    history.setID(rs.getLong("ID_C"));
                    history.setTicketID(ticketID);
                    history.setDate(rs.getTimestamp("DATE_C"));
                    history.setStatus(rs.getLong("STATUS_C"));
                    // An ACTION_C that matches no action name leaves the action null.
                    for (TicketHistory.Action action : TicketHistory.Action.values()) {
                        if (action.getName().equals(rs.getString("ACTION_C"))) history.setAction(action);
                    }
                    long operatorID = rs.getLong("OPERATOR_ID_C");
                    // The rule operator is recognised by its id alone. Any other operator is set
                    // only when its user row was found; otherwise the operator stays null.
                    if (operatorID == User.RULE.getId()) {
                        history.setOperator(User.RULE);
                    } else if (rs.getString("name_c") != null) {
                        User operator = new User();
                        operator.setId(operatorID);
                        operator.setName(rs.getString("name_c"));
                        history.setOperator(operator);
                    }
                    histories.add(history);
                }
                int property = rs.getInt("PROPERTY_C");
                // wasNull is checked after getInt because a missing item reads as 0; this skips
                // the null item row of a history without items.
                if (!rs.wasNull()) {
                    TicketHistoryItem item = new TicketHistoryItem();
                    // A property id that matches no Ticket.Property leaves the item's property
                    // null.
                    for (Ticket.Property p : Ticket.Property.values()) {
                        if (p.getID() == property) item.setProperty(p);
                    }
                    item.setAct(rs.getString("ACT_C"));
                    item.setOldValue(rs.getString("OLD_VALUE_C"));
                    item.setNewValue(rs.getString("NEW_VALUE_C"));
                    history.getHistoryItems().add(item);
                }
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return histories;
    }

    public List<TicketHistory> getTicketHistory(Ticket ticket) {
        return getTicketHistory(ticket.getID());
    }
}
