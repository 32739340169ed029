package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Ticket types (fm_ticket_type): the default ones of customer 0 (0 request, 1 problem) and the
 * customer's own. A deleted type stays for the tickets that have it.
 */
public class TicketTyper extends Dao4Customer {
    private static Log _logger = LogFactory.getLog(TicketTyper.class);

    private static final String TYPE_SQL = "SELECT id_c, name_c, default_c, deleted_c FROM fm_ticket_type WHERE customer_id_c IN (0, ?)";

    public TicketTyper(long customerID) {
        super(customerID);
    }

    private List<TicketType> readTypes(String sql) {
        List<TicketType> types = new ArrayList<TicketType>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, getCustomerID());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                TicketType type = new TicketType();
                type.setID(rs.getLong("id_c"));
                type.setName(rs.getString("name_c"));
                type.setDefault(rs.getInt("default_c") == 1);
                type.setDeleted(rs.getInt("deleted_c") == 1);
                types.add(type);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return types;
    }

    /** The types in use (not deleted). */
    public List<TicketType> getTicketTypes() {
        return readTypes(TYPE_SQL + " AND deleted_c=0 ORDER BY id_c");
    }

    /** A page of the types in use; returns the number of all of them. */
    public int getTicketTypes(SimplePagingConfig pagingConfig, List<TicketType> types) {
        List<TicketType> all = getTicketTypes();
        types.addAll(readTypes(SQL.getInstance().getPagingSQL(TYPE_SQL + " AND deleted_c=0 ORDER BY id_c",
            pagingConfig.getOffset(), pagingConfig.getLimit())));
        return all.size();
    }

    /** Every type, the deleted ones too, so that old tickets can name theirs. */
    public List<TicketType> getAllTicketTypes(User user) {
        return readTypes(TYPE_SQL + " ORDER BY id_c");
    }

    /** Adds the type (id 0 or less) or renames the customer's type; null on an error. */
    public TicketType addTicketType(TicketType ticketType) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            if (ticketType.getID() <= 0) {
                ticketType.setID(nextID());
                pstmt = conn.prepareStatement("INSERT INTO fm_ticket_type (name_c, default_c, id_c, customer_id_c) VALUES (?,?,?,?)");
            } else {
                pstmt = conn.prepareStatement("UPDATE fm_ticket_type SET name_c=?, default_c=? WHERE id_c=? AND customer_id_c=?");
            }
            pstmt.setString(1, ticketType.getName());
            pstmt.setInt(2, ticketType.isDefault() ? 1 : 0);
            pstmt.setLong(3, ticketType.getID());
            pstmt.setLong(4, getCustomerID());
            if (pstmt.executeUpdate() == 0) return null;
            return ticketType;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return null;
    }

    /** Marks the customer's type deleted; the default types of customer 0 stay. */
    public boolean deleteTicketType(long typeID) {
        return TicketWriter.update(this, "UPDATE fm_ticket_type SET deleted_c=1 WHERE id_c=? AND customer_id_c=?", typeID);
    }
}
