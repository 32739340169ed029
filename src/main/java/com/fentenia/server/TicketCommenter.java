/*
 * Reads and writes a customer's ticket comments through SQL, and every fm_comment query here
 * filters by the customer id this DAO was built with. Each read goes through readComments, which
 * runs one query, maps each row with readComment and then fetches each comment's attachments from
 * the ticket DAO's attacher. Writes also touch the ticket: adding a reply sets its last commenter,
 * and both adding and editing move its last modified date through the ticket DAO on the same
 * connection. Time spent lives on the comment row, and each change is also appended to
 * fm_time_spent, which getTimeSpendHistory reads back.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.data.Attach;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TimeSpent;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The comments of tickets (fm_comment, key comment_id_c): replies with their attachments, the best
 * answer, visibility and the time spent (each change of it kept in fm_time_spent).
 */
public class TicketCommenter extends Dao4Customer {
    private static Log _logger = LogFactory.getLog(TicketCommenter.class);

    /**
     * The trailing space lets callers append a WHERE clause directly. The LEFT JOIN keeps comments
     * whose user row is missing, such as a commenter id of -1, and leaves their name and display
     * name null. Matching on customer_id_c as well keeps users of other customers out.
     */
    private static final String COMMENT_SQL = "SELECT c.comment_id_c, c.ticket_id_c, c.user_id_c, u.name_c, u.display_name_c, "
        + "c.comment_date_c, c.content_c, c.time_spend_c, c.best_c FROM fm_comment c "
        + "LEFT JOIN user_t u ON u.id_c=c.user_id_c AND u.customer_id_c=c.customer_id_c ";

    public TicketCommenter(long customerID) {
        super(customerID);
    }

    /**
     * Maps the current row only. The commenter's customer id comes from this DAO rather than the
     * row, a NULL time_spend_c reads as 0, and best is true only for the value 1.
     */
    private TicketComment readComment(ResultSet rs) throws SQLException {
        TicketComment comment = new TicketComment();
        comment.setID(rs.getLong("comment_id_c"));
        comment.setTicketID(rs.getLong("ticket_id_c"));
        User commenter = new User();
        commenter.setId(rs.getLong("user_id_c"));
        commenter.setCustomerID(getCustomerID());
        commenter.setName(rs.getString("name_c"));
        commenter.setDisplayName(rs.getString("display_name_c"));
        comment.setCommenter(commenter);
        comment.setDate(rs.getTimestamp("comment_date_c"));
        comment.setContent(rs.getString("content_c"));
        comment.setTimeSpend(rs.getInt("time_spend_c"));
        comment.setBest(rs.getInt("best_c") == 1);
        return comment;
    }

    /**
     * Binds values in order to placeholders 1, 2 and so on, so callers must list them in the order
     * they appear in sql. A SQLException is logged, and the comments read so far are still
     * returned, possibly none. Attachments are looked up after the connection is closed, one
     * getCommentAttaches call per comment.
     */
    private List<TicketComment> readComments(String sql, Object... values) {
        List<TicketComment> comments = new ArrayList<TicketComment>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                pstmt.setObject(i + 1, values[i]);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                comments.add(readComment(rs));
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        TicketAttacher attacher = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketAttacher();
        for (TicketComment comment : comments) {
            comment.setAttaches(new ArrayList<Attach>(attacher.getCommentAttaches(comment.getID())));
        }
        return comments;
    }

    /** The ticket's comments, oldest first, with their attachments; with visibleOnly only the visible ones. */
    public List<TicketComment> getAllTicketComments(long ticketID, User user, boolean visibleOnly) {
        // Ordering by id after date keeps comments that share a timestamp in a stable order.
        return readComments(COMMENT_SQL + "WHERE c.ticket_id_c=? AND c.customer_id_c=?" + (visibleOnly ? " AND c.visible_c=1" : "")
            + " ORDER BY c.comment_date_c, c.comment_id_c", ticketID, getCustomerID());
    }

    /** A page of the ticket's comments, newest first; returns the number of all of them. */
    public int getTicketComments(long ticketID, List<TicketComment> comments, SimplePagingConfig pagingConfig) {
        // The count and the page use the same WHERE, so the total and the rows describe the same
        // set.
        String sql = COMMENT_SQL + "WHERE c.ticket_id_c=? AND c.customer_id_c=?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // SQL.count wraps the base query for the total, and the page is then read newest
            // first. For example, offset 20 and limit 10 give the 21st to 30th newest comments,
            // while total still counts them all.
            pstmt = conn.prepareStatement(SQL.getInstance().count(sql));
            pstmt.setLong(1, ticketID);
            pstmt.setLong(2, getCustomerID());
            int total = getRecordCount(pstmt);
            comments.addAll(readComments(SQL.getInstance().getPagingSQL(sql + " ORDER BY c.comment_date_c DESC, c.comment_id_c DESC",
                pagingConfig.getOffset(), pagingConfig.getLimit()), ticketID, getCustomerID()));
            return total;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        // Reached only when the count fails, so -1 is distinct from a ticket with 0 comments.
        return -1;
    }

