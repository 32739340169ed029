/*
 * Reads and writes one customer's FAQs in fm_faq and keeps the FAQ search index in step with each
 * write. Every statement filters on the customer id given at construction, so ids of other
 * customers match nothing. addFAQ and deleteFAQ change the table first and then the index through
 * Indexer.getFaqIndexer(), while reads come from the table only. A ticket link is kept in
 * ticket_id_c, with -1 meaning none; readFAQ turns that back into a missing ticket, and
 * resetFAQTicketID writes it when a ticket goes.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.data.FAQ;
import com.fentenia.data.FAQSearchCondition;
import com.fentenia.data.Ticket;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The FAQs of one customer (fm_faq). An FAQ may come from a ticket; the link is dropped when the
 * ticket goes.
 */
public class FAQDao extends Dao4Customer {
    private static Log _logger = LogFactory.getLog(FAQDao.class);

    public FAQDao(long customerID) {
        super(customerID);
    }

    /**
     * A page (params "start", "limit") of the FAQs, newest first; only visible ones when params
     * has "enduser". Returns the total number, -1 on an error. The condition is not used here (keyword
     * searches go through the index).
     */
    public int getFAQs(Map<String, String> params, List<FAQ> faqs, FAQSearchCondition condition) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // The end user filter is part of the base query, so the count and the page agree: 12
            // FAQs with 9 of them visible give an end user a total of 9.
            String sql = "SELECT id_c, ticket_id_c, question_c, answer_c, visible_c FROM fm_faq WHERE customer_id_c=?"
                + ("true".equals(params.get("enduser")) ? " AND visible_c=1" : "");
            // The total is taken before paging, from SQL.count over the same select, and it binds
            // the same single customer parameter.
            pstmt = conn.prepareStatement(SQL.getInstance().count(sql));
            pstmt.setLong(1, getCustomerID());
            int count = getRecordCount(pstmt);
            pstmt.close();

            int start = params.get("start") == null ? 0 : Integer.parseInt(params.get("start"));
            // Without a limit the page size is the total, so the whole list from start on comes
            // back. A non-number in start or limit throws NumberFormatException, which is not
            // caught here.
            int limit = params.get("limit") == null ? count : Integer.parseInt(params.get("limit"));
            // id_c orders FAQs made at the same moment, so the order is the same on every call and
            // pages follow each other.
            pstmt = conn.prepareStatement(SQL.getInstance().getPagingSQL(sql + " ORDER BY create_date_c DESC, id_c DESC", start, limit));
            pstmt.setLong(1, getCustomerID());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                faqs.add(readFAQ(rs));
            }
            return count;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return -1;
    }

    private FAQ readFAQ(ResultSet rs) throws SQLException {
        FAQ faq = new FAQ();
        faq.setID(rs.getLong("id_c"));
        faq.setQuestion(rs.getString("question_c"));
        faq.setAnswer(rs.getString("answer_c"));
        faq.setVisible(rs.getInt("visible_c") == 1);
        long ticketID = rs.getLong("ticket_id_c");
        // A ticket_id_c of -1 (no ticket), or the 0 that getLong reads from SQL NULL, gives no
        // ticket; a positive id gives a Ticket holding just the id.
        if (ticketID > 0) {
            Ticket ticket = new Ticket();
            ticket.setID(ticketID);
            faq.setTicket(ticket);
        }
        return faq;
    }

    /** Adds the FAQ (id -1) or updates it, and indexes it. Null on an error. */
    public FAQ addFAQ(FAQ faq) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // An FAQ without a ticket stores -1, the value readFAQ treats as no link.
            long ticketID = faq.getTicket() == null ? -1 : faq.getTicket().getID();
            if (faq.getID() == -1L) {
                // The new id is set on the passed object, so both the caller and the index
                // document see it.
                faq.setID(nextID());
                pstmt = conn.prepareStatement("INSERT INTO fm_faq (question_c, answer_c, visible_c, ticket_id_c, create_date_c, id_c, customer_id_c) VALUES (?,?,?,?,?,?,?)");
                pstmt.setTimestamp(5, new Timestamp(new Date().getTime()));
                pstmt.setLong(6, faq.getID());
                pstmt.setLong(7, getCustomerID());
            } else {
                pstmt = conn.prepareStatement("UPDATE fm_faq SET question_c=?, answer_c=?, visible_c=?, ticket_id_c=? WHERE id_c=? AND customer_id_c=?");
                pstmt.setLong(5, faq.getID());
                pstmt.setLong(6, getCustomerID());
            }
            // Parameters 1 to 4 sit at the same places in both statements, so they are bound once
            // after the branch.
            pstmt.setString(1, faq.getQuestion());
            pstmt.setString(2, faq.getAnswer());
            pstmt.setInt(3, faq.isVisible() ? 1 : 0);
            pstmt.setLong(4, ticketID);
            pstmt.executeUpdate();
            // Indexing catches its own IOException, so a failed index update still returns the
            // saved FAQ.
            Indexer.getFaqIndexer().index(getCustomerID(), faq);
            return faq;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return null;
    }

    public boolean deleteFAQ(long id) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement("DELETE FROM fm_faq WHERE id_c=? AND customer_id_c=?");
            pstmt.setLong(1, id);
            pstmt.setLong(2, getCustomerID());
            boolean deleted = pstmt.executeUpdate() > 0;
            // The index entry is dropped by id whether or not a row was deleted.
            Indexer.getFaqIndexer().delete(id);
            return deleted;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return false;
    }

    public FAQ getFAQ(long id) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement("SELECT id_c, ticket_id_c, question_c, answer_c, visible_c FROM fm_faq WHERE id_c=? AND customer_id_c=?");
            pstmt.setLong(1, id);
            pstmt.setLong(2, getCustomerID());
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return readFAQ(rs);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return null;
    }

    /** The FAQs made from the ticket keep their text but lose the link to it. */
    public void resetFAQTicketID(long ticketID) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement("UPDATE fm_faq SET ticket_id_c=-1 WHERE ticket_id_c=? AND customer_id_c=?");
            pstmt.setLong(1, ticketID);
            pstmt.setLong(2, getCustomerID());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
    }

    /**
     * Runs one update, each with its own connection, per ticket id; an empty list does nothing.
     */
    public void resetFAQTicketIDs(List<Long> ticketIDs) {
        for (Long ticketID : ticketIDs) {
            resetFAQTicketID(ticketID);
        }
    }
}
