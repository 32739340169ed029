/*
 * Persists the tickets of one customer and keeps their side tables in step: fm_ticket holds the
 * fields, fm_ticket_assignee every assignee, and TicketFile the description file. addTicket and
 * editTicket build their SQL from TICKET_COLUMNS, fill those placeholders through the shared
 * bindTicket, and bind their id and customer values after them. Smaller changes go through the
 * static update helper, which binds the dao's customer id last so that a statement only touches
 * this customer's rows. Deletes remove the fm_ticket row first and clear the dependent tables and
 * files only when that succeeded.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.data.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Writes tickets of one customer: fm_ticket with its assignees (fm_ticket_assignee, the first one
 * also in ASSIGN_TO_C), the description file and the attachment rows; marks, statuses, problem links
 * and deletes.
 */
public class TicketWriter extends Dao4Customer {
    private static Log _logger = LogFactory.getLog(TicketWriter.class);

    /**
     * This order is the order in which bindTicket fills positions 1 to 14. addTicket and
     * editTicket put their own values at 15 onward, so adding a column means changing bindTicket,
     * those positions and the 19 placeholders of the INSERT.
     */
    private static final String[] TICKET_COLUMNS = {"SUBJECT_C", "STATUS_C", "PRIORITY_C", "TYPE_C", "CATEGORY_ID_C",
        "SUB_CATEGORY_ID_C", "group_id_c", "DUE_DATE_C", "LINKED_PROBLEM_ID_C", "FROM_C", "MARK_C", "ASSIGN_TO_C",
        "LAST_MODIFIED_DATE_C", "LAST_MODIFIED_BY_C"};

    public TicketWriter(long customerID) {
        super(customerID);
    }

    /**
     * The customer's TicketDao from DaoManager, used for attachments, comments and the
     * modified-date update.
     */
    private TicketDao getTicketDao() {
        return DaoManager.getInstance().getTicketDao(getCustomerID());
    }

    /** Binds the TICKET_COLUMNS values from 1 on. */
    private void bindTicket(PreparedStatement pstmt, Ticket ticket, User operator) throws SQLException {
        pstmt.setString(1, ticket.getSubject());
        // Missing references are stored as fixed values: status and type 0; category,
        // sub-category, group, assignee and operator -1.
        pstmt.setInt(2, ticket.getStatus() == null ? 0 : ticket.getStatus().getID());
        pstmt.setShort(3, ticket.getPriority());
        pstmt.setLong(4, ticket.getType() == null ? 0 : ticket.getType().getID());
        pstmt.setLong(5, ticket.getCategory() == null ? -1 : ticket.getCategory().getID());
        pstmt.setLong(6, ticket.getSubCategory() == null ? -1 : ticket.getSubCategory().getID());
        pstmt.setLong(7, ticket.getGroup() == null ? -1 : ticket.getGroup().getID());
        // A null due date is stored as SQL NULL.
        pstmt.setTimestamp(8, ticket.getDueDate() == null ? null : new Timestamp(ticket.getDueDate().getTime()));
        pstmt.setLong(9, ticket.getLinkedProblemID());
        pstmt.setString(10, ticket.getFrom());
        pstmt.setShort(11, ticket.getMarkAs());
        // Only the single ticket-level tech goes into ASSIGN_TO_C; the full set is written to
        // fm_ticket_assignee by writeAssignees.
        pstmt.setLong(12, ticket.getAssignTech() == null ? -1 : ticket.getAssignTech().getId());
        // getLastModifiedDate must not be null; addTicket and editTicket set it before binding.
        pstmt.setTimestamp(13, new Timestamp(ticket.getLastModifiedDate().getTime()));
        pstmt.setLong(14, operator == null ? -1 : operator.getId());
    }