    /**
     * Null both when no such comment exists for this customer and when the query fails.
     */
    public TicketComment getTicketComment(long commentID) {
        List<TicketComment> comments = readComments(COMMENT_SQL + "WHERE c.comment_id_c=? AND c.customer_id_c=?", commentID, getCustomerID());
        return comments.isEmpty() ? null : comments.get(0);
    }

    /**
     * Stores the reply (new id, now as its date) with its attachments; the ticket's last commenter and
     * last modified date follow. Null on an error.
     */
    public TicketComment addTicketComment(TicketComment comment) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // -1 marks an unsaved comment; an id the caller has already set is kept as it is.
            if (comment.getID() == -1L) {
                comment.setID(nextID());
            }
            if (comment.getDate() == null) {
                comment.setDate(new Date());
            }
            // A comment without a commenter is stored as user -1 and also becomes the ticket's
            // last commenter as -1.
            long commenterID = comment.getCommenter() == null ? -1 : comment.getCommenter().getId();
            pstmt = conn.prepareStatement("INSERT INTO fm_comment (comment_id_c, ticket_id_c, customer_id_c, user_id_c, comment_date_c, "
                + "content_c, time_spend_c, best_c) VALUES (?,?,?,?,?,?,?,?)");
            pstmt.setLong(1, comment.getID());
            pstmt.setLong(2, comment.getTicketID());
            pstmt.setLong(3, getCustomerID());
            pstmt.setLong(4, commenterID);
            pstmt.setTimestamp(5, new Timestamp(comment.getDate().getTime()));
            pstmt.setString(6, comment.getContent());
            pstmt.setInt(7, comment.getTimeSpend());
            pstmt.setInt(8, comment.isBest() ? 1 : 0);
            pstmt.executeUpdate();
            pstmt.close();
            // Runs only after the insert succeeded, on the same connection.
            pstmt = conn.prepareStatement("UPDATE fm_ticket SET LAST_COMMENT_BY_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?");
            pstmt.setLong(1, commenterID);
            pstmt.setLong(2, comment.getTicketID());
            pstmt.setLong(3, getCustomerID());
            pstmt.executeUpdate();
            DaoManager.getInstance().getTicketDao(getCustomerID()).updateTicketLastModifiedDate(comment.getTicketID(), conn);
        } catch (SQLException e) {
            _logger.error("", e);
            return null;
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        // Attachments are written after the connection is closed, and only when every statement
        // above succeeded.
        DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketAttacher().addCommentAttach(comment.getID(), comment.getAttaches());
        return comment;
    }

    /** Saves the comment's new content; null when it does not exist. */
    public TicketComment updateTicketComment(TicketComment comment) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // Only content_c is written. The passed object's ticket id still decides which ticket
            // gets its last modified date moved.
            pstmt = conn.prepareStatement("UPDATE fm_comment SET content_c=? WHERE comment_id_c=? AND customer_id_c=?");
            pstmt.setString(1, comment.getContent());
            pstmt.setLong(2, comment.getID());
            pstmt.setLong(3, getCustomerID());
            // Zero rows means no comment with that id exists for this customer; the finally block
            // still closes the statement and connection on this early return.
            if (pstmt.executeUpdate() == 0) return null;
            DaoManager.getInstance().getTicketDao(getCustomerID()).updateTicketLastModifiedDate(comment.getTicketID(), conn);
            return comment;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return null;
    }

    /** Deletes the comment with its attachment rows and time-spent entries. */
    public boolean removeTicketComment(TicketComment comment) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement("DELETE FROM fm_comment WHERE comment_id_c=? AND customer_id_c=?");
            pstmt.setLong(1, comment.getID());
            pstmt.setLong(2, getCustomerID());
            // The dependent deletes run only when the comment itself matched, so they can filter
            // by comment id alone, without the customer check.
            if (pstmt.executeUpdate() == 0) return false;
            pstmt.close();
            for (String sql : new String[]{"DELETE FROM fm_comment_attach WHERE comment_id_c=?", "DELETE FROM fm_time_spent WHERE comment_id_c=?"}) {
                pstmt = conn.prepareStatement(sql);
                pstmt.setLong(1, comment.getID());
                pstmt.executeUpdate();
                pstmt.close();
            }
            // Each statement was already closed in the loop; clearing the reference keeps the
            // finally block from closing the last one again.
            pstmt = null;
            return true;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return false;
    }

    /** The comment becomes the one best answer of its ticket. */
    public boolean chooseBestAnswer(TicketComment comment) {
        // One update covers every comment of the same ticket: the chosen comment gets 1 and all
        // others get 0. For example, choosing 6 among comments 5, 6 and 7 leaves 6 as the only
        // best answer. The inner select is wrapped in derived table x because MySQL, for one,
        // refuses a direct subquery on the table being updated.
        return TicketWriter.update(this, "UPDATE fm_comment SET best_c=CASE WHEN comment_id_c=? THEN 1 ELSE 0 END "
            + "WHERE ticket_id_c=(SELECT ticket_id_c FROM (SELECT ticket_id_c FROM fm_comment WHERE comment_id_c=?) x) AND customer_id_c=?",
            comment.getID(), comment.getID());
    }

    /**
     * Only ever sets visible_c to 1; no method in this class sets it back to 0.
     * getAllTicketComments with visibleOnly filters on this column.
     */
    public boolean setCommentVisible(long commentID) {
        return TicketWriter.update(this, "UPDATE fm_comment SET visible_c=1 WHERE comment_id_c=? AND customer_id_c=?", commentID);
    }

    /** Sets the comment's time spent (minutes) and keeps the change, by whom and when; null on an error. */
    public TimeSpent modifyCommentSpendTime(TimeSpent timeSpent) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // The comment row is updated first. When no row matches, null is returned and no
            // history entry is written.
            pstmt = conn.prepareStatement("UPDATE fm_comment SET time_spend_c=? WHERE comment_id_c=? AND customer_id_c=?");
            pstmt.setInt(1, timeSpent.getTimeSpent());
            pstmt.setLong(2, timeSpent.getCommentID());
            pstmt.setLong(3, getCustomerID());
            if (pstmt.executeUpdate() == 0) return null;
            pstmt.close();
            // The history entry gets its own id and the current time, and both are written back
            // into the returned object.
            timeSpent.setID(nextID());
            timeSpent.setDate(new Date());
            pstmt = conn.prepareStatement("INSERT INTO fm_time_spent (id_c, comment_id_c, user_id_c, date_c, time_spend_c) VALUES (?,?,?,?,?)");
            pstmt.setLong(1, timeSpent.getID());
            pstmt.setLong(2, timeSpent.getCommentID());
            // A missing user is recorded as -1, which the LEFT JOIN in getTimeSpendHistory then
            // leaves without a name.
            pstmt.setLong(3, timeSpent.getUser() == null ? -1 : timeSpent.getUser().getId());
            pstmt.setTimestamp(4, new Timestamp(timeSpent.getDate().getTime()));
            pstmt.setInt(5, timeSpent.getTimeSpent());
            pstmt.executeUpdate();
            return timeSpent;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return null;
    }

    /** The changes of the comment's time spent, oldest first. */
    public List<TimeSpent> getTimeSpendHistory(TicketComment comment) {
        List<TimeSpent> history = new ArrayList<TimeSpent>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // The rows written to fm_time_spent carry no customer column, so this INNER JOIN on
            // fm_comment with the customer id is what limits the entries to this customer's
            // comments.
            pstmt = conn.prepareStatement("SELECT s.id_c, s.user_id_c, u.name_c, s.date_c, s.time_spend_c FROM fm_time_spent s "
                + "INNER JOIN fm_comment c ON c.comment_id_c=s.comment_id_c AND c.customer_id_c=? "
                + "LEFT JOIN user_t u ON u.id_c=s.user_id_c AND u.customer_id_c=c.customer_id_c "
                + "WHERE s.comment_id_c=? ORDER BY s.date_c, s.id_c");
            pstmt.setLong(1, getCustomerID());
            pstmt.setLong(2, comment.getID());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                TimeSpent timeSpent = new TimeSpent();
                timeSpent.setID(rs.getLong("id_c"));
                timeSpent.setCommentID(comment.getID());
                User user = new User();
                user.setId(rs.getLong("user_id_c"));
                user.setName(rs.getString("name_c"));
                timeSpent.setUser(user);
                timeSpent.setDate(rs.getTimestamp("date_c"));
                timeSpent.setTimeSpent(rs.getInt("time_spend_c"));
                history.add(timeSpent);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        // Empty both when the comment has no recorded changes and when the query fails.
        return history;
    }
}
