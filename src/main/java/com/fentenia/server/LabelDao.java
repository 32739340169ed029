/*
 * Stores one customer's ticket labels in fm_label and their links to tickets in fm_ticket_label. A
 * user_id_c of -1 marks a label of the whole customer, and any other value names the user who owns
 * the label. Reads go through readLabels, which builds TicketCustomerLabel or TicketUserLabel
 * objects from that column. Every write checks the customer id, and the writes that take a user
 * also require the label to be the customer's or that user's own.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.fentenia.data.TicketCustomerLabel;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketUserLabel;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Ticket labels of one customer (fm_label): labels of the whole customer (user_id_c -1) and personal labels of
 * one user; fm_ticket_label links them to tickets.
 */
public class LabelDao extends Dao4Customer {
	static Log _logger = LogFactory.getLog(LabelDao.class);

	public LabelDao(long customerID) {
		super(customerID);
	}

	/** The customer's labels and the user's own labels. */
	public List<TicketLabel> getLabels(User user) {
		// The second placeholder gets the user's id, so one query returns both kinds.
		return readLabels("(user_id_c=-1 OR user_id_c=?)", user.getId(), user);
	}

	public List<TicketLabel> getCustomerLabels() {
		// A null userID leaves the clause without a second placeholder, so no second parameter is
		// bound.
		return readLabels("user_id_c=-1", null, null);
	}

	public List<TicketLabel> getUserLabels(User user) {
		return readLabels("user_id_c=?", user.getId(), user);
	}

	private List<TicketLabel> readLabels(String where, Long userID, User user) {
		List<TicketLabel> labels = new ArrayList<TicketLabel>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// where is joined into the SQL text, so it may hold at most one placeholder, which
			// userID fills.
			ps = conn.prepareStatement("SELECT id_c, user_id_c, name_c, order_c FROM fm_label WHERE customer_id_c=? AND " + where
					+ " ORDER BY order_c, name_c");
			ps.setLong(1, getCustomerID());
			if (userID != null)
				ps.setLong(2, userID);
			rs = ps.executeQuery();
			while (rs.next()) {
				TicketLabel label;
				// Rows with -1 become customer labels and all others become user labels carrying
				// the user passed in. That user is null only for getCustomerLabels, whose rows are
				// all -1.
				if (rs.getLong("user_id_c") == -1) {
					label = new TicketCustomerLabel();
				} else {
					TicketUserLabel userLabel = new TicketUserLabel();
					userLabel.setUser(user);
					label = userLabel;
				}
				label.setID(rs.getLong("id_c"));
				label.setName(rs.getString("name_c"));
				label.setOrder(rs.getShort("order_c"));
				labels.add(label);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return labels;
	}

	/** Adds a label: a personal one for a TicketUserLabel, else one of the whole customer. */
	public TicketLabel addLabel(TicketLabel label) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			// The id is set before the insert, so on an SQLException the label keeps the new id
			// even though null is returned.
			label.setID(Dao.nextID());
			ps = conn.prepareStatement("INSERT INTO fm_label (id_c, customer_id_c, user_id_c, name_c, order_c) VALUES(?,?,?,?,?)");
			ps.setLong(1, label.getID());
			ps.setLong(2, getCustomerID());
			ps.setLong(3, label instanceof TicketUserLabel ? ((TicketUserLabel) label).getUser().getId() : -1);
			ps.setString(4, label.getName());
			ps.setShort(5, label.getOrder());
			ps.executeUpdate();
			return label;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return null;
	}

	/** Deletes a label the user may use (the customer's or the user's own) and takes it off its tickets. */
	public boolean deleteLabel(TicketLabel label, User user) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			// The links go first because their subquery finds the label through fm_label; once the
			// label row was gone, the links would no longer be matched.
			ps = conn.prepareStatement("DELETE FROM fm_ticket_label WHERE LABEL_ID_C IN (SELECT id_c FROM fm_label WHERE id_c=? AND customer_id_c=? AND (user_id_c=-1 OR user_id_c=?))");
			ps.setLong(1, label.getID());
			ps.setLong(2, getCustomerID());
			ps.setLong(3, user.getId());
			ps.executeUpdate();
			ps.close();
			ps = conn.prepareStatement("DELETE FROM fm_label WHERE id_c=? AND customer_id_c=? AND (user_id_c=-1 OR user_id_c=?)");
			ps.setLong(1, label.getID());
			ps.setLong(2, getCustomerID());
			ps.setLong(3, user.getId());
			// True only when exactly one label row went. A label the user may not use deletes
			// neither its links nor the label itself.
			return ps.executeUpdate() == 1;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return false;
	}

	/** Puts each label the user may use (the customer's and the user's own) on each ticket. */
	public boolean applyLabels(List<Long> labelIDs, List<Long> ticketIDs, User user) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			// The SELECT gives a row only when the ticket and the label both belong to the
			// customer and the user may use the label, so other pairs insert nothing. INSERT
			// IGNORE turns errors such as a duplicate key into warnings.
			ps = conn.prepareStatement("INSERT IGNORE INTO fm_ticket_label (TICKET_ID_C, LABEL_ID_C) SELECT t.ID_C, l.id_c FROM fm_ticket t, fm_label l "
					+ "WHERE t.ID_C=? AND t.CUSTOMER_ID_C=? AND l.id_c=? AND l.customer_id_c=? AND (l.user_id_c=-1 OR l.user_id_c=?)");
			// Every ticket gets every label: 2 tickets and 3 labels run the statement 6 times. The
			// result is true even when no row went in.
			for (Long ticketID : ticketIDs) {
				for (Long labelID : labelIDs) {
					ps.setLong(1, ticketID);
					ps.setLong(2, getCustomerID());
					ps.setLong(3, labelID);
					ps.setLong(4, getCustomerID());
					ps.setLong(5, user.getId());
					ps.executeUpdate();
				}
			}
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return false;
	}

	/** Sets the order of labels: label id to its place. */
	public boolean sortLabels(Map<Long, Short> labels) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("UPDATE fm_label SET order_c=? WHERE id_c=? AND customer_id_c=?");
			// Each entry updates one row of this customer; an empty map updates nothing and still
			// returns true.
			for (Map.Entry<Long, Short> e : labels.entrySet()) {
				ps.setShort(1, e.getValue());
				ps.setLong(2, e.getKey());
				ps.setLong(3, getCustomerID());
				ps.executeUpdate();
			}
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, null);
		}
		return false;
	}
}