    /**
     * Replaces the ticket's assignee rows: it deletes all the old ones, then inserts one row per
     * tech, so a null or empty set leaves the ticket with none. It runs on the caller's connection
     * and does not close it.
     */
    private void writeAssignees(Connection conn, long ticketID, HashSet<User> techs) throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement("DELETE FROM fm_ticket_assignee WHERE ticket_id_c=?");
        pstmt.setLong(1, ticketID);
        pstmt.executeUpdate();
        pstmt.close();
        if (techs == null) return;
        pstmt = conn.prepareStatement("INSERT INTO fm_ticket_assignee (ticket_id_c, user_id_c) VALUES (?,?)");
        try {
            for (User tech : techs) {
                pstmt.setLong(1, ticketID);
                pstmt.setLong(2, tech.getId());
                pstmt.executeUpdate();
            }
        } finally {
            pstmt.close();
        }
    }

    /**
     * Stores a new ticket of this customer (a new id when it has none; now as create date when it
     * has none; status open and type request by default) with its description, assignees,
     * attachments and comments. Null on an error.
     */
    public Ticket addTicket(Ticket ticket, boolean isEmail) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            // Only -1 means no id; any other value, 0 included, is stored as given.
            if (ticket.getID() == -1L) {
                ticket.setID(nextID());
            }
            // The customer id is always overwritten with this dao's.
            ticket.setCustomerID(getCustomerID());
            Date now = new Date();
            // A given create date is kept, while the last modified date is set to now in either
            // case.
            if (ticket.getCreateDate() == null) {
                ticket.setCreateDate(now);
            }
            ticket.setLastModifiedDate(now);
            // Status id 0 is the one reopenTicket sets back; the object is built here rather than
            // loaded.
            if (ticket.getStatus() == null) {
                TicketStatus status = new TicketStatus();
                status.setID(0);
                status.setCustomerID(getCustomerID());
                status.setName("open");
                ticket.setStatus(status);
            }
            // Type id 0 is the default request type that customer 0 holds in fm_ticket_type.
            if (ticket.getType() == null) {
                TicketType type = new TicketType();
                type.setID(0);
                ticket.setType(type);
            }
            conn = getConnection();
            StringBuilder sql = new StringBuilder("INSERT INTO fm_ticket (");
            for (String column : TICKET_COLUMNS) {
                sql.append(column).append(", ");
            }
            // These five columns follow the fourteen shared ones and are bound at 15 to 19.
            sql.append("ID_C, CUSTOMER_ID_C, USER_id_C, CREATE_DATE_C, LAST_COMMENT_BY_C) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            pstmt = conn.prepareStatement(sql.toString());
            // The modifier recorded is the ticket's last modifier, or its creator when there is
            // none.
            bindTicket(pstmt, ticket, ticket.getLastModifiedBy() != null ? ticket.getLastModifiedBy() : ticket.getCreator());
            pstmt.setLong(15, ticket.getID());
            pstmt.setLong(16, getCustomerID());
            pstmt.setLong(17, ticket.getCreator() == null ? -1 : ticket.getCreator().getId());
            pstmt.setTimestamp(18, new Timestamp(ticket.getCreateDate().getTime()));
            pstmt.setLong(19, ticket.getLastCommentBy() == null ? -1 : ticket.getLastCommentBy().getId());
            pstmt.executeUpdate();
            // The assignees are written on the same connection before it is closed.
            writeAssignees(conn, ticket.getID(), ticket.getAssignTechs());
            TicketFile.writeDescription(ticket);
        } catch (SQLException e) {
            // An SQL or file error logs and returns null before any attachment or comment is
            // added.
            _logger.error("", e);
            return null;
        } catch (IOException e) {
            _logger.error("", e);
            return null;
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        // Attachments and comments are added only after the connection is closed, through the
        // customer's TicketDao; their outcome does not change the returned ticket.
        getTicketDao().getTicketAttacher().addTicketAttach(ticket.getID(), ticket.getAttaches());
        if (ticket.getComments() != null) {
            for (TicketComment comment : ticket.getComments()) {
                // Each comment first gets the ticket's id, since the ticket may have been given
                // its id only above.
                comment.setTicketID(ticket.getID());
                getTicketDao().getTicketCommenter().addTicketComment(comment);
            }
        }
        return ticket;
    }

    /**
     * Saves the edited ticket's fields (and its assignees and description when it carries them);
     * gives the same ticket, null on an error.
     */
    public Ticket editTicket(Ticket ticket, User operator) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // Set before binding, since position 13 reads it.
            ticket.setLastModifiedDate(new Date());
            StringBuilder sql = new StringBuilder("UPDATE fm_ticket SET ");
            for (String column : TICKET_COLUMNS) {
                sql.append(column).append("=?, ");
            }
            // Drops the trailing ", " left by the loop.
            sql.setLength(sql.length() - 2);
            sql.append(" WHERE ID_C=? AND CUSTOMER_ID_C=?");
            pstmt = conn.prepareStatement(sql.toString());
            bindTicket(pstmt, ticket, operator);
            // The 14 SET placeholders put the id at 15 and the customer id at 16.
            pstmt.setLong(15, ticket.getID());
            pstmt.setLong(16, getCustomerID());
            // No changed row, because the id is missing or belongs to another customer, gives null
            // and skips the assignees and the description.
            if (pstmt.executeUpdate() == 0) {
                return null;
            }
            // A null set keeps the stored assignees, while an empty set removes them all.
            if (ticket.getAssignTechs() != null) {
                writeAssignees(conn, ticket.getID(), ticket.getAssignTechs());
            }
            // The description file is rewritten only when the ticket carries one, and the ticket's
            // customer id is set before TicketFile writes it.
            if (ticket.getDescription() != null) {
                ticket.setCustomerID(getCustomerID());
                TicketFile.writeDescription(ticket);
            }
        } catch (SQLException e) {
            _logger.error("", e);
            return null;
        } catch (IOException e) {
            _logger.error("", e);
            return null;
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        // The operator becomes the last modifier only after a successful save.
        ticket.setLastModifiedBy(operator);
        return ticket;
    }

    /** Applies the actions (status, assignee) to the tickets, recorded as edited by the user. */
    public boolean editTickets(long[] ids, TicketsEditCondition cond, User user) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // For each ticket, each action runs its own statement; actions other than status and
            // assignee are skipped by the continue.
            for (long id : ids) {
                for (TicketRuleAction action : cond.getActions()) {
                    if (action.getAction() == TicketRuleAction.Action.SET_STATUS) {
                        pstmt = conn.prepareStatement("UPDATE fm_ticket SET STATUS_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?");
                        pstmt.setInt(1, ((TicketStatus) action.getValue()).getID());
                    } else if (action.getAction() == TicketRuleAction.Action.ASSIGN_TO) {
                        User tech = (User) action.getValue();
                        HashSet<User> techs = new HashSet<User>();
                        techs.add(tech);
                        // Assigning replaces all the ticket's assignees with this one tech and
                        // also stores it in ASSIGN_TO_C.
                        writeAssignees(conn, id, techs);
                        pstmt = conn.prepareStatement("UPDATE fm_ticket SET ASSIGN_TO_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?");
                        pstmt.setLong(1, tech.getId());
                    } else {
                        continue;
                    }
                    // Both branches put their value at 1, so the id and customer go to 2 and 3.
                    pstmt.setLong(2, id);
                    pstmt.setLong(3, getCustomerID());
                    pstmt.executeUpdate();
                    pstmt.close();
                    pstmt = null;
                }
                // The editor is recorded for each id, even one with no applicable action; for an
                // id of another customer this update changes nothing.
                pstmt = conn.prepareStatement("UPDATE fm_ticket SET LAST_MODIFIED_BY_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?");
                pstmt.setLong(1, user == null ? -1 : user.getId());
                pstmt.setLong(2, id);
                pstmt.setLong(3, getCustomerID());
                pstmt.executeUpdate();
                pstmt.close();
                pstmt = null;
                // The modified date is updated on the same connection.
                getTicketDao().updateTicketLastModifiedDate(id, conn);
            }
            // Returns true once every id is processed, whatever rows matched. An SQL error returns
            // false, but tickets handled before it keep their changes.
            return true;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return false;
    }

    /** Runs the update with the dao's customer id bound last; true when it changed a row. */
    static boolean update(Dao4Customer dao, String sql, Object... values) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = dao.getConnection();
            pstmt = conn.prepareStatement(sql);
            // The values take positions 1 onward and the customer id the next one, so the SQL must
            // end with the customer placeholder. For example, reopenTicket binds the timestamp at
            // 1, the ticket id at 2 and the customer at 3.
            for (int i = 0; i < values.length; i++) {
                pstmt.setObject(i + 1, values[i]);
            }
            pstmt.setLong(values.length + 1, dao.getCustomerID());
            // True when at least one row changed; an SQL error gives false.
            return pstmt.executeUpdate() > 0;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return false;
    }

    public boolean reopenTicket(long ticketID) {
        // Status 0 is the open status that addTicket gives by default.
        return update(this, "UPDATE fm_ticket SET STATUS_C=0, LAST_MODIFIED_DATE_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?",
            new Timestamp(new Date().getTime()), ticketID);
    }

    public boolean resolveTicket(long ticketID) {
        // Status 2 is the one that closeSolvedTickets later moves to 3.
        return update(this, "UPDATE fm_ticket SET STATUS_C=2, LAST_MODIFIED_DATE_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?",
            new Timestamp(new Date().getTime()), ticketID);
    }

    /** Closes (status 3) every solved (status 2) ticket of the customer. */
    public void closeSolvedTickets() {
        // No ticket id is bound, so every solved ticket of the customer is closed in one
        // statement; the result is discarded.
        update(this, "UPDATE fm_ticket SET STATUS_C=3, LAST_MODIFIED_DATE_C=? WHERE STATUS_C=2 AND CUSTOMER_ID_C=?",
            new Timestamp(new Date().getTime()));
    }

    /** The ticket (carrying the problem's id) is linked to that problem. */
    public boolean linkToProblem(Ticket ticket, User operator) {
        // The operator becomes the last modifier, or -1 when null.
        return update(this, "UPDATE fm_ticket SET LINKED_PROBLEM_ID_C=?, LAST_MODIFIED_BY_C=?, LAST_MODIFIED_DATE_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?",
            ticket.getLinkedProblemID(), operator == null ? -1 : operator.getId(), new Timestamp(new Date().getTime()), ticket.getID());
    }

    public boolean detachProblem(Ticket ticket) {
        // Sets the link to -1 and the date, without recording a modifier.
        return update(this, "UPDATE fm_ticket SET LINKED_PROBLEM_ID_C=-1, LAST_MODIFIED_DATE_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?",
            new Timestamp(new Date().getTime()), ticket.getID());
    }

    /**
     * Marks each ticket with its own update. The &= keeps going after a failure, so one missing id
     * makes the result false while the others are still marked; an empty list gives true.
     */
    private boolean mark(List<Long> ticketIDs, byte markAs) {
        boolean ret = true;
        for (Long id : ticketIDs) {
            ret &= update(this, "UPDATE fm_ticket SET MARK_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?", markAs, id);
        }
        return ret;
    }

    public boolean reportSpams(List<Long> ticketIDs) {
        return mark(ticketIDs, Ticket.SPAM_MARKAS);
    }

    public boolean unreportSpams(List<Long> ticketIDs) {
        // Mark 0 clears the mark.
        return mark(ticketIDs, (byte) 0);
    }

    /**
     * Each ticket gets its own mark, with the same result rule as mark.
     */
    public boolean updateMarks(List<Ticket> tickets) {
        boolean ret = true;
        for (Ticket ticket : tickets) {
            ret &= update(this, "UPDATE fm_ticket SET MARK_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?", ticket.getMarkAs(), ticket.getID());
        }
        return ret;
    }

    public boolean deleteTicket(long ticketID) {
        List<Long> ids = new ArrayList<Long>();
        ids.add(ticketID);
        return deleteTickets(ids);
    }

    /**
     * The order matters: comment attachments and time entries find their rows through fm_comment,
     * and history items through fm_ticket_history, so they run before those tables are cleared.
     * Each statement binds only the ticket id, at 1.
     */
    private static final String[] DELETES = {
        "DELETE FROM fm_comment_attach WHERE comment_id_c IN (SELECT comment_id_c FROM fm_comment WHERE ticket_id_c=?)",
        "DELETE FROM fm_time_spent WHERE comment_id_c IN (SELECT comment_id_c FROM fm_comment WHERE ticket_id_c=?)",
        "DELETE FROM fm_comment WHERE ticket_id_c=?",
        "DELETE FROM fm_ticket_attach WHERE ticket_id_c=?",
        "DELETE FROM fm_ticket_history_item WHERE HISTORY_ID_C IN (SELECT ID_C FROM fm_ticket_history WHERE TICKET_ID_C=?)",
        "DELETE FROM fm_ticket_history WHERE TICKET_ID_C=?",
        "DELETE FROM fm_ticket_assignee WHERE ticket_id_c=?",
        "DELETE FROM fm_ticket_cc WHERE ticket_id_c=?",
        "DELETE FROM fm_ticket_label WHERE TICKET_ID_C=?"};

    /** Deletes the customer's tickets for good, with their rows in every ticket table and their files. */
    public boolean deleteTickets(List<Long> ticketIDs) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            for (Long id : ticketIDs) {
                pstmt = conn.prepareStatement("DELETE FROM fm_ticket WHERE ID_C=? AND CUSTOMER_ID_C=?");
                pstmt.setLong(1, id);
                pstmt.setLong(2, getCustomerID());
                int deleted = pstmt.executeUpdate();
                pstmt.close();
                pstmt = null;
                // A ticket not deleted here, either missing or another customer's, keeps its
                // dependent rows and files, so the DELETES, which bind no customer, run only for
                // this customer's tickets.
                if (deleted == 0) continue;
                for (String sql : DELETES) {
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setLong(1, id);
                    pstmt.executeUpdate();
                    pstmt.close();
                    pstmt = null;
                }
                // The ticket's files are removed after its rows.
                TicketFile.deleteTicketFiles(getCustomerID(), id);
            }
            // True even when some ids matched nothing; an SQL error returns false, with earlier
            // tickets already gone.
            return true;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return false;
    }

    /**
     * Binds the customer id at 1 and the values from 2 on, and collects the first column of each
     * row. An error gives the ids read so far.
     */
    private List<Long> selectIDs(String sql, Object... values) {
        List<Long> ids = new ArrayList<Long>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, getCustomerID());
            for (int i = 0; i < values.length; i++) {
                pstmt.setObject(i + 2, values[i]);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return ids;
    }

    /** Deletes every ticket with the mark (e.g. the spam folder). */
    public boolean empty(short markAs) {
        // The mark is bound at 2, after the customer id.
        return deleteTickets(selectIDs("SELECT ID_C FROM fm_ticket WHERE CUSTOMER_ID_C=? AND MARK_C=?", markAs));
    }

    /** Deletes the tickets with the mark that nobody changed for more than the days. */
    public boolean clearExpiredTickets(short markAs, int olderThanDays) {
        // The 24L makes the product a long: 30 days is 2,592,000,000 ms, more than an int holds.
        Timestamp limit = new Timestamp(System.currentTimeMillis() - olderThanDays * 24L * 3600 * 1000);
        // Only tickets with the mark whose last modified date is before the limit are selected;
        // they are then deleted like any other.
        return deleteTickets(selectIDs("SELECT ID_C FROM fm_ticket WHERE CUSTOMER_ID_C=? AND MARK_C=? AND LAST_MODIFIED_DATE_C<?",
            markAs, limit));
    }
}
