package com.common.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * Base of the DAOs that work for one customer: their connection goes to the customer's data source
 * (customer_t.DATASOURCE_C), or to the local database when it has none.
 */
public class Dao4Customer extends Dao {
	private final long customerID;

	public Dao4Customer(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public Connection getConnection() throws SQLException {
		Connection conn;
		try {
			conn = DBUtils.getConnection();
		} catch (NamingException e) {
			throw new SQLException(e.getMessage(), e);
		}
		if (customerID == 0)
			return conn;
		String ds;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT DATASOURCE_C FROM customer_t WHERE CUSTOMER_ID_C=?");
			pstmt.setLong(1, customerID);
			rs = pstmt.executeQuery();
			ds = rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			DBUtils.close(conn, null, null);
			throw e;
		} finally {
			DBUtils.close(null, pstmt, rs);
		}
		if (DBUtils.isInLocalDB(ds))
			return conn;
		DBUtils.close(conn, null, null);
		try {
			return DBUtils.getDataSource(ds).getConnection();
		} catch (NamingException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}
}
