/*
 * Reads the customer's alert times from alert_t within a half-open time range and turns each row
 * into an Alert that holds only its timestamp. Each call opens its own connection and closes it,
 * with the statement and result set, even when the query fails.
 */
package com.allarel.server;

import com.allarel.alert.Alert;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The customer's alerts (alert_t).
 */
public class AlertDao extends Dao4Customer {

	public AlertDao(long customerID) {
		super(customerID);
	}

	/**
	 * Alerts raised from start (included) to end (excluded).
	 */
	public List<Alert> getAlertsBetween(Date start, Date end) throws SQLException {
		List<Alert> list = new ArrayList<Alert>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			st = conn.prepareStatement("SELECT TIMESTAMP_C FROM alert_t WHERE CUSTOMER_ID_C=? AND TIMESTAMP_C>=? AND TIMESTAMP_C<?");
			st.setLong(1, getCustomerID());
			// Start and end must not be null. Their millisecond values become SQL timestamps, so a
			// one-day window is midnight up to, but not including, the next midnight.
			st.setTimestamp(2, new Timestamp(start.getTime()));
			st.setTimestamp(3, new Timestamp(end.getTime()));
			rs = st.executeQuery();
			while (rs.next()) {
				Alert alert = new Alert();
				// Copies the JDBC Timestamp into a plain Date.
				alert.setTimestamp(new Date(rs.getTimestamp(1).getTime()));
				list.add(alert);
			}
		} finally {
			DBUtils.close(conn, st, rs);
		}
		return list;
	}
}
